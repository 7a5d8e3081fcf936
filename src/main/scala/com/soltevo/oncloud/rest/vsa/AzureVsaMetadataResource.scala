/*
 * Serves Azure metadata for creating ONTAP Cloud working environments as gzipped JSON under
 * /azure/vsa/metadata. Every endpoint suspends its request through an AsyncResponse, wraps its
 * work in sync(ar).run and writes the outcome with pipeContent. Most endpoints delegate to one
 * AzureVsaMetadataOperations instance that the resource owns. The snapshot policies are built
 * inline, and the configuration permutations come from a new ConfigClient on each call. The /vnets
 * endpoint chains a validate block on the region ahead of its run block.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, UriInfo}

import com.soltevo.oncloud.audit.AuditOptedOut
import com.soltevo.oncloud.annotations.{ExcludeAuthentication, ExcludeCache}
import com.soltevo.oncloud.azure.{AzureNetworkExtendedResponse, AzureRegionResponse, AzureStorageAccountTypeResponse, AzureVsaMetadataOperations}
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.expands.{Expand, Expands}
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.storage.model.{PolicySchedule, SnapshotPolicy}
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Frequency
import com.wordnik.swagger.annotations.{ApiImplicitParam, ApiImplicitParams, Api, ApiParam, ApiOperation}
import org.jboss.resteasy.annotations.GZIP

@Path("/azure/vsa/metadata")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/azure-vsa:metadata")
@GZIP
class AzureVsaMetadataResource() extends BaseResource {
  /**
   * Created once with the resource and shared by every endpoint, so it must not hold per-request
   * state.
   */
  val azureVsaMetadataOperations = new AzureVsaMetadataOperations()

  @GET
  @Path("/regions")
  @ApiOperation(value = "Retrieves Azure regions over which an ONTAP Cloud working environment may be created", response = classOf[AzureRegionResponse], responseContainer = "List")
  def regions(@QueryParam("fields") @ApiParam fields: Expands, @Suspended ar: AsyncResponse) = {
    sync(ar).run {
      // The type ascription converts the Expands query value into the Seq[Expand] that regions
      // expects.
      azureVsaMetadataOperations.regions(fields: Seq[Expand])
    }.pipeContent()
  }

  @GET
  @Path("/storage-account-types")
  @ApiOperation(value = "Retrieves supported Azure storage account types", response = classOf[AzureStorageAccountTypeResponse], responseContainer = "List")
  def disks(@Suspended ar: AsyncResponse) = {
    sync(ar).run {
      azureVsaMetadataOperations.storageAccountTypes
    }.pipeContent()
  }

  @GET
  @Path("/vnets")
  @ApiOperation(value = "Retrieves Network Extended Info", response = classOf[AzureNetworkExtendedResponse])
  def vpcs(@QueryParam("region") @ApiParam(required = true) region: String, @Suspended ar: AsyncResponse) = {
    // The region check is placed before run, so the network lookup comes after validation in the
    // chain.
    sync(ar).validate {
      azureVsaMetadataOperations.validateRegion(region)
    }.run {
      azureVsaMetadataOperations.extendedNetworkInfoByRegion(region)
    }.pipeContent()
  }

  @GET
  @Path("/default-snapshot-policies")
  @ApiOperation(value = "Retrieves default snapshot policies available on a cluster", response = classOf[SnapshotPolicy], responseContainer = "List")
  @ExcludeAuthentication
  def defaultSnapshotPolicies(@Suspended ar: AsyncResponse) = {
    sync(ar).run {
      // Two fixed policies are returned: "default" has hourly, daily and weekly schedules with the
      // counts 6, 2 and 2, and "none" has an empty schedule list.
      ctf(Seq(SnapshotPolicy("default",
        List(
          PolicySchedule(Frequency.hourly, 6),
          PolicySchedule(Frequency.daily, 2),
          PolicySchedule(Frequency.weekly, 2)
        ),
        "Default policy with hourly, daily & weekly schedules."
      ),
        SnapshotPolicy("none", Nil, "Policy for no automatic snapshots.")
      ))
    }.pipeContent()
  }

  /**
   * VSA configurations acceptable by OnCloud system.
   */
  @GET
  @Path("/permutations")
  @ApiOperation(value = "Retrieves all ONTAP Cloud configurations",
    response = classOf[com.soltevo.oncloud.common.manifest.Configuration],
    responseContainer = "List")
  // These filters are declared only for Swagger, because the method reads the raw query map
  // instead of binding each one as a parameter.
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "region", value = "Filter by region", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "version", value = "Filter by version", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "license", value = "Filter by license", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "instance_type", value = "Filter by instance type", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "default_instance_type", value = "Filter by default instance type", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "feature", value = "Filter by feature", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "latest_only", value = "Filter latest only", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "marketplace_version", value = "Filter by marketplace version", dataType = "String", paramType = "query"),
    new ApiImplicitParam(name = "marketplace_sku", value = "Filter by marketplace sku", dataType = "String", paramType = "query")
  ))
  def permutations(@Context uriInfo: UriInfo,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Seq[com.soltevo.oncloud.common.manifest.Configuration] = {
    // The whole multivalued query map is taken, so filter keys other than the documented ones also
    // reach buildFilters.
    val params = uriInfo.getQueryParameters
    sync(ar).run {
      // The outer map works on the client's result and the inner map replaces each returned entry
      // with its config field, which gives the declared Configuration list.
      new ConfigClient().azurePermutations(buildFilters(params)).map(_.map(_.config))
    }.pipeContent()
  }

  @GET
  @Path("/network-requirements")
  @ApiOperation(value = "Retrieves the minimum number of required IPs for an ONTAP Cloud system", response = classOf[AzureNetworkRequirementsResponse])
  def networkRequirements(@Suspended ar: AsyncResponse) = {
    sync(ar).run {
      azureVsaMetadataOperations.networkRequirements
    }.pipeContent()
  }

  @POST
  @Path("/validate-subscribed-to-ontap-cloud")
  @ApiOperation(value = "Validates the current user is subscribed to ONTAP Cloud product in Azure marketplace", response = classOf[AzureValidateSubscribedToOntapCloudResponse])
  @AuditOptedOut
  @ExcludeCache
  def validateSubscribedToOntapCloud(@Suspended ar: AsyncResponse, @ApiParam(value = "Validate subscribed to Ontap Cloud request", required = true) request: AzureValidateSubscribedToOntapCloudRequest) = {
    (sync(ar).run {
      // A POST with a JSON body that is kept out of auditing and caching, so each call asks the
      // operations layer again.
      azureVsaMetadataOperations.validateSubscribedToOntapCloud(request)
    }.pipeContent())
  }

  @GET
  @Path("/tag-keys")
  @ApiOperation(value = "Retrieves all the Tag names", response = classOf[com.soltevo.oncloud.simplicator.common.utils.TagKeyResponse],
    responseContainer = "List")
  def tagKeys(@Suspended ar: AsyncResponse) = {
    sync(ar).run {
      // Unlike the other endpoints, the raw tag keys pass through TagUtils.toTagKeyResponse before
      // they are written.
      azureVsaMetadataOperations.tagKeys()
    } pipeContent TagUtils.toTagKeyResponse
  }
}
/**
 * Holds the minimum number of IPs reported by the /network-requirements endpoint.
 */
case class AzureNetworkRequirementsResponse(vsaMinimumRequiredIps: Int)
/**
 * The request body for the subscription check, which pairs a region with the VSA metadata request.
 */
case class AzureValidateSubscribedToOntapCloudRequest(region: String, vsaMetadata: VsaMetadataRequest)
/**
 * failureInfo defaults to None, so a response built without arguments carries no failure text.
 */
case class AzureValidateSubscribedToOntapCloudResponse(failureInfo: Option[String] = None)
