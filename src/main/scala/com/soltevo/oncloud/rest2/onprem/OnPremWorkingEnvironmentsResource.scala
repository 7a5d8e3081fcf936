/*
 * Exposes REST endpoints for on-premises ONTAP clusters, together with the JSON request and
 * response models they exchange. Every endpoint takes a suspended AsyncResponse, passes its work
 * to sync(ar).run and ends the request with pipeContent() or noContent(), so no handler returns
 * its value directly. Working-environment endpoints get the resolved OnPremWorkingEnvironment
 * through @Context and delegate to one lazily built OnPremWorkingEnvironmentOperations instance.
 * Discovery also reports its outcome to the ActionRecorder. The result is then shaped into an
 * OnPremWorkingEnvironmentResponse whose optional sections stay None unless a caller fills them.
 */
package com.soltevo.oncloud.rest2.onprem

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.facade.{ZapiFacade, ZapiFacadeImpl}
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.common.model._
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.workingenvironment.onprem.model.UpdateCredentialsRequest
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.rest2.vsa.{CronJobSchedule, InterClusterLif, ReplicationProperties, StatusProperties}
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.expands._
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterInfo, SvmResponse, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field

/**
 * Stateless endpoint that checks a cluster before discovery. Unlike the working-environment
 * resource, it needs no stored entity or DAO access.
 */
@Path("/onprem/metadata")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/onprem:metadata")
class OnPremMetadataResource extends BaseResource {

  /**
   * A def, not a val, so every call builds a new ZapiFacadeImpl and nothing is cached between
   * requests. A subclass can override it to supply another facade.
   */
  def zapiFacade: ZapiFacade = new ZapiFacadeImpl

  @GET
  @Path("/cluster-info")
  @ApiOperation(value = "Verifies the address and credentials of the given cluster by retrieving the cluster info",
    response = classOf[ClusterInfo])
  /**
   * Credentials arrive as HTTP headers rather than a JSON body. All three are declared required,
   * and they are bundled into one ZapiCredentials before the facade is called.
   */
  def clusterInfo(@ApiParam(required = true) @HeaderParam("clusterAddress") clusterAddress: String,
                  @ApiParam(required = true) @HeaderParam("clusterUsername") clusterUsername: String,
                  @ApiParam(required = true) @HeaderParam("clusterPassword") clusterPassword: String,
                  @ApiParam(access = "internal") @Suspended ar: AsyncResponse): ClusterInfo =
    // The facade result goes to the suspended response through pipeContent(). The ClusterInfo
    // return type is there for the API description, not for the caller.
    sync(ar).run {
      zapiFacade.verifyClusterData(ZapiCredentials(clusterAddress, clusterUsername, clusterPassword))
    }.pipeContent()
}

/**
 * Handles working environments that are already stored. The DaoFactory mix-in gives these
 * endpoints persistence access alongside the operations object.
 */
@Path("/onprem/working-environments")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/onprem:working-environments")
class OnPremWorkingEnvironmentsResource extends BaseResource with Persistence.DaoFactory {

  /**
   * Lazy, so the operations object is first built by whichever endpoint uses it first. All
   * endpoints of one resource instance then share it.
   */
  lazy val onPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations
  /**
   * Built only if a discovery request reaches the recorder call.
   */
  lazy val actionRecorder = ActionRecorder()

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves an on-premises ONTAP working environment", response = classOf[OnPremWorkingEnvironmentResponse])
  def workingEnvironment(@QueryParam("fields") fields: Expands,
                         @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                         @Context we: OnPremWorkingEnvironment,
                         @ApiParam(access = "internal") @Suspended ar: AsyncResponse): OnPremWorkingEnvironmentResponse =
    sync(ar).run {
      // The fields Expands value decides which optional response sections the operations layer
      // fills in.
      onPremWorkingEnvironmentOperations.info(we, fields)
    }.pipeContent()

  @GET
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(value = "Retrieves CIFS Configuration to an existing Cloud ONTAP working environment",
    response = classOf[CIFSConfigurationResponse], responseContainer = "List")
  /**
   * This is the only endpoint here with a status requirement, limited to ON. The CIFS lookup talks
   * to the live cluster, using the stored credentials, SVM name and environment name.
   */
  @RequiresStatus(values = Array("ON"))
  def cifsConfiguration(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                        @Context we: OnPremWorkingEnvironment,
                        @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[CIFSConfigurationResponse] =
    sync(ar).run {
      onPremWorkingEnvironmentOperations.cifsConfiguration(we.zapiCredentials(), we.svmName, we.name)
    }.pipeContent()

  @POST
  @ApiOperation(value = "Saves a previously discovered on-premises working environment to the Cloud Manager database.",
    response = classOf[OnPremWorkingEnvironmentResponse])
  /**
   * Discovery needs the create permission on on_premise_we. Removal and credential updates need
   * delete and update on the same resource.
   */
  @RequiresPermission(resource = "on_premise_we", action = "create")
  def discoverOnPrem(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                     @ApiParam(value = "Working environment", required = true) workingEnvironmentRequest: OnPremWorkingEnvironmentDiscoverRequest): OnPremWorkingEnvironmentResponse =
    // run yields an outcome that andThen can inspect as success or failure. That lets the
    // recording step see the exception when discovery throws.
    sync(ar).run {
      onPremWorkingEnvironmentOperations.discover(workingEnvironmentRequest)
    }.andThen {
      // records the discovery attempt, whether it succeeded or failed
      case t =>
        // The outcome maps to two options. On success, t.toOption.map(_.publicId) gives
        // Some(publicId) and t.failed.toOption gives None; on failure it is the reverse. withName
        // needs an exact, case-sensitive match: "AWS" yields AWS, while "aws" throws
        // NoSuchElementException inside this recording step.
        actionRecorder.discoverDataOnatap(ZapiCredentials(workingEnvironmentRequest.clusterAddress,
          workingEnvironmentRequest.clusterUserName, workingEnvironmentRequest.clusterPassword),
          workingEnvironmentRequest.name,
          OnPremWorkingEnvironmentLocation.withName(workingEnvironmentRequest.location),
          t.toOption.map(_.publicId), t.failed.toOption)
    }.pipeContent()

  @GET
  @ApiOperation(value = "Retrieves on-premises working environments visible to the currently logged in user",
    response = classOf[OnPremWorkingEnvironmentResponse], responseContainer = "List")
  /**
   * tenantId is optional. Lists every on-prem environment the caller may see, expanded per fields.
   */
  def workingEnvironments(@QueryParam("fields") fields: Expands,
                          @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                          @QueryParam("tenantId") @ApiParam(required = false) tenantId: String): Seq[OnPremWorkingEnvironmentResponse] =
    sync(ar).run {
      // Option(tenantId) turns a missing query parameter, which arrives as null, into None. A
      // value such as "t1" becomes Some("t1"), which the operations layer uses to narrow the list.
      onPremWorkingEnvironmentOperations.infos(Option(tenantId), fields)
    }.pipeContent()

  @DELETE
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "OCCM will no longer manage this working environment, but will not affect the Data " +
    "ONTAP itself")
  @RequiresPermission(resource = "on_premise_we", action = "delete")
  def removeOnPrem(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                   @Context we: OnPremWorkingEnvironment,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    // noContent() ends the request without a body, since removal has no result to return.
    sync(ar).run {
      onPremWorkingEnvironmentOperations.remove(we)
    }.noContent()

  /**
   * Replaces only the credentials kept for this environment. Like removal, it returns no body.
   */
  @PUT
  @Path("/{workingEnvironmentId}/update-credentials")
  @ApiOperation(value = "Updates OCCM password for an On Premises working environment")
  @RequiresPermission(resource = "on_premise_we", action = "update")
  def updatePassword(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                     @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                     @Context we: OnPremWorkingEnvironment,
                     @ApiParam(required = true) updateCredentialsRequest: UpdateCredentialsRequest): Unit =
    sync(ar).run {
      onPremWorkingEnvironmentOperations.updateCredentials(we, updateCredentialsRequest)
    }.noContent()

}

object Svm {
  /**
   * Converts the client's SVM reply into the API model. The state becomes its string form and the
   * other fields are copied one to one.
   */
  def apply(svmResponse: SvmResponse): Svm =
    new Svm(svmResponse.svmName, svmResponse.svmState.toString, svmResponse.language,
      svmResponse.allowedAggregates)
}

case class Svm(@(ApiModelProperty @field) name: String,
               @(ApiModelProperty @field) state: String,
               @(ApiModelProperty @field) language: String,
               @(ApiModelProperty @field) allowedAggregates: Seq[String])

/**
 * Cluster-level facts for the clusterProperties section of a working-environment response.
 * location keeps the enum type rather than a string.
 */
case class OnPremClusterProperties(@(ApiModelProperty @field) clusterAddress: String,
                                   @(ApiModelProperty @field) ontapVersion: String,
                                   @(ApiModelProperty @field) clusterName: String,
                                   @(ApiModelProperty @field) serialNumber: String,
                                   @(ApiModelProperty @field) systemId: String,
                                   @(ApiModelProperty @field) isSnapmirrorLicenseExists: Boolean,
                                   @(ApiModelProperty @field) licenses: Seq[String],
                                   @(ApiModelProperty @field) systemManagerUrl: String,
                                   @(ApiModelProperty @field) location: OnPremWorkingEnvironmentLocation.OnPremWorkingEnvironmentLocation)

object OnPremWorkingEnvironmentResponse {
  /**
   * Basic view: identity, tenant, owner e-mail and location are copied, and all eight optional
   * sections are None.
   */
  def apply(we: OnPremWorkingEnvironment): OnPremWorkingEnvironmentResponse =
    new OnPremWorkingEnvironmentResponse(we.publicId, we.tenant.publicId, we.description, we.name, we.discoverUser.email,
      we.location, None, None, None, None, None, None, None, None)
  /**
   * Same as the basic view, except reservedSize is Some(reservedSize). Status, LIFs, schedules,
   * SVMs, policies, replication and cluster data are still None.
   */
  def apply(we: OnPremWorkingEnvironment, reservedSize: Capacity): OnPremWorkingEnvironmentResponse =
    new OnPremWorkingEnvironmentResponse(we.publicId, we.tenant.publicId, we.description, we.name, we.discoverUser.email,
      we.location, Some(reservedSize), None, None, None, None, None, None, None)
}

/**
 * Every Option field is omitted or filled independently, so a client must treat each section as
 * possibly absent. workingEnvironmentType defaults to the ON_PREM name, and neither factory
 * overrides it.
 */
case class OnPremWorkingEnvironmentResponse(@(ApiModelProperty @field) publicId: String,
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
                                            @(ApiModelProperty @field) workingEnvironmentType: String = WorkingEnvironmentType.ON_PREM.toString)

/**
 * Request body for POST discovery. location must be one of the OnPremWorkingEnvironmentLocation
 * names, because the recording step parses it with withName.
 */
case class OnPremWorkingEnvironmentDiscoverRequest(@(ApiModelProperty @field) tenantId: String,
                                                   @(ApiModelProperty @field) description: Option[String],
                                                   @(ApiModelProperty @field) name: String,
                                                   @(ApiModelProperty @field) clusterAddress: String,
                                                   @(ApiModelProperty @field) clusterUserName: String,
                                                   @(ApiModelProperty @field) clusterPassword: String,
                                                   @(ApiModelProperty @field) location: String)

/**
 * The value names double as the wire format. They are the strings accepted as location in a
 * discovery request.
 */
object OnPremWorkingEnvironmentLocation extends Enumeration {
  type OnPremWorkingEnvironmentLocation = Value
  val ON_PREM, AZURE, AWS, SOFTLAYER = Value
}
