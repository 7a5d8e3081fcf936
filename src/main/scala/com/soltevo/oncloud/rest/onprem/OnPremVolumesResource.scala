/*
 * Exposes REST endpoints for listing, creating, modifying, deleting and cloning the volumes of an
 * on-premises working environment, and for listing a volume's snapshots. Every handler gets the
 * working environment and a CaptainValidator from the request context. It then chains a validate
 * block that calls the validator with a run block that hands the work to the shared
 * OnPremVolumeOperations instance. Results go to the suspended AsyncResponse either as content
 * through pipeContent or as an empty reply through noContent, and every endpoint requires the
 * status ON.
 */
package com.soltevo.oncloud.rest.onprem

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.volumes.OnPremVolumeOperations
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.rest.volume.model.{VolumeCloneRequest, VolumeResponse}
import com.soltevo.oncloud.rest.vsa.VolumeModifyRequest
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SnapshotRequest, SnapshotResponse}
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@Path("/onprem/volumes")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/onprem:volumes")
class OnPremVolumesResource extends BaseResource {

  /**
   * Lazy, so the operations object is built when a handler of this resource instance first uses
   * it, and every handler of that instance then shares it.
   */
  lazy val volumeOperations = new OnPremVolumeOperations

  @GET
  @RequiresStatus(values = Array("ON"))
  @ApiOperation(value = "Retrieves volumes",
    response = classOf[VolumeResponse],
    responseContainer = "List")
  def volumes(@QueryParam("workingEnvironmentId")
              @ApiParam(value = "Filter volumes by this working environment", required = true)
              workingEnvironmentId: String,
              @Context we: OnPremWorkingEnvironment,
              @Context statusValidator: CaptainValidator,
              @ApiParam(access = "internal") @Suspended ar: AsyncResponse) = {
    // The validate block only invokes the status validator. run ignores that result and lists the
    // volumes of the injected working environment.
    sync(ar) validate { statusValidator() } run {
      volumeOperations.allVolumes(we)
    } pipeContent()
  }

  @POST
  @RequiresStatus(values = Array("ON"))
  @ApiOperation(value = "Creates a new volume")
  @RequiresPermission(resource = "we", action = "create_volume")
  def createVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                   @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Create volume request", required = true)
                   request: OnPremVolumeCreateRequest): Unit = {
    // createValidation gets the status check result together with the request and yields a pair.
    // run passes _1 and _2 to createAction with the syncToS3 flag, so the pair's order must match
    // createAction's parameters. This handler alone also requires the create_volume permission on
    // the working environment.
    async(ar) validate { volumeOperations.createValidation(we, request, statusValidator()) } run {
      validationResponse => volumeOperations.createAction(we, validationResponse._1, validationResponse._2, request.syncToS3)
    } noContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @RequiresStatus(values = Array("ON"))
  @ApiOperation(value = "Modify an existing volume")
  def modifyVolume(@PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentPublicId: String,
                   @PathParam("svmName") @ApiParam("SVM name") svmName: String,
                   @PathParam("volumeName") @ApiParam("Name of volume to be modified") volumeName: VolumeName, @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @ApiParam(value = "Modify volume request", required = true)
                   request: VolumeModifyRequest,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    // Validation checks the requested export policy against the target SVM and volume. Here the
    // volume name is typed VolumeName, while delete and clone take plain strings.
    sync(ar) validate {
      volumeOperations.validateVolumeModify(request.exportPolicyInfo, statusValidator(), we, svmName, volumeName)
    } run {
      // Modify gets only the environment's ZAPI credentials, not the whole environment, and does
      // not use the value that validation returned.
      volumeOperations.modifyVolume(we.zapiCredentials, svmName, volumeName, request)
    } noContent()
  }

  @DELETE
  @RequiresStatus(values = Array("ON"))
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
  @ApiOperation(value = "Deletes an existing volume")
  def deleteVolume(@PathParam("workingEnvironmentId")
                   @ApiParam("Public Id of working environment") workingEnvironmentPublicId: String,
                   @Context we: OnPremWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @PathParam("svmName") @ApiParam("SVM name") svmName: String,
                   @PathParam("volumeName") @ApiParam("Name of volume to be deleted") volumeName: String,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    async(ar) validate {
      // deleteValidation yields the value that run receives as volume, so deleteVolumeAction works
      // on that value rather than on the raw SVM and volume names.
      volumeOperations.deleteValidation(we.zapiCredentials, svmName, volumeName, statusValidator())
    } run {
      volume => volumeOperations.deleteVolumeAction(we, volume)
    } noContent()
  }

  @POST
  @RequiresStatus(values = Array("ON"))
  @ApiOperation(value = "Clones an existing volume")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/clone")
  def cloneVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                  @PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String,
                  @Context we: OnPremWorkingEnvironment,
                  @Context statusValidator: CaptainValidator,
                  @PathParam("svmName") @ApiParam("SVM name") svmName: String,
                  @PathParam("volumeName") @ApiParam("Name of volume to be cloned") volumeName: String,
                  @ApiParam(value = "Clone volume request", required = true) request: VolumeCloneRequest): Unit = {

    sync(ar) validate {
      // Clone validation also receives the new volume name from the request body. The volume it
      // returns is passed to cloneAction together with the full request.
      volumeOperations.cloneValidation(we.zapiCredentials, svmName, volumeName, request.newVolumeName, statusValidator())
    } run {
      volume => volumeOperations.cloneAction(we.zapiCredentials, volume, request)
    } noContent()
  }

  @GET
  @RequiresStatus(values = Array("ON"))
  @ApiOperation(value = "Return a list of snapshot descriptions for the volume",
    response = classOf[SnapshotResponse],
    responseContainer = "List")
  @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/snapshots")
  def volumeSnapshots(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                      @PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String,
                      @Context we: OnPremWorkingEnvironment,
                      @Context statusValidator: CaptainValidator,
                      @PathParam("svmName") @ApiParam("SVM name") svmName: String,
                      @PathParam("volumeName")
                      @ApiParam("Filter snapshot descriptions for specified volume") volumeName: String) = {

    // The SVM and volume names are wrapped into a SnapshotRequest and sent over the ZAPI
    // credentials. The resulting snapshot list becomes the response content.
    sync(ar) validate { statusValidator() } run {
      volumeOperations.volumeSnapshots(we.zapiCredentials, SnapshotRequest(svmName, volumeName))
    } pipeContent()
  }
}
