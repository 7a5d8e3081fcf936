/*
 * Serves read-only JSON metadata that clients use when creating Cloud ONTAP working environments
 * in AWS: regions, manifests, EBS volume types, VPCs, key pairs, IAM roles, network IP
 * requirements and fixed snapshot policies. Every endpoint suspends the JAX-RS request and builds
 * a chain on sync(ar) from BaseResource. The chain is an optional validate block, then a run block
 * that produces the data, then pipeContent, which sends the content back. Most lookups go to the
 * metadata operations object, and VPC listing goes to the VPC operations object. The case classes
 * at the end are response shapes for the volume-type and network-requirements endpoints.
 */
package com.soltevo.oncloud.rest2.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.capacity.DiskSize
import com.soltevo.oncloud.modules.operations.aws.VpcOperations
import com.soltevo.oncloud.operations.workingenvironments.metadata.{VsaWorkingEnvironmentMetadataOperations => MetadataOps}
import com.soltevo.oncloud.rest.aws.VpcExtendedResponse
import com.soltevo.oncloud.rest.metadata.model.{MetadataResponse, Region}
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest.storage.model.PolicySchedule
import com.soltevo.oncloud.simplicator.client.aws.{Messages => AwsMessages}
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.wordnik.swagger.annotations._

/**
 * REST resource class for VSA metadata
 */
@Api(value = "/vsa:metadata")
@Produces(Array("application/json"))
@Consumes(Array("application/json"))
@Path("/vsa/metadata")
class VsaMetadataResource extends BaseResource {

  /**
   * Both operation objects are created on first use by a given resource instance, so endpoints
   * that never touch VPCs never build vpcOperations.
   */
  lazy val vpcOperations = new VpcOperations
  lazy val metadataOperations = new MetadataOps

  @GET
  @ApiOperation(value = "Retrieves AWS regions over which a Cloud ONTAP working environment may be created",
    response = classOf[Region], responseContainer = "List")
  @Path("/regions")
  def regions(@Suspended ar: AsyncResponse) = sync(ar) run {
    metadataOperations.regions()
  } pipeContent

  @GET
  @ApiOperation(value = "Retrieves all Cloud Manager manifests. Refer to the API Getting Started Guide in order " +
    "to understand how to extract valid region codes, license types, instance types and Cloud ONTAP version " +
    "parameters for the creation of a Cloud ONTAP working environment.",
    response = classOf[MetadataResponse])
  /**
   * Marked to skip authentication, so manifests can be fetched before a client has credentials;
   * default-snapshot-policies carries the same marker.
   */
  @ExcludeAuthentication
  @Path("/manifests")
  def manifests(@Suspended ar: AsyncResponse) = sync(ar) run {
    metadataOperations.manifests()
  } pipeContent

  @GET
  @ApiOperation(value = "Retrieves supported EBS volume types",
    response = classOf[EbsVolumeType],
    responseContainer = "List")
  @Path("/ebs-volume-types")
  def disks(@Suspended ar: AsyncResponse) = sync(ar) run {
    metadataOperations.ebsVolumeTypes()
  } pipeContent

  @GET
  @ApiOperation(value = "Retrieves VPCs",
    response = classOf[VpcExtendedResponse],
    responseContainer = "List")
  @Path("/vpcs")
  def vpcs(@QueryParam("region") @ApiParam(required = true) region: String, @Suspended ar: AsyncResponse) = sync(ar) validate {
    // The region query string is checked here before any VPC lookup runs, and the unchanged string
    // is then passed to the VPC query.
    metadataOperations.validateRegion(region)
  } run {
    vpcOperations.vpcs(region)
  } pipeContent

  @GET
  @ApiOperation(value = "Retrieves default snapshot policies available on a cluster",
    response = classOf[SnapshotPolicy],
    responseContainer = "List")
  @Path("/default-snapshot-policies")
  @ExcludeAuthentication
  def defaultSnapshotPolicies(@Suspended ar: AsyncResponse) = sync(ar) run {
    // The policies are constants built here rather than read from a cluster. "default" keeps 6
    // hourly, 2 daily and 2 weekly snapshots, and "none" has an empty schedule list.
    ctf(
      Seq(
        SnapshotPolicy(name = "default",
          schedules = List(
            PolicySchedule(schedule = ZapiMessages.Frequency.hourly, retention = 6),
            PolicySchedule(schedule = ZapiMessages.Frequency.daily, retention = 2),
            PolicySchedule(schedule = ZapiMessages.Frequency.weekly, retention = 2)
          ),
          comment = "Default policy with hourly, daily & weekly schedules."),
        SnapshotPolicy(name = "none", schedules = Nil, comment = "Policy for no automatic snapshots.")
      )
    )
  } pipeContent

  @GET
  @Path("/key-pairs")
  @ApiOperation(value = "Retrieves AWS user Key Pairs for specific region",
    response = classOf[String], responseContainer = "List")
  def keyPairs(@QueryParam("region") @ApiParam(required = true) region: String, @Suspended ar: AsyncResponse) = sync(ar) validate {
    // Uses the same region check as the VPC endpoint, and it runs before AWS key pairs are
    // requested.
    metadataOperations.validateRegion(region)
  } run {
    // The function given to pipeContent keeps only each key pair's name, which matches the
    // documented List of String response.
    metadataOperations.keyPairs(region)
  } pipeContent { _.map(_.name) }

  @GET
  @Path("/iam-roles")
  @ApiOperation(value = "Retrieves AWS IAM Roles",
    response = classOf[String], responseContainer = "List")
  def iamRoles(@Suspended ar: AsyncResponse) = sync(ar) run {
    metadataOperations.iamRoles()
  } pipeContent

  @GET
  @Path("/network-requirements")
  @ApiOperation(value = "Retrieves the minimum number of required IPs for no-ha node, ha node, and ha mediator",
    response = classOf[NetworkRequirementsResponse])
  def networkRequirements(@Suspended ar: AsyncResponse) = sync(ar) run {
    metadataOperations.networkRequirements()
  } pipeContent
}

/**
 * One entry of the ebs-volume-types response; volume types and licenses are plain strings so they
 * serialize directly to JSON.
 */
case class EbsVolumeType(description: String, size: Capacity,
                         supportedVolumeTypes: Seq[String],
                         supportedOccmLicenses: Seq[String],
                         isDefault: Boolean)
object EbsVolumeType {
  /**
   * Converts a DiskSize into its description and size and turns each AWS volume-type enum value
   * into its toString name; the license list and default flag pass through unchanged.
   */
  def apply(diskSize: DiskSize,
            supportedVolumeTypes: Seq[AwsMessages.VolumeType.VolumeType],
            supportedOccmLicenses: Seq[String],
            isDefault: Boolean): EbsVolumeType =
    EbsVolumeType(diskSize.description, diskSize.size,
                  supportedVolumeTypes.map(_.toString),
                  supportedOccmLicenses, isDefault)
}

/**
 * Minimum IP counts a subnet must offer for a single non-HA node, an HA node and the HA mediator.
 */
case class NetworkRequirementsResponse(nonHaNodeMinimumRequiredIps: Int,
                                       haNodeMinimumRequiredIps: Int,
                                       haMediatorMinimumRequiredIps: Int)
