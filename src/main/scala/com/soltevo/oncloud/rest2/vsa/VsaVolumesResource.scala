/*
 * Exposes JAX-RS endpoints under /vsa/volumes that list, quote, create, modify, delete and clone
 * volumes of a VSA working environment and list a volume's snapshots, together with the request
 * and response models they exchange. Each endpoint suspends its AsyncResponse and hands it to a
 * sync or async builder from BaseResource: an optional validate block, then a run block, then
 * either pipeContent to return the result or noContent. For delete and clone, the value produced
 * by validation is passed into the run block. All endpoints share one lazily built
 * VsaVolumeOperations, and createVolume also reports its outcome to an ActionRecorder.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CapacityApprovalRequiredException, NamedExportPolicyInfo, CifsShareInfo, CreateCifsShareInfoRequest, ExportPolicyInfo}
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.soltevo.oncloud.rest.volume.model.{VolumeCloneRequest, VolumeResponse}
import com.soltevo.oncloud.rest2.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.rest2.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest2.{CaptainValidator, BaseResource}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SnapshotRequest, SnapshotResponse}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import scala.language.implicitConversions

@Path("/vsa/volumes")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/vsa:volumes")
class VsaVolumesResource extends BaseResource {

  /**
   * Built on first access and then shared by every endpoint of this resource instance; each call
   * passes in the working environment, credentials and names it needs.
   */
  lazy val volumeOperations = new VsaVolumeOperations
  /**
   * Only createVolume uses this, to record each creation attempt whether it succeeded or failed.
   */
  lazy val actionRecorder = ActionRecorder()

  @GET
  @ApiOperation(value = "Retrieves volumes", responseContainer = "List", response = classOf[VolumeResponse])
  @RequiresStatus(values = Array("ON"))
  def volumes(@QueryParam("workingEnvironmentId")
              @ApiParam(value = "Filter volumes by this working environment", required = true)
              workingEnvironmentId: String /* here for swagger doc purposes only */,
              @Context we: VsaWorkingEnvironment,
              @Context statusValidator: CaptainValidator,
              @Suspended @ApiParam(access = "internal") ar: AsyncResponse) =
        // The status check sits in the validate block, separate from the volume listing in the run
        // block; the workingEnvironmentId query parameter is never read, and the injected working
        // environment is used instead.
        sync(ar) validate {
          statusValidator()
        } run {
          volumeOperations.allVolumes(we)
        } pipeContent()

  @POST
  @Path("/quote")
  @ApiOperation(value = "Quotes a new volume. Returns a resource quote needed to satisfy the requested volume",
                response = classOf[VsaVolumeQuoteResponse])
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "we", action = "create_volume")
  def quoteVolume(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
               @Context we:VsaWorkingEnvironment,
               @Context statusValidator: CaptainValidator, @ApiParam(value = "Quote volume request", required = true) request: VsaVolumeQuoteRequest) =
    // There is no validate block here; the status check result is passed straight into the
    // pre-approval strategy as an argument.
    sync(ar) run {
      // A quote that needs no approval succeeds and is mapped to null content. A
      // CapacityApprovalRequiredException is turned into a quote, for example one carrying 2
      // disks, a disk size and aggregate "aggr1" becomes a VsaVolumeQuoteResponse with those same
      // values. Any other failure is not recovered and reaches the caller.
      volumeOperations.executePreApprovalStrategy(we, request, statusValidator())
        .map(vr => null)
        .recover {
          case e @ CapacityApprovalRequiredException(_, _, _, _) =>
            VsaVolumeQuoteResponse(e)
        }
    } pipeContent()

  @POST
  @ApiOperation("Creates a new volume. If the properties aggregateName and maxNumOfDisksApprovedToAdd are not filled " +
                "in, then the response will fail with a suggested aggregate name and the number of disks that will " +
                "need to be created in order to fulfill the request.")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "we", action = "create_volume")
  def createVolume(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                   @QueryParam("createAggregateIfNotFound")
                   @ApiParam(value = "On create volume request, allow creating not-found aggregate", required = false)
                   createAggregateIfNotFound: Boolean = false,
                   @Context we: VsaWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Create volume request", required = true) request: VsaVolumeCreateRequest) =
    // Validation receives the snapshot policy name wrapped in Some, because the create request
    // always carries one, and the export policy as the request's Option unchanged.
    async(ar) validate {
      volumeOperations.validateVolumeCreation(we.publicId,
                                              we.zapiCredentials,
                                              request.svmName,
                                              request.name,
                                              statusValidator(),
                                              request.exportPolicyInfo,
                                              Some(request.snapshotPolicyName))
    } run {
      // The query flag defaults to false when absent and is passed through by name to the approval
      // strategy.
      volumeOperations.executeApprovalStrategy(we, request, createAggregateIfNotFound = createAggregateIfNotFound)
    } andThen {
      // This single catch-all case matches every outcome, so the recorder runs on success and on
      // failure alike; result.failed.toOption becomes Some(error) on failure and None on success.
      case result =>
        // The derived exportPolicy and shareName fill in "none" and an empty string when the
        // request has no NFS or CIFS settings.
        actionRecorder.createVolume(request.name,
                                    request.size,
                                    request.snapshotPolicyName,
                                    request.exportPolicy,
                                    request.shareName,
                                    we.publicId,
                                    result.failed.toOption)
    } noContent()

  @PUT
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @ApiOperation("Modify an existing volume")
  @RequiresStatus(values = Array("ON"))
  def modifyVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String /* here for swagger doc purposes only */,
                   @PathParam("svmName") svmName: String,
                   @PathParam("volumeName") volumeName: VolumeName,
                   @Context we: VsaWorkingEnvironment, @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Modify volume request", required = true) request: VolumeModifyRequest,
                   @Suspended @ApiParam(access = "internal") ar: AsyncResponse
                  ) = sync(ar) validate {
      statusValidator()
    } run {
      // The SVM and volume come from the path, and credentials come from the injected working
      // environment; the workingEnvironmentId path segment is never read.
      volumeOperations.modifyVolume(we.zapiCredentials, svmName, volumeName, request)
    } noContent()

  @DELETE
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @ApiOperation("Deletes an existing volume")
  @RequiresStatus(values = Array("ON"))
  def deleteVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String /* here for swagger doc purposes only */,
                   @Context we: VsaWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @PathParam("svmName") svmName: String,
                   @PathParam("volumeName") volumeName: String,
                   @Suspended @ApiParam(access = "internal") ar: AsyncResponse
                  ) =
    async(ar) validate {
      // Whatever volume deleteValidation resolves becomes the volume argument of the run block, so
      // the delete acts on that validated value rather than on the raw path name.
      volumeOperations.deleteValidation(we.zapiCredentials,
                                        svmName,
                                        volumeName,
                                        statusValidator())
    } run { volume =>
      // Deletion gets the working environment's display name as well as its credentials.
      volumeOperations.deleteAction(we.zapiCredentials,
                                    we.name,
                                    volume)
    } noContent()

  @POST
  @ApiOperation("Clones an existing volume")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/clone")
  @RequiresStatus(values = Array("ON"))
  def cloneVolume(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                  @PathParam("workingEnvironmentId") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment,
                  @Context statusValidator: CaptainValidator,
                  @PathParam("svmName") svmName: String,
                  @PathParam("volumeName") volumeName: String,
                  @ApiParam(required = true) request: VolumeCloneRequest
                 ) = {
    sync(ar) validate {
      // Clone validation gets both the source volume name from the path and the new name from the
      // body.
      volumeOperations.cloneValidation(we.zapiCredentials,
                                       svmName,
                                       volumeName,
                                       request.newVolumeName,
                                       statusValidator())
        .flatMap { volume =>
          volumeOperations.validateSvmName(we, svmName).map(_ => volume)
        }
    } run { volume =>
      // The run block receives the volume kept by the validation chain together with the full
      // clone request.
      volumeOperations.cloneAction(we.zapiCredentials, volume, request)
    } noContent()
  }

  @GET
  @ApiOperation(value = "Return a list of snapshot descriptions for the volume",
                response = classOf[SnapshotResponse],
                responseContainer = "List")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/snapshots")
  @RequiresStatus(values = Array("ON"))
  def volumeSnapshots(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                      @PathParam("workingEnvironmentId") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment,
                      @Context statusValidator: CaptainValidator,
                      @PathParam("svmName") svmName: String,
                      @PathParam("volumeName") volumeName: String
                     ) =
        sync(ar) validate {
          statusValidator()
        } run {
          // Both fields of the snapshot request come from the path segments; the
          // workingEnvironmentId path segment is not used.
          volumeOperations.volumeSnapshots(we.zapiCredentials, SnapshotRequest(svmName, volumeName))
        } pipeContent()
}



object VolumeSnapshotResponse {
  /**
   * Because this implicit conversion sits in the target type's companion, it is in implicit scope
   * wherever a SnapshotResponse is expected as a VolumeSnapshotResponse. It copies name, optional
   * label and accessTime field for field.
   */
  implicit def zapi2Rest(snapshot: SnapshotResponse) =
    VolumeSnapshotResponse(snapshot.name, snapshot.label, snapshot.accessTime)
}
case class VolumeSnapshotResponse(name: String, label: Option[String], accessTime: Long)

object VsaVolumeQuoteResponse {
  /**
   * Lets quoteVolume's recover build a quote straight from the exception, copying its disk count,
   * disk size, aggregate name and new-aggregate flag.
   */
  def apply(ex: CapacityApprovalRequiredException): VsaVolumeQuoteResponse =
    VsaVolumeQuoteResponse(ex.numOfDisks, ex.diskSize, ex.aggregateName, ex.newAggregate)
}
@ApiModel(value = "Volume Quote Response")
case class VsaVolumeQuoteResponse(@ApiModelProperty("Number of new disks needed") numOfDisks: Int,
                               @ApiModelProperty("New disks size") diskSize: Capacity,
                               @ApiModelProperty("The aggregate on which the requested volume will be created") aggregateName: String,
                               @ApiModelProperty("Is it a newly created aggregate") newAggregate: Boolean)

/**
 * Unlike the create request, the aggregate is optional here, and there is no snapshot, protocol or
 * disk-limit field.
 */
case class VsaVolumeQuoteRequest(@ApiModelProperty("VSA Working Environment ID") workingEnvironmentId: String,
                                 @ApiModelProperty("SVM name") svmName: String,
                                 @ApiModelProperty("Optionally choose in which aggregate to create the volume") aggregateName: Option[String] = None,
                                 @ApiModelProperty("Volume name, unique within the SVM") name: VolumeName,
                                 @ApiModelProperty("Size as Capacity") size: PositiveCapacity,
                                 @ApiModelProperty("Initial size as Capacity. Relevant for thin provisioned volumes only") initialSize: Option[Capacity] = None,
                                 @ApiModelProperty("Enable thin provisioning") enableThinProvisioning: Boolean = false)

/**
 * The aggregate name and snapshot policy name are required. When maxNumOfDisksApprovedToAdd is
 * omitted it defaults to -1, and the storage options are all off by default.
 */
case class VsaVolumeCreateRequest(@ApiModelProperty("VSA Working Environment ID") workingEnvironmentId: String,
                                  @ApiModelProperty("SVM name") svmName: String,
                                  @ApiModelProperty("aggregate in which the volume will be created") aggregateName: String,
                                  @ApiModelProperty("Volume name, unique within the SVM") name: VolumeName,
                                  @ApiModelProperty("Size as Capacity") size: PositiveCapacity,
                                  @ApiModelProperty("Initial size as Capacity. Relevant for thin provisioned volumes only") initialSize: Option[Capacity] = None,
                                  @ApiModelProperty("Snapshot Policy name") snapshotPolicyName: String,
                                  @ApiModelProperty("NFS protocol parameters") exportPolicyInfo: Option[ExportPolicyInfo] = None,
                                  @ApiModelProperty("CIFS protocol parameters") shareInfo: Option[CreateCifsShareInfoRequest] = None,
                                  @ApiModelProperty("Enable thin provisioning") enableThinProvisioning: Boolean = false,
                                  @ApiModelProperty("Enable compression") enableCompression: Boolean = false,
                                  @ApiModelProperty("Enable deduplication") enableDeduplication: Boolean = false,
                                  @ApiModelProperty("Maximum number of disks approved to allocate") maxNumOfDisksApprovedToAdd: Int = -1) {

  /**
   * Gives the recorder a plain string: a request whose export policy info has policyType "custom"
   * yields "custom", and one without export policy info yields "none".
   */
  def exportPolicy: String = exportPolicyInfo map (_.policyType) getOrElse "none"
  /**
   * Returns the CIFS share name, or an empty string when the request has no share info.
   */
  def shareName: String = shareInfo map (_.shareName) getOrElse ""

}

/**
 * Every field is optional, so a modify request can carry any subset of snapshot policy, CIFS share
 * and NFS export changes.
 */
case class VolumeModifyRequest(@ApiModelProperty("Snapshot Policy name") snapshotPolicyName: Option[String],
                               @ApiModelProperty("Share names, permissions and users for CIFS") shareInfo: Option[CifsShareInfo],
                               @ApiModelProperty("Export policy info for NFS") exportPolicyInfo: Option[NamedExportPolicyInfo])
