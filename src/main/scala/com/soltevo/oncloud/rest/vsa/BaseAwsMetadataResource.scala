/*
 * Serves AWS metadata as JSON over REST: key pairs, regions, manifests, EBS volume types, VPCs,
 * snapshot policies, network requirements, tag keys and encryption keys, plus one POST that checks
 * a marketplace subscription. Every endpoint takes a suspended AsyncResponse and builds its reply
 * through one chain started by sync(ar). An optional validate step checks the region query
 * parameter, a run step calls the shared operations objects, and pipeContent passes the result
 * through or maps it first. The two operations objects are lazy fields shared by all requests to
 * this resource. The case classes at the end are the bodies these endpoints accept and return.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.wordnik.swagger.annotations.{ApiOperation, ApiParam}
import com.soltevo.oncloud.annotations.{ExcludeAuthentication, ExcludeCache}
import com.soltevo.oncloud.audit.AuditOptedOut
import com.soltevo.oncloud.common.manifest.Manifests.Region
import com.soltevo.oncloud.modules.operations.aws.VpcOperations
import com.soltevo.oncloud.operations.workingenvironments.metadata.VsaWorkingEnvironmentMetadataOperations
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.aws.VpcExtendedResponse
import com.soltevo.oncloud.rest.metadata.model.MetadataResponse
import com.soltevo.oncloud.rest.storage.model.{PolicySchedule, SnapshotPolicy}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Frequency
import com.soltevo.oncloud.simplicator.common.utils.{TagKeyResponse, TagUtils}

@Consumes(Array("application/json"))
@Produces(Array("application/json"))
class BaseAwsMetadataResource extends BaseResource {

  /**
   * Built on first use, and only the vpcs endpoint calls it, so requests that never ask for VPCs
   * never construct it.
   */
  lazy val vpcOperations = new VpcOperations
  /**
   * Nearly every endpoint uses this object, both to validate the region and to do the lookup
   * itself.
   */
  lazy val metadataOperations = new VsaWorkingEnvironmentMetadataOperations

  @GET
  @Path("/key-pairs")
  @ApiOperation(value = "Retrieves AWS user Key Pairs for specific region",
    response = classOf[String],
    responseContainer = "List")
  def keyPairs(
      @ApiParam(required = true)
      @QueryParam("region")
      region: String,
      @Suspended ar: AsyncResponse): Seq[String] =
    // The same region query value goes to the validate step and then to the run step, so the
    // lookup is chained behind a check of that value.
    sync(ar).validate {
      metadataOperations.validateRegion(region)
    }.run {
      metadataOperations.keyPairs(region)
    }.pipeContent(_.map(_.name)) // only the key pair names are returned

  @GET
  @Path("/key-pairs-by-region")
  @ApiOperation(value = "Retrieves AWS user Key Pairs for all regions", response = classOf[KeyPairsByRegionResponse])
  def keyPairsByRegion(@Suspended ar: AsyncResponse): KeyPairsByRegionResponse =
    // The result is wrapped by the KeyPairsByRegionResponse companion's apply, so the reply is an
    // object holding a regionToKeyPairs map rather than a bare map.
    sync(ar).run {
      metadataOperations.keyPairsByRegion()
    }.pipeContent(KeyPairsByRegionResponse)

  @GET
  @Path("/regions")
  @ApiOperation(value = "Retrieves AWS regions over which an ONTAP Cloud working environment may be created",
    response = classOf[Region],
    responseContainer = "List")
  def regions(@Suspended ar:AsyncResponse): Seq[Region] =
    sync(ar).run {
      metadataOperations.regions()
    }.pipeContent

  @GET
  @Path("/manifests")
  @ApiOperation(value = "Retrieves all Cloud Manager manifests. " +
      "Refer to the API Developers Guide in order to understand how to extract valid region codes, license types, " +
      "instance types and ONTAP Cloud version parameters for the creation of an ONTAP Cloud working environment.",
    response = classOf[MetadataResponse])
  @ExcludeAuthentication
  def manifests(@Suspended ar: AsyncResponse): MetadataResponse =
    sync(ar).run {
      metadataOperations.manifests()
    }.pipeContent

  @GET
  @Path("/ebs-volume-types")
  @ApiOperation(value = "Retrieves supported EBS volume types",
    response = classOf[EbsVolumeType],
    responseContainer = "List")
  /**
   * The Scala method name differs from its route; clients call /ebs-volume-types.
   */
  def disks(@Suspended ar: AsyncResponse): Seq[EbsVolumeType] =
    sync(ar).run {
      metadataOperations.ebsVolumeTypes()
    }.pipeContent

  @GET
  @Path("/vpcs")
  @ApiOperation(value = "Retrieves VPCs",
    response = classOf[VpcExtendedResponse],
    responseContainer = "List")
  def vpcs(
      @ApiParam(required = true)
      @QueryParam("region")
      region: String,
      @Suspended ar: AsyncResponse): Seq[VpcExtendedResponse] =
    sync(ar).validate {
      metadataOperations.validateRegion(region)
    }.run {
      // Unlike the other region-scoped lookups, this one goes through vpcOperations rather than
      // metadataOperations.
      vpcOperations.vpcs(region)
    }.pipeContent

  @GET
  @Path("/default-snapshot-policies")
  @ApiOperation(value = "Retrieves default snapshot policies available on a cluster",
    response = classOf[SnapshotPolicy],
    responseContainer = "List")
  /**
   * The policies are fixed in code, so neither operations object is called and every request gets
   * the same two entries.
   */
  @ExcludeAuthentication
  def defaultSnapshotPolicies(@Suspended ar: AsyncResponse): Seq[SnapshotPolicy] =
    sync(ar).run {
      ctf(
        Seq(
          SnapshotPolicy(
            name = "default",
            schedules = List(
              PolicySchedule(schedule = Frequency.hourly, retention = 6),
              PolicySchedule(schedule = Frequency.daily, retention = 2),
              PolicySchedule(schedule = Frequency.weekly, retention = 2)
            ),
            comment = "Default policy with hourly, daily & weekly schedules."
          ),
          SnapshotPolicy(
            name = "none",
            schedules = Nil,
            comment = "Policy for no automatic snapshots."
          )
        )
      )
    }.pipeContent

  @GET
  @Path("/network-requirements")
  @ApiOperation(value = "Retrieves the minimum number of required IPs for a single ONTAP Cloud system, an HA node, and HA mediator",
    response = classOf[NetworkRequirementsResponse])
  def networkRequirements(@Suspended ar: AsyncResponse): NetworkRequirementsResponse =
    sync(ar).run {
      metadataOperations.networkRequirements()
    }.pipeContent

  @GET
  @Path("/tag-keys")
  @ApiOperation(value = "Retrieves all the Tag names",
    response = classOf[TagKeyResponse],
    responseContainer = "List")
  def tagKeys(@Suspended ar: AsyncResponse):Seq[TagKeyResponse] =
    sync(ar). run{
      // TagUtils.toTagKeyResponse maps the operation's result into the Seq[TagKeyResponse] this
      // method returns.
      metadataOperations.tagkeys()
    }.pipeContent(TagUtils.toTagKeyResponse)

  @GET
  @Path("/aws-encryption-keys")
  @ApiOperation(value = "Retrieves AWS encryption keys for specific region",
    response = classOf[AwsEncryptionKey],
    responseContainer = "List")
  def awsEncryptionKeys(
                  @ApiParam(required = true)
                  @QueryParam("region")
                  region: String,
                  @Suspended ar: AsyncResponse): Seq[AwsEncryptionKey] =
    sync(ar).validate {
      metadataOperations.validateRegion(region)
    }.run {
      metadataOperations.awsEncryptionKeys(region)
    }.pipeContent


  @POST
  @Path("/validate-subscribed-to-ontap-cloud")
  @ApiOperation(value = "Validates the current user is subscribed to ONTAP Cloud product in Amazon marketplace",
    response = classOf[AwsValidateSubscribedToOntapCloudResponse])
  /**
   * Unlike the GET endpoints, this one is a POST that reads its JSON request body, and it carries
   * the AuditOptedOut and ExcludeCache marks.
   */
  @AuditOptedOut
  @ExcludeCache
  def validateSubscribedToOntapCloud(
      @Suspended ar: AsyncResponse,
      @ApiParam(value = "Validate subscribed to Ontap Cloud request", required = true)
      request: AwsValidateSubscribedToOntapCloudRequest): AwsValidateSubscribedToOntapCloudResponse = {
    // There is no validate step here, so this method does not pass the region in the body through
    // validateRegion.
    sync(ar).run {
      metadataOperations.validateSubscribedToOntapCloud(request)
    }.pipeContent
  }
}

/**
 * Request body for the subscription check, holding the region and subnet to check with plus VSA
 * metadata.
 */
case class AwsValidateSubscribedToOntapCloudRequest(
  region: String,
  subnetId: String,
  vsaMetadata: VsaMetadataRequest)

/**
 * failureInfo defaults to None, so building this with no arguments gives a result with no failure
 * text.
 */
case class AwsValidateSubscribedToOntapCloudResponse(
  failureInfo: Option[String] = None)

/**
 * Returned by keyPairsByRegion, with a map keyed by region string whose values are sequences of
 * strings.
 */
case class KeyPairsByRegionResponse(
  regionToKeyPairs: Map[String, Seq[String]]) extends AnyRef
