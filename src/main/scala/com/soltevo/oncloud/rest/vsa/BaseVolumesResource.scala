/*
 * Exposes volume management for one working environment as JSON REST endpoints: list, quote,
 * create, modify, delete, clone, move, change disk type and list snapshots. Each endpoint gets the
 * working environment and a status validator by context injection. It runs a validate block and
 * then a run block through the sync or async chain on the suspended response, and hands the real
 * work to one shared operations object. Where the action needs it, the validate result flows into
 * the run block, such as the looked-up volume for delete, clone and move. The case classes at the
 * end are the request and response bodies, plus converters between them.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rs._
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.common.model.PositiveCapacity
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.rest.volume.model.VolumeCloneRequest
import com.soltevo.oncloud.rest.volume.model.VolumeResponse
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations

import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.annotations._
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations._

/**
 * All endpoints read and write JSON. Under JAX-RS these media types apply to every method of a
 * class mixing in this trait unless a method declares its own.
 */
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
trait BaseVolumesResource extends BaseResource {

    /**
     * Built on first access and then reused, so every endpoint of the same resource instance goes
     * through one operations object.
     */
    lazy val volumeOperations = new VsaVolumeOperations()

    /**
     * Lists every volume of the injected working environment, with the status check as the only
     * validation. The volumes come from the injected environment, not from the query parameter
     * string. The run block's sequence is what pipeContent gives back as this method's result.
     */
    @GET
    @ApiOperation(value = "Retrieves volumes", response = classOf[VolumeResponse], responseContainer = "List")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def volumes(@ApiParam(value = "Filter volumes by this working environment", required = true) @QueryParam("workingEnvironmentId") workingEnvironmentId: String,
                @Context we: VsaWorkingEnvironment,
                @Context statusValidator:	CaptainValidator,
                @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Seq[VolumeResponse] = {
        sync(ar) validate {
            statusValidator()
        } run {
            volumeOperations.allVolumes(we)
        } pipeContent
    }

    /**
     * Quotes the resources a new volume would need without creating it. There is no separate
     * validate step: the status validator's result is passed into the quote strategy itself.
     */
    @POST
    @Path("/quote")
    @ApiOperation(value = "Quotes a new volume. Returns a resource quote needed to satisfy the requested volume", response = classOf[VsaVolumeQuoteResponse])
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    @RequiresPermission(resource = "we", action = "create_volume")
    @IncludeCache
    def quoteVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                    @Context we: VsaWorkingEnvironment,
                    @Context statusValidator: CaptainValidator,
                    @ApiParam(value = "Quote volume request", required = true) request: VsaVolumeQuoteRequest) = {
        sync(ar) run {
            // Every quote produced by the strategy is mapped through updateQuoteRequest before it
            // is piped out.
            volumeOperations.executeQuoteStrategy(we, request, statusValidator()) map updateQuoteRequest
        } pipeContent
    }

    /**
     * Identity here. Because it is a concrete public member of the trait, a class that mixes in
     * the trait can override it to change each quote that quoteVolume returns.
     */
    def updateQuoteRequest(response: VsaVolumeQuoteResponse) = response

    /**
     * Creates a volume on the async chain and ends with noContent rather than piping a body. The
     * createAggregateIfNotFound query flag defaults to false and goes only to the approval
     * strategy, not to validation.
     */
    @POST
    @ApiOperation(value = "Creates a new volume. If the properties aggregateName" +
        " and maxNumOfDisksApprovedToAdd are not filled in, then the response will fail with a suggested aggregate name and the number of disks that will need to be created in order to fulfill the request")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    @RequiresPermission(resource = "we", action = "create_volume")
    def createVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                     @ApiParam(value = "On create volume request, allow creating not-found aggregate", required = false)
                     @QueryParam("createAggregateIfNotFound") createAggregateIfNotFound: Boolean = false,
                     @Context we: VsaWorkingEnvironment,
                     @Context statusValidator: CaptainValidator,
                     @ApiParam(value = "Create volume request", required = true) request: VsaVolumeCreateRequest): Unit = {
        async(ar) validate {
            // The status validator's result is handed to the creation checks as an argument
            // instead of being checked on its own.
            volumeOperations.validateVsaVolumeCreation(we, request, statusValidator())
        } run {
            // The run block takes no parameter, so it works from the original request and flag
            // rather than from anything the validation produced.
            volumeOperations.executeApprovalStrategy(we, request, createAggregateIfNotFound)
        } noContent
    }

    /**
     * Updates the settings of one volume. The volume name is typed as VolumeName from the pattern
     * validators, while the other per-volume endpoints take a plain String.
     */
    @PUT
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
    @ApiOperation("Modify an existing volume")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def modifyVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String,
                     @PathParam("svmName") svmName: String,
                     @PathParam("volumeName") volumeName: VolumeName,
                     @Context we: VsaWorkingEnvironment,
                     @Context statusValidator: CaptainValidator,
                     @ApiParam(value = "Modify volume request", required = true) request: VolumeModifyRequest,
                     @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
        sync(ar) validate {
            // Only the request's exportPolicyInfo is passed to validation, together with the
            // status result, the environment, the SVM and the volume name; the whole request goes
            // to modifyVolume.
            volumeOperations.validateVolumeModify(request.exportPolicyInfo, statusValidator(), we, svmName, volumeName)
        } run {
            // Works with the environment's zapiCredentials rather than the whole environment
            // object, unlike create, move and delete.
            volumeOperations.modifyVolume(we.zapiCredentials, svmName, volumeName, request)
        } noContent
    }

    /**
     * Deletes one volume on the async chain. Validation resolves the volume from the SVM and name,
     * and the run block receives that value, so the delete action acts on what validation returned
     * rather than on the raw path strings.
     */
    @DELETE
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}")
    @ApiOperation("Deletes an existing volume")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def deleteVolume(@PathParam("workingEnvironmentId") workingEnvironmentPublicId: String,
                     @Context we: VsaWorkingEnvironment,
                     @Context statusValidator: CaptainValidator,
                     @PathParam("svmName") svmName: String,
                     @PathParam("volumeName") volumeName: String,
                     @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
        async(ar) validate {
            volumeOperations.deleteValidation(we.zapiCredentials, svmName, volumeName, statusValidator())
        } run ({ volume =>
            // The delete action takes the whole working environment, while validation needed only
            // its zapiCredentials.
            volumeOperations.deleteVsaVolumeAction(we, volume)
        }) noContent
    }

    /**
     * Clones a volume on the sync chain. The path names the source volume and the body supplies
     * the new volume name.
     */
    @POST
    @ApiOperation(value = "Clones an existing volume")
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/clone")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def cloneVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                    @Context we: VsaWorkingEnvironment,
                    @Context statusValidator: CaptainValidator,
                    @PathParam("svmName") svmName: String,
                    @PathParam("volumeName") volumeName: String,
                    @ApiParam(required = true) request: VolumeCloneRequest): Unit = {
        sync(ar) validate {
            // The for-comprehension runs the clone checks first and the SVM name check second. It
            // yields only the original volume, which becomes originalVolume in the run block.
            for {
                originalVolumeExists <- volumeOperations.cloneValidation(we.zapiCredentials, svmName, volumeName, request.newVolumeName, statusValidator())
                vsmNameOk <- volumeOperations.validateSvmName(we, svmName)
            } yield originalVolumeExists
        } run { originalVolume =>
            // The clone is built from the validated source volume plus the request, using only
            // zapiCredentials.
            volumeOperations.cloneAction(we.zapiCredentials, originalVolume, request)
        } noContent
    }

    /**
     * Moves a volume to another aggregate on the async chain, with no content in the response.
     */
    @POST
    @ApiOperation("Move an existing volume")
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/move")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def moveVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                   @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                   @Context we: VsaWorkingEnvironment,
                   @Context statusValidator: CaptainValidator,
                   @PathParam("svmName") svmName: String,
                   @PathParam("volumeName") volumeName: String,
                   @ApiParam(required = true) request: VolumeMoveRequest): Unit = {
        async(ar) validate {
            // Every field of the request reaches validation: disk type, whether to create the
            // target aggregate, disks to add, and the target aggregate name. That name is always
            // wrapped in Some because the request field is a plain String.
            volumeOperations.moveValidation(we.zapiCredentials, svmName, volumeName, request.newDiskTypeName, statusValidator(), request.createTargetAggregate, request.numOfDisksToAdd, Some(request.targetAggregateName))
        } run { volume =>
            volumeOperations.moveAction(we, volume, request)
        } noContent
    }

    /**
     * Changes a volume's disk type by reusing the move action after its own validation.
     */
    @POST
    @ApiOperation("Change underlying disk type")
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/change-disk-type")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    @SingleTask
    def changeDiskType(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                       @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                       @Context we: VsaWorkingEnvironment,
                       @Context statusValidator: CaptainValidator,
                       @PathParam("svmName") svmName: String,
                       @PathParam("volumeName") volumeName: String,
                       @ApiParam(required = true) request: ChangeDiskTypeRequest): Unit = {
        async(ar) validate {
            // This validation takes the whole environment rather than just credentials, and yields
            // a value that carries both the volume and its home node.
            volumeOperations.changeDiskTypeValidation(we, svmName, volumeName, request.newDiskTypeName, Some(request.aggregateName), statusValidator(), request.newAggregate, request.numOfDisks)
        } run { volumeAndHomeNode =>
            // The request is converted with VolumeMoveRequest.apply, and the home node found by
            // validation is passed as Some, an argument moveVolume leaves out. For example,
            // aggregateName "aggr2", numOfDisks 2, newAggregate true and newDiskTypeName "typeA"
            // become targetAggregateName "aggr2", numOfDisksToAdd 2, createTargetAggregate true
            // and newDiskTypeName Some("typeA").
            volumeOperations.moveAction(we, volumeAndHomeNode.volume, VolumeMoveRequest(request), Some(volumeAndHomeNode.homeNode))
        } noContent
    }

    /**
     * Lists a volume's snapshots on the sync chain after the status check alone.
     */
    @GET
    @ApiOperation(value = "Return a list of snapshot descriptions for the volume", response = classOf[SnapshotResponse], responseContainer = "List")
    @Path("/{workingEnvironmentId}/{svmName}/{volumeName}/snapshots")
    @RequiresStatus(values = Array("ON", "DEGRADED"))
    def volumeSnapshots(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                        @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                        @Context we: VsaWorkingEnvironment,
                        @Context statusValidator: CaptainValidator,
                        @PathParam("svmName") svmName: String,
                        @PathParam("volumeName") volumeName: String): Seq[SnapshotResponse] = {
        sync(ar) validate {
            statusValidator()
        } run {
            // Packs the SVM and volume name into a SnapshotRequest and queries with the
            // environment's zapiCredentials.
            volumeOperations.volumeSnapshots(we.zapiCredentials, new SnapshotRequest(svmName, volumeName))
        } pipeContent
    }

}

/**
 * REST form of a snapshot: name, optional label and access time as a Long.
 */
case class VolumeSnapshotResponse(name: String, label: Option[String], accessTime: Long)

object VolumeSnapshotResponse {
    /**
     * Implicit conversion that copies name, label and accessTime field by field. Because it sits
     * in the companion of VolumeSnapshotResponse, Scala finds it without an import wherever a
     * SnapshotResponse is given where a VolumeSnapshotResponse is expected.
     */
    implicit def zapi2Rest(snapshot: SnapshotResponse) = {
        new VolumeSnapshotResponse(snapshot.name, snapshot.label, snapshot.accessTime)
    }
}

/**
 * Body of the move endpoint. newDiskTypeName defaults to None, so a plain move need not name a
 * disk type.
 */
@ApiModel(value = "Volume Move Request")
case class VolumeMoveRequest(
                                 @(ApiModelProperty@field)(value = "Target aggregate name") targetAggregateName: String,
                                 @(ApiModelProperty@field)(value = "Target aggregate number of disks to add") numOfDisksToAdd: Int,
                                 @(ApiModelProperty@field)(value = "Is new Target aggregate") createTargetAggregate: Boolean,
                                 @(ApiModelProperty@field)(value = "Volume's new Disk type") newDiskTypeName: Option[String] = None)

object VolumeMoveRequest {
    /**
     * Maps a disk type change onto a move. The field names differ but the values pass through one
     * to one, and the disk type, which the change request requires, is wrapped in Some.
     */
    def apply(changeDiskTypeRequest: ChangeDiskTypeRequest): VolumeMoveRequest = {
        new VolumeMoveRequest(changeDiskTypeRequest.aggregateName, changeDiskTypeRequest.numOfDisks, changeDiskTypeRequest.newAggregate, Some(changeDiskTypeRequest.newDiskTypeName))
    }
}

/**
 * Body of the change-disk-type endpoint. Unlike the move request, every field is required,
 * including the new disk type name.
 */
@ApiModel(value = "Change Disk Type Request")
case class ChangeDiskTypeRequest(
                                    @(ApiModelProperty@field)(value = "Target aggregate name") aggregateName: String,
                                    @(ApiModelProperty@field)(value = "Number of new disks needed") numOfDisks: Int,
                                    @(ApiModelProperty@field)(value = "Is it a newly created aggregate") newAggregate: Boolean,
                                    @(ApiModelProperty@field)(value = "New disk type name") newDiskTypeName: String)

/**
 * Quote result: how many disks of which size are needed, the aggregate the volume would go on,
 * whether that aggregate is new, and whether automatic capacity management is on.
 */
@ApiModel(value = "Volume Quote Response")
case class VsaVolumeQuoteResponse(@(ApiModelProperty@field)(value = "Number of new disks needed") numOfDisks: Int,
                                     @(ApiModelProperty@field)(value = "New disks size") diskSize: Capacity,
                                     @(ApiModelProperty@field)(value = "The aggregate on which the requested volume will be created") aggregateName: String,
                                     @(ApiModelProperty@field)(value = "Is it a newly created aggregate") newAggregate: Boolean,
                                     @(ApiModelProperty@field)(value = "Is auto ONTAP Cloud capacity management enabled") autoVsaCapacityManagement: Boolean)

/**
 * Quote body. Unlike the create request, the aggregate name is optional here. verifyNameUniqueness
 * defaults to true and enableThinProvisioning to false.
 */
case class VsaVolumeQuoteRequest(
                                    @(ApiModelProperty@field)(value = "ONTAP Cloud Working Environment ID") workingEnvironmentId: String,
                                    @(ApiModelProperty@field)(value = "SVM name") svmName: String,
                                    @(ApiModelProperty@field)(value = "Optionally choose in which aggregate to create the volume") aggregateName: Option[String] = None,
                                    @(ApiModelProperty@field)(value = "Volume name, unique within the SVM") name: VolumeName,
                                    @(ApiModelProperty@field)(value = "Size as Capacity") size: PositiveCapacity,
                                    @(ApiModelProperty@field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only") initialSize: Option[Capacity] = None,
                                    @(ApiModelProperty@field)(value = "Enable thin provisioning") enableThinProvisioning: Boolean = false,
                                    @(ApiModelProperty@field)(value = "Provider volume type") providerVolumeType: Option[String] = None,
                                    @(ApiModelProperty@field)(value = "Verify volume name uniqueness within the SVM") verifyNameUniqueness: Boolean = true)

/**
 * Create body. aggregateName and snapshotPolicyName are required and maxNumOfDisksApprovedToAdd
 * defaults to -1 when not sent. The thin provisioning, compression, deduplication and syncToS3
 * flags all default to false.
 */
case class VsaVolumeCreateRequest(
                                     @(ApiModelProperty@field)(value = "ONTAP Cloud Working Environment ID") workingEnvironmentId: String,
                                     @(ApiModelProperty@field)(value = "SVM name") svmName: String,
                                     @(ApiModelProperty@field)(value = "Aggregate in which the volume will be created") aggregateName: String,
                                     @(ApiModelProperty@field)(value = "Volume name, unique within the SVM") name: VolumeName,
                                     @(ApiModelProperty@field)(value = "Size as Capacity") size: PositiveCapacity,
                                     @(ApiModelProperty@field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only") initialSize: Option[Capacity] = None,
                                     @(ApiModelProperty@field)(value = "Snapshot Policy name") snapshotPolicyName: String,
                                     @(ApiModelProperty@field)(value = "NFS protocol parameters") exportPolicyInfo: Option[ExportPolicyInfo] = None,
                                     @(ApiModelProperty@field)(value = "CIFS protocol parameters") shareInfo: Option[CreateCifsShareInfoRequest] = None,
                                     @(ApiModelProperty@field)(value = "Enable thin provisioning") enableThinProvisioning: Boolean = false,
                                     @(ApiModelProperty@field)(value = "Enable compression") enableCompression: Boolean = false,
                                     @(ApiModelProperty@field)(value = "Enable deduplication") enableDeduplication: Boolean = false,
                                     @(ApiModelProperty@field)(value = "Maximum number of disks approved to allocate") maxNumOfDisksApprovedToAdd: Int = -1,
                                     @(ApiModelProperty@field)(value = "Provider volume type") providerVolumeType: Option[String] = None,
                                     @(ApiModelProperty@field)(value = "Add Cloud Sync relationship") syncToS3: Boolean = false) {
    /**
     * Policy type of the NFS export settings, or the literal "none" when exportPolicyInfo is
     * absent.
     */
    def exportPolicy: String = exportPolicyInfo.map{_.policyType}.getOrElse("none")

    /**
     * CIFS share name, or an empty string when shareInfo is absent.
     */
    def shareName: String = shareInfo.map{_.shareName}.getOrElse("")
}

/**
 * Every field is optional and defaults to None, so a body may carry any combination of snapshot
 * policy, CIFS share and NFS export settings, including none of them.
 */
case class VolumeModifyRequest(
                                  @(ApiModelProperty@field)(value = "Snapshot Policy name") snapshotPolicyName: Option[String] = None,
                                  @(ApiModelProperty@field)(value = "Share names, permissions and users for CIFS") shareInfo: Option[CifsShareInfo] = None,
                                  @(ApiModelProperty@field)(value = "Export policy info for NFS") exportPolicyInfo: Option[NamedExportPolicyInfo] = None)
