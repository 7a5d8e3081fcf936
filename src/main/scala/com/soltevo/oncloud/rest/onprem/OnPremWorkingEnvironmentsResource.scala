/*
 * Serves the REST endpoints for on-premises ONTAP clusters and defines the JSON models they
 * return. One endpoint checks a cluster address and its credentials. The others discover, list,
 * read and remove on-premises working environments and update their credentials. Each handler
 * takes a suspended AsyncResponse and puts its work in a block passed to sync(ar).run. The block's
 * value is then passed on with pipeContent, or the call ends with noContent when nothing is
 * returned. Handlers under a workingEnvironmentId path get the environment itself as an injected
 * @Context OnPremWorkingEnvironment and use that object, not the id string.
 */
package com.soltevo.oncloud.rest.onprem

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import scala.annotation.meta.field

import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.facade.ZapiFacade
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest._
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentLocation.OnPremWorkingEnvironmentLocation
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.vsa.{CronJobSchedule, InterClusterLif, ReplicationProperties, StatusProperties}
import com.soltevo.oncloud.rest.workingenvironment.onprem.model.UpdateCredentialsRequest
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SvmResponse, ClusterInfo, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.wordnik.swagger.annotations.{ApiModelProperty, Api, ApiOperation, ApiParam}

/**
 * Has one read-only check that takes a cluster's address and credentials from request headers
 * rather than from the query string or body.
 */
@Path("/onprem/metadata")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/onprem:metadata")
class OnPremMetadataResource extends BaseResource {
  /**
   * This is a def, not a val, so every call builds a fresh ZapiFacade and no facade is shared
   * between requests.
   */
  def zapiFacade: ZapiFacade = new ZapiFacade

  @GET
  @Path("/cluster-info")
  @ApiOperation(value = "Verifies the address and credentials of the given cluster by retrieving the cluster info", response = classOf[ClusterInfo])
  def clusterInfo(
    @ApiParam(value = "Cluster address", required = true) @HeaderParam("clusterAddress") clusterAddress: String,
    @ApiParam(value = "Cluster username", required = true) @HeaderParam("clusterUsername")clusterUsername: String,
    @ApiParam(value = "Cluster password", required = true) @HeaderParam("clusterPassword") clusterPassword: String,
    @ApiParam(access = "internal")@Suspended ar: AsyncResponse
  ): ClusterInfo = sync(ar).run {
    // The three headers are packed into one ZapiCredentials value as they arrive. The required
    // flags on the parameters only feed the Swagger docs, so a missing header reaches the facade
    // as null.
    zapiFacade.verifyClusterData(ZapiCredentials(clusterAddress, clusterUsername, clusterPassword))
  }.pipeContent

}

/**
 * Has the CRUD-style endpoints for on-premises working environments; all the real work goes to
 * OnPremWorkingEnvironmentOperations.
 */
@Path("/onprem/working-environments")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/onprem:working-environments")
class OnPremWorkingEnvironmentsResource extends BaseResource with DaoFactory {
  /**
   * Being lazy, the operations object is built on the first request that needs it and then reused
   * for the rest of this resource instance's life.
   */
  lazy val onPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves an on-premises ONTAP working environment",
    response = classOf[OnPremWorkingEnvironmentResponse])
  /**
   * The fields expansion is passed straight to info, which decides which optional sections of the
   * response get filled; with no expansion the optional parts can stay empty.
   */
  def workingEnvironment(@QueryParam("fields") fields: Expands,
                         @PathParam("workingEnvironmentId")
                         @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
                         @Context we: OnPremWorkingEnvironment,
                         @ApiParam(access = "internal")@Suspended ar: AsyncResponse
  ): OnPremWorkingEnvironmentResponse = sync(ar).run {
    onPremWorkingEnvironmentOperations.info(we, fields)
  }.pipeContent

  @GET
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(value = "Retrieves CIFS Configuration to an existing ONTAP Cloud working environment", responseContainer = "List", response = classOf[CIFSConfigurationResponse])
  @RequiresStatus(values = Array("ON"))
  def cifsConfiguration(
                         @PathParam("workingEnvironmentId")
                         @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
                         @ApiParam(value = "Vserver name", required = false) @QueryParam("vserver") vserver: String,
                         @Context we: OnPremWorkingEnvironment,
                         @ApiParam(access = "internal", required = false)@Suspended ar: AsyncResponse
  ): Seq[CIFSConfigurationResponse] = sync(ar).run {
    // Only the stored ZAPI credentials of the injected environment are used here. When the vserver
    // query parameter is absent it is passed on as null.
    onPremWorkingEnvironmentOperations.cifsConfigurationBySvm(we.zapiCredentials, vserver)
  }.pipeContent

  /**
   * Needs the create permission on on_premise_we, and takes the discovery request as the JSON
   * body.
   */
  @POST
  @ApiOperation(value = "Discovers on-premises working environment in Cloud Manager", response = classOf[OnPremWorkingEnvironmentResponse])
  @RequiresPermission(resource = "on_premise_we", action = "create")
  def discoverOnPrem(@ApiParam(access = "internal")@Suspended ar: AsyncResponse,
                     @ApiParam(value = "Working environment", required = true) workingEnvironmentRequest: OnPremWorkingEnvironmentDiscoverRequest
  ): OnPremWorkingEnvironmentResponse = sync(ar).run {
    // The whole request, including the cluster password, is handed to discover, which builds the
    // response for the new environment.
    onPremWorkingEnvironmentOperations.discover(workingEnvironmentRequest)
  }.pipeContent

  @GET
  @ApiOperation(value = "Retrieves on-premises working environments visible to the currently logged in user",
    responseContainer = "List", response = classOf[OnPremWorkingEnvironmentResponse])
  /**
   * Lists environments, optionally narrowed to one tenant by its public id.
   */
  def workingEnvironments(@QueryParam("fields") fields: Expands,
                          @ApiParam(access = "internal")@Suspended ar: AsyncResponse,
                          @ApiParam(value = "Public Id of tenant", required = false)@QueryParam("tenantId") tenantId: String
  ): Seq[OnPremWorkingEnvironmentResponse] = sync(ar).run {
    // Option(tenantId) turns a missing query parameter, which arrives as null, into None. For
    // example, a request with no tenantId calls infos(None, fields).
    onPremWorkingEnvironmentOperations.infos(Option(tenantId), fields)
  }.pipeContent

  /**
   * Only drops the environment from management: it calls remove on the stored record and answers
   * with no content.
   */
  @DELETE
  @Path("/{workingEnvironmentId}")
  @ApiOperation("Cloud Manager will no longer manage this working environment, but will not affect the Data ONTAP itself")
  @RequiresPermission(resource = "on_premise_we", action = "delete")
  def removeOnPrem(@PathParam("workingEnvironmentId")
                   @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
                   @Context we: OnPremWorkingEnvironment,
                   @ApiParam(access = "internal")@Suspended ar: AsyncResponse
  ): Unit = sync(ar).run {
    onPremWorkingEnvironmentOperations.remove(we)
  }.noContent

  @PUT
  @Path("/{workingEnvironmentId}/update-credentials")
  @ApiOperation("Updates Cloud Manager password for an On Premises working environment")
  @RequiresPermission(resource = "on_premise_we", action = "update")
  def updatePassword(@ApiParam(access = "internal")@Suspended ar: AsyncResponse,
                     @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
                     @Context we: OnPremWorkingEnvironment,
                     @ApiParam(value = "Update Cloud Manager password request", required = true) updateCredentialsRequest: UpdateCredentialsRequest
  ): Unit = sync(ar).run {
    // The body's new credentials and the injected environment are both handed over; the response
    // carries no content.
    onPremWorkingEnvironmentOperations.updateCredentials(we, updateCredentialsRequest)
  }.noContent
}

/**
 * Converts a ZAPI SVM reply into the API's Svm model.
 */
object Svm {
  /**
   * Names are mapped across (svmName becomes name), and the state enumeration is turned into its
   * string form by toString.
   */
  def apply(svmResponse: SvmResponse): Svm = Svm(
    name = svmResponse.svmName,
    state = svmResponse.svmState.toString,
    language = svmResponse.language,
    allowedAggregates = svmResponse.allowedAggregates
  )
}

/**
 * Describes one storage virtual machine, with the aggregates it may use given by name.
 */
case class Svm(
  @(ApiModelProperty @field) name: String,
  @(ApiModelProperty @field) state: String,
  @(ApiModelProperty @field) language: String,
  @(ApiModelProperty @field) allowedAggregates: Seq[String]
)

/**
 * Holds cluster-level facts; unlike the response's own location string, the location here is typed
 * as the OnPremWorkingEnvironmentLocation enumeration.
 */
case class OnPremClusterProperties(
  @(ApiModelProperty @field) clusterAddress: String,
  @(ApiModelProperty @field) ontapVersion: String,
  @(ApiModelProperty @field) clusterName: String,
  @(ApiModelProperty @field) serialNumber: String,
  @(ApiModelProperty @field) systemId: String,
  @(ApiModelProperty @field) isSnapmirrorLicenseExists: Boolean,
  @(ApiModelProperty @field) licenses: Seq[String],
  @(ApiModelProperty @field) systemManagerUrl: String,
  @(ApiModelProperty @field) location: OnPremWorkingEnvironmentLocation
)

/**
 * Factories that fill only the identity fields taken from the stored environment and leave every
 * optional section as None.
 */
object OnPremWorkingEnvironmentResponse {
  /**
   * Tenant id and discoverer email are read through we.tenant and we.discoverUser, so both must be
   * present on the entity.
   */
  def apply(we: OnPremWorkingEnvironment): OnPremWorkingEnvironmentResponse = OnPremWorkingEnvironmentResponse(
      publicId = we.publicId,
      tenantId = we.tenant.publicId,
      description = we.description,
      name = we.name,
      discoverUserEmail = we.discoverUser.email,
      location = we.location,
      reservedSize = None,
      status = None,
      interClusterLifs = None,
      cronJobSchedules = None,
      svms = None,
      snapshotPolicies = None,
      replicationProperties = None,
      clusterProperties = None,
      ontapClusterProperties = None,
      workingEnvironmentType = WorkingEnvironmentType.ON_PREM.toString,
      cloudSyncProperties = None,
      actionsRequired = None
  )

  /**
   * Same as the one-argument factory except that reservedSize is wrapped in Some. For example,
   * passing a Capacity c gives reservedSize = Some(c) while status, svms and the rest stay None.
   */
  def apply(we: OnPremWorkingEnvironment, reservedSize: Capacity): OnPremWorkingEnvironmentResponse = {
    OnPremWorkingEnvironmentResponse(
      publicId = we.publicId,
      tenantId = we.tenant.publicId,
      description = we.description,
      name = we.name,
      discoverUserEmail = we.discoverUser.email,
      location = we.location,
      reservedSize = Some(reservedSize),
      status = None,
      interClusterLifs = None,
      cronJobSchedules = None,
      svms = None,
      snapshotPolicies = None,
      replicationProperties = None,
      clusterProperties = None,
      ontapClusterProperties = None,
      workingEnvironmentType = WorkingEnvironmentType.ON_PREM.toString,
      cloudSyncProperties = None,
      actionsRequired = None
    )
  }
}

/**
 * Every section beyond identity is an Option, so callers fill only what the requested fields need.
 * workingEnvironmentType has a default of ON_PREM, yet both factories above also set it
 * explicitly.
 */
case class OnPremWorkingEnvironmentResponse(
  @(ApiModelProperty @field) publicId: String,
  @(ApiModelProperty @field) tenantId: String,
  @(ApiModelProperty @field) description: String,
  @(ApiModelProperty @field) name: String,
  @(ApiModelProperty @field) discoverUserEmail: String,
  @(ApiModelProperty @field) location: String,
  @(ApiModelProperty @field) reservedSize: Option[Capacity],
  @(ApiModelProperty @field) status: Option[StatusProperties],
  @(ApiModelProperty @field) interClusterLifs: Option[Seq[InterClusterLif]],
  @(ApiModelProperty @field) cronJobSchedules: Option[Seq[CronJobSchedule]],
  @(ApiModelProperty @field) svms: Option[Seq[Svm]],
  @(ApiModelProperty @field) snapshotPolicies: Option[Seq[SnapshotPolicy]],
  @(ApiModelProperty @field)(value = "Working environments in which a SnapMirror relationship exists between volumes on this working environment") replicationProperties: Option[ReplicationProperties],
  @(ApiModelProperty @field) clusterProperties: Option[OnPremClusterProperties],
  @(ApiModelProperty @field) ontapClusterProperties: Option[OnPremClusterProperties],
  @(ApiModelProperty @field) workingEnvironmentType: String = WorkingEnvironmentType.ON_PREM.toString,
  @(ApiModelProperty @field) cloudSyncProperties: Option[CloudSyncProperties],
  @(ApiModelProperty @field) actionsRequired: Option[Seq[ActionRequired]]
)

/**
 * The body of the discover call. Only description is optional and defaults to None; location is a
 * plain string whose documented allowed values match the names in
 * OnPremWorkingEnvironmentLocation.
 */
case class OnPremWorkingEnvironmentDiscoverRequest(
  @(ApiModelProperty @field) tenantId: String,
  @(ApiModelProperty @field) description: Option[String] = None,
  @(ApiModelProperty @field) name: String,
  @(ApiModelProperty @field) clusterAddress: String,
  @(ApiModelProperty @field) clusterUserName: String,
  @(ApiModelProperty @field) clusterPassword: String,
  @(ApiModelProperty @field)(allowableValues = "ON_PREM, AZURE, AWS, SOFTLAYER, GOOGLE") location: String
)
