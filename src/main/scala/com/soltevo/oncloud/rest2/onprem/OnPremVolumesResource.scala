/*
 * Exposes listing, creation, modification, deletion and cloning of on-prem volumes, plus snapshot
 * listing, as JSON endpoints under /onprem/volumes. Each handler takes the working environment and
 * a status validator from the request context and starts a chain on the AsyncResponse with sync or
 * async. The chain runs a validation step and hands the validated value to a matching call on
 * OnPremVolumeOperations. Only creation also records its outcome through ActionRecorder.
 */
package com.soltevo.oncloud.rest2.onprem

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.volumes.OnPremVolumeOperations
import com.soltevo.oncloud.rest.volume.model.{VolumeCloneRequest, VolumeResponse}
import com.soltevo.oncloud.rest2.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.soltevo.oncloud.rest2._
import com.soltevo.oncloud.rest2.vsa.VolumeModifyRequest
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SnapshotRequest, SnapshotResponse}
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@Path("/onprem/volumes")
@Consumes(Array[String]("application/json"))
@Produces(Array[String]("application/json"))
@Api(value = "/onprem:volumes")
class OnPremVolumesResource extends BaseResource {

  /**
   * Built on first use and then shared by every handler of this resource instance.
   */
  lazy val volumeOperations = new OnPremVolumeOperations
  /**
   * Built on first use; only createVolume records actions through it.
   */
  lazy val actionRecorder = ActionRecorder.apply()

  @GET
  @ApiOperation(value = "Retrieves volumes", response = classOf[VolumeResponse], responseContainer = "List")
  @RequiresStatus(values = Array("ON"))
  def volumes(@QueryParam("workingEnvironmentId") @ApiParam(value = "Filter volumes by this working environment", required = true) workingEnvironmentId: String,
              @Context we: OnPremWorkingEnvironment,
              @Context statusValidator: CaptainValidator,
              @ApiParam(access = "internal") @Suspended ar: AsyncResponse) =
    // The status check is the only validation before the listing runs. The result is finished with
    // pipeContent, as in volumeSnapshots, while the mutating endpoints end with noContent.
    sync(ar).validate(
      statusValidator()).run(
      volumeOperations.allVolumes(we)).pipeContent

  /**
   * Besides the ON status that every endpoint here requires, creating a volume also needs the
   * create_volume permission on the working environment.
   */
  @POST
  @ApiOperation("Creates a new volume")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "we", action = "create_volume")
  def createVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                   @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Create volume request", required = true) request: OnPremVolumeCreateRequest): Unit =
    // createValidation receives the request and the status validator's result and yields a pair.
    // The two halves are passed by position to createAction, so the pair's order must match
    // createAction's parameters.
    async(ar).validate(
      volumeOperations.createValidation(we, request, statusValidator())).run(
      validationResponse => volumeOperations.createAction(we, validationResponse._1, validationResponse._2)).andThen {
      // the action is recorded whether the creation succeeded or failed
      case ar =>
        // Inside this block ar is the completed result, not the AsyncResponse parameter it
        // shadows. ar.failed.toOption gives Some(error) on failure and None on success. The
        // recorded fields are read from the request body, not from the validated pair.
        actionRecorder.createVolume(request.name, request.size, request.snapshotPolicyName, request.exportPolicy,
          request.shareName, we.publicId, ar.failed.toOption)
    }.noContent

  @PUT
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @ApiOperation("Modify an existing volume")
  @RequiresStatus(values = Array("ON"))
  def modifyVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String,
                   @PathParam("svmName") svmName: String,
                   @PathParam("volumeName") volumeName: VolumeName,
                   @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Modify volume request", required = true) request: VolumeModifyRequest,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    // Modification runs after the status check alone. It uses the environment's ZAPI credentials,
    // the SVM name and the VolumeName-typed path segment.
    sync(ar).validate(
      statusValidator()).run(
      volumeOperations.modifyVolume(we.zapiCredentials(), svmName, volumeName, request)).noContent

  @DELETE
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @ApiOperation("Deletes an existing volume")
  @RequiresStatus(values = Array("ON"))
  def deleteVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String,
                   @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @PathParam("svmName") svmName: String,
                   @PathParam("volumeName") volumeName: String,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    // deleteValidation yields a volume value, which deleteAction receives together with the
    // environment name. Unlike creation, nothing is recorded.
    async(ar).validate(
      volumeOperations.deleteValidation(we.zapiCredentials(), svmName, volumeName, statusValidator())).run(
      volume => volumeOperations.deleteAction(we.zapiCredentials(), we.name, volume)).noContent

  @POST
  @ApiOperation("Clones an existing volume")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/clone")
  @RequiresStatus(values = Array("ON"))
  def cloneVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                  @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                  @Context we: OnPremWorkingEnvironment,
                  @Context statusValidator: CaptainValidator,
                  @PathParam("svmName") svmName: String,
                  @PathParam("volumeName") volumeName: String,
                  @ApiParam(required = true) request: VolumeCloneRequest): Unit =
    // cloneValidation gets both the source volume name and request.newVolumeName. The volume it
    // yields is cloned with the full request.
    sync(ar).validate(
      volumeOperations.cloneValidation(we.zapiCredentials(), svmName, volumeName, request.newVolumeName, statusValidator())).run(
      volume => volumeOperations.cloneAction(we.zapiCredentials(), volume, request)).noContent

  @GET
  @ApiOperation(value = "Return a list of snapshot descriptions for the volume", response = classOf[SnapshotResponse], responseContainer = "List")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/snapshots")
  @RequiresStatus(values = Array("ON"))
  def volumeSnapshots(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                      @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                      @Context we: OnPremWorkingEnvironment,
                      @Context statusValidator: CaptainValidator,
                      @PathParam("svmName") svmName: String,
                      @PathParam("volumeName") volumeName: String) =
    // Builds a SnapshotRequest from the SVM and volume path segments and lists the snapshot
    // descriptions after the status check.
    sync(ar).validate(
      statusValidator()).run(
      volumeOperations.volumeSnapshots(we.zapiCredentials(), new SnapshotRequest(svmName, volumeName))).pipeContent
}
