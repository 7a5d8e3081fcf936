/*
 * Exposes REST endpoints under /managed/aws/vsa/volumes for listing, creating, quoting, changing
 * disk type, modifying, deleting and cloning managed volumes on a working environment, and
 * declares the JSON request and response shapes those endpoints use. Each endpoint builds one
 * chain on the request's AsyncResponse: an optional validate step, then run, then either
 * pipeContent to shape the body or noContent. When a validate step is present, its result is what
 * run and pipeContent receive, so a check and the action it guards always travel together. The
 * working environment, status validator and parsed volume id come in through @Context injection,
 * while the heavy work is handed to the facade, validation flows and volume operations.
 */
package com.soltevo.oncloud.rest.volumeView

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context
import com.soltevo.oncloud.operations.managedvolumes._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.NamedExportPolicyInfo
import com.soltevo.oncloud.operations.volumes.{VolumeUpdater, VsaVolumeOperations}
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.soltevo.oncloud.rest.validation.PatternValidators.{IpAddress, VolumeName, unpimpVolumeName}
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions
import scala.annotation.meta.field

@Path("/managed/aws/vsa/volumes")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/volume-view:volumes")
class VolumeViewVolumesResource extends BaseResource {

  /**
   * The four helpers are lazy, so each is built on first use by this resource instance and then
   * reused by every later request it serves.
   */
  lazy val volumeOperations = new VsaVolumeOperations()
  lazy val managedVolumesFacade = new ManagedVolumesFacade()
  lazy val cloneValidation = new ManagedVolumeCloneValidation()
  lazy val managedVolumeValidation = new ManagedVolumeValidation()

  /**
   * Builds a new VolumeUpdater on every call, so each modify request gets its own updater bound to
   * that request's credentials, SVM and volume name, and no updater is kept between requests.
   */
  def volumeUpdater(credentials: ZapiCredentials, svmName: String, volumeName: VolumeName): VolumeUpdater = {
    new VolumeUpdater(credentials, svmName, volumeName)
  }

  @GET
  @ApiOperation(value = "Retrieves all available volumes", response = classOf[ManagedVolumesResponse])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def listVolumes(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
                  @ApiParam(value = "Volume name to filter") @QueryParam("volumeName") volumeName: String): ManagedVolumesResponse = {
    // Fetches every managed volume and then filters in memory. A missing query parameter arrives
    // as null and returns the full response. With volumeName=vol1, only entries whose name equals
    // "vol1" exactly (case-sensitive) remain, and copy keeps errors and unavailableInstances
    // unchanged.
    sync(ar)
      .run(managedVolumesFacade.listVolumes())
      .pipeContent { response =>
        if (volumeName == null) response
        else response.copy(volumes = response.volumes filter (volume => volume.name == volumeName))
      }
  }

  @GET
  @Path("/{managedVolumeId}")
  @ApiOperation(value = "Retrieves managed volume by id", response = classOf[ManagedVolume])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def managedVolumeById(@PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeId: String,
                        @Context we: VsaWorkingEnvironment,
                        @ApiParam(access = "internal") @Suspended ar: AsyncResponse): ManagedVolume = {
    // The lookup is scoped to the injected working environment, and the raw public id string is
    // handed to the facade as it arrived.
    sync(ar)
      .run(managedVolumesFacade.volumeById(managedVolumeId, we))
      .pipeContent()
  }

  @POST
  @ApiOperation(value = "Creates a new volume", response = classOf[ManagedVolume])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def createManagedVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                          @ApiParam(value = "Create volume request", required = true) createVolumeRequest: ExtendedManagedVolumeCreateRequest): ManagedVolume = {
    // The validation flow is started with the request's optional upgrade info, and its result is
    // passed both to the create call and to the step that builds the returned volume with a
    // creating status. The upgrade info is also passed straight to createManagedVolume, so both
    // steps see the same value.
    async(ar)
      .validate {
        ManagedVolumeValidationFlow
          .validationFlow(createVolumeRequest)
          .startFlow(createVolumeRequest.upgradeCreateRequest)
      }
      .run(validationResult =>
        managedVolumesFacade.createManagedVolume(createVolumeRequest, validationResult, createVolumeRequest.upgradeCreateRequest))
      .pipeContent(validationResult =>
        managedVolumesFacade.managedVolumeWithCreatingStatusHandler(validationResult, createVolumeRequest))
  }

  @POST
  @Path("/ha")
  @ApiOperation(value = "Creates a new highly available volume", response = classOf[ManagedVolume])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def createManagedHaVolume(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                            @ApiParam(value = "Create volume request", required = true) createVolumeRequest: ExtendedManagedHaVolumeCreateRequest): ManagedVolume = {
    // Uses the same chain as createManagedVolume. The only difference is the HA request type,
    // which selects which validationFlow and createManagedVolume overloads apply and carries the
    // HA-specific parameters.
    async(ar)
      .validate {
        ManagedVolumeValidationFlow
          .validationFlow(createVolumeRequest)
          .startFlow(createVolumeRequest.upgradeCreateRequest)
      }
      .run(validationResult =>
        managedVolumesFacade.createManagedVolume(createVolumeRequest, validationResult, createVolumeRequest.upgradeCreateRequest))
      .pipeContent(validationResult =>
        managedVolumesFacade.managedVolumeWithCreatingStatusHandler(validationResult, createVolumeRequest))
  }

  @POST
  @Path("/possible-placement")
  @ApiOperation(value = "Check possible placement for new volume", response = classOf[PlacementResult])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def possiblePlacement(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                        @ApiParam(value = "Managed volume create request", required = true) request: ManagedVolumeCreateRequest): Option[PlacementResult] = {
    // Runs the placement flow with no upgrade info. A None result passes through unchanged. A Some
    // is cast to PlacementResult, so the flow must produce that type for a non-HA request, or
    // asInstanceOf throws ClassCastException.
    sync(ar)
      .run(ManagedVolumeValidationFlow.placementFlow(request).startFlow())
      .pipeContent(_.map(_.asInstanceOf[PlacementResult]))
  }

  @POST
  @Path("/{managedVolumeId}/quote")
  @ApiOperation(value = "Quotes an existing volume", response = classOf[PlacementResult])
  @RequiresPermissions(value = Array("managed_volume:*"))
  @RequiresStatus(values = Array("ON"))
  def quote(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
            @PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeId: String,
            @ApiParam(value = "Managed volume change disk type request", required = true) request: ManagedVolumeQuoteRequest,
            @Context we: VsaWorkingEnvironment,
            @Context statusValidator: CaptainValidator,
            @Context managedVolumeIdEntity: ManagedVolumeId): Option[ManagedValidationResult] = {
    // Runs the same validation flow as changeDiskType, but gives it no upgrade request and always
    // passes allowVsaUpgrade = true. The quote therefore reports placement as if an upgrade were
    // permitted, and its result is turned into a placement answer for the working environment.
    // statusValidator() is called once per request, and its result goes to the flow.
    sync(ar)
      .run(ManagedVolumeChangeDiskTypeFlow
        .changeDiskTypeValidationFlow(request, we, managedVolumeIdEntity)
        .startFlow(managedVolumeId, statusValidator(), allowVsaUpgrade = true))
      .pipeContent(managedVolumesFacade.toPlacementResult(_, we))
  }

  @POST
  @ApiOperation(value = "Change managed volume underlying disk type")
  @Path("/{managedVolumeId}/change-disk-type")
  @RequiresPermissions(value = Array("managed_volume:*"))
  @RequiresStatus(values = Array("ON"))
  def changeDiskType(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                     @PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeId: String,
                     @ApiParam(required = true) request: ManagedVolumeChangeDiskTypeRequest,
                     @Context we: VsaWorkingEnvironment,
                     @Context statusValidator: CaptainValidator,
                     @Context managedVolumeIdEntity: ManagedVolumeId) {
    // Validates and then acts with the same flow as quote, but passes the caller's own
    // upgradeCreateRequest and allowVsaUpgrade flag. The validation result goes on to the facade,
    // and the endpoint replies with no body. Like quote, it is gated to working environments whose
    // status is ON.
    async(ar)
      .validate(ManagedVolumeChangeDiskTypeFlow
        .changeDiskTypeValidationFlow(request, we, managedVolumeIdEntity)
        .startFlow(managedVolumeId, statusValidator(), request.upgradeCreateRequest, request.allowVsaUpgrade))
      .run(validationResult =>
        managedVolumesFacade.changeDiskType(we, request, managedVolumeIdEntity, validationResult))
      .noContent()
  }

  @POST
  @Path("/ha/possible-placement")
  @ApiOperation(value = "Check possible placement for new HA volume", response = classOf[HaPlacementResult])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def haPossiblePlacement(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                          @ApiParam(value = "Managed HA volume create request", required = true) request: ManagedHaVolumeCreateRequest): Option[HaPlacementResult] = {
    // This is the HA version of possiblePlacement. The Option result is cast to HaPlacementResult,
    // which relies on the flow returning that subtype for an HA request.
    sync(ar)
      .run(ManagedVolumeValidationFlow.placementFlow(request).startFlow())
      .pipeContent(_.map(_.asInstanceOf[HaPlacementResult]))
  }

  @PUT
  @Path("/{managedVolumeId}")
  @ApiOperation(value = "Modify an existing volume")
  @RequiresStatus(values = Array("ON","DEGRADED"), ignoreSwagger = true)
  @RequiresPermissions(value = Array("managed_volume:*"))
  def modifyManagedVolume(@PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeIdstring: String,
                          @Context we: VsaWorkingEnvironment,
                          @Context statusValidator: CaptainValidator,
                          @Context managedVolumeIdEntity: ManagedVolumeId,
                          @ApiParam(value = "Modify volume request", required = true) request: ManagedVolumeModifyRequest,
                          @ApiParam(access = "internal") @Suspended ar: AsyncResponse) {
    // The path string itself is not read. Both steps use the injected ManagedVolumeId entity
    // instead. The same optional exportPolicyInfo goes to validation and to the update, so the
    // checked value and the applied value match. run takes no argument, so nothing from validation
    // reaches the updater. volName passes through unpimpVolumeName to fit the VolumeName parameter
    // of volumeUpdater. Unlike the create and disk-type calls, this endpoint also accepts DEGRADED
    // status.
    sync(ar)
      .validate(volumeOperations.validateVolumeModify(
        exportPolicyInfo = request.exportPolicyInfo,
        weStatusFuture = statusValidator(),
        vsa = we,
        svmName = managedVolumeIdEntity.svmName,
        volName = managedVolumeIdEntity.volName
      ))
      .run(volumeUpdater(we.zapiCredentials, managedVolumeIdEntity.svmName, unpimpVolumeName(managedVolumeIdEntity.volName))
          .modifyVolume(exportPolicyInfo = request.exportPolicyInfo))
      .noContent()
  }

  @DELETE
  @Path("/{managedVolumeId}")
  @ApiOperation("Deletes an existing volume")
  @RequiresStatus(values = Array("ON","DEGRADED"), ignoreSwagger = true)
  @RequiresPermissions(value = Array("managed_volume:*"))
  def deleteManagedVolume(@PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeIdstring: String,
                          @Context we: VsaWorkingEnvironment,
                          @Context statusValidator: CaptainValidator,
                          @Context managedVolumeIdEntity: ManagedVolumeId,
                          @ApiParam(access = "internal") @Suspended ar: AsyncResponse) {
    // Validation produces the volume to remove, and deleteAction receives it together with the
    // working environment's credentials and name. As with modify, the working environment may be
    // ON or DEGRADED.
    async(ar)
      .validate(managedVolumeValidation.validateDeleteManagedVolume(we, managedVolumeIdEntity, statusValidator()))
      .run(volume => volumeOperations.deleteAction(we.zapiCredentials, we.name, volume))
      .noContent()
  }

  @POST
  @ApiOperation("Clones an existing volume")
  @Path("/{managedVolumeId}/clone")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def cloneManagedVolume(@PathParam("managedVolumeId") @ApiParam(value = "Public Id of managed volume") managedVolumeIdstring: String,
                         @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                         @Context we: VsaWorkingEnvironment,
                         @ApiParam(required = true) request: ManagedVolumeCloneRequest) {
    // Unlike modify and delete, this endpoint validates using the raw path id string rather than
    // the injected ManagedVolumeId entity, and it carries no RequiresStatus gate. The volume
    // returned by validation is the clone source, and the same newVolumeName string is both
    // checked and used as the clone's name.
    sync(ar)
      .validate(cloneValidation.validateCloneManagedVolume(we, managedVolumeIdstring, request.newVolumeName))
      .run(volume => managedVolumesFacade.cloneManagedVolume(volume, we.zapiCredentials, request.newVolumeName))
      .noContent()
  }
}


/**
 * This is the body of the non-HA possible-placement call. It has no snapshot or upgrade fields
 * because placement only evaluates where the volume could go. allowableValues is Swagger
 * documentation and is not checked here.
 */
case class ManagedVolumeCreateRequest(@(ApiModelProperty @field)(value = "Volume name") name: VolumeName,
                                      @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
                                      @(ApiModelProperty @field)(value = "Disk type", allowableValues = "gp2, st1, sc1") diskType: String,
                                      @(ApiModelProperty @field) region: String,
                                      @(ApiModelProperty @field) vpcId: String,
                                      @(ApiModelProperty @field)(value = "Subnet ID") subnetId: String) extends RegularManagedVolumeCreateRequest

/**
 * This is the quote body. It carries only the target disk type, because the resource itself comes
 * from the path and the injected context.
 */
case class ManagedVolumeQuoteRequest(@(ApiModelProperty @field)(value = "Target disk type", allowableValues = "gp2, st1, sc1, standard") diskType: String) extends BaseChangeDiskTypeValidationRequest

/**
 * Bundles a target disk type with the working environment and the volume's name and size. It has
 * no Swagger annotations, so it is not documented as a request body.
 */
case class ExtendedManagedVolumeQuoteRequest(diskType: String,
                                             we: VsaWorkingEnvironment,
                                             name: VolumeName,
                                             size: PositiveCapacity)

/**
 * upgradeCreateRequest defaults to None, but allowVsaUpgrade has no default. Both values go
 * straight into the validation flow's startFlow call.
 */
@ApiModel(value = "Change managed volume underlying disk type")
case class ManagedVolumeChangeDiskTypeRequest(@(ApiModelProperty @field)(value = "Target aggregate name") aggregateName: String,
                                              @(ApiModelProperty @field)(value = "Target disk type", allowableValues = "gp2, st1, sc1, standard") diskType: String,
                                              @(ApiModelProperty @field)(value = "Instance upgrade information") upgradeCreateRequest: Option[UpgradeCreateRequest] = None,
                                              @(ApiModelProperty @field)(value = "Allow vsa upgrade") allowVsaUpgrade: Boolean) extends BaseChangeDiskTypeValidationRequest

/**
 * This is the create body. It extends the placement request with skipSnapshots, which defaults to
 * false, and optional upgrade info, which defaults to None. The upgrade info is read both by the
 * validation flow and by the create call.
 */
case class ExtendedManagedVolumeCreateRequest(@(ApiModelProperty @field)(value = "Volume name") name: VolumeName,
                                              @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
                                              @(ApiModelProperty @field)(value = "Disk type", allowableValues = "gp2, st1, sc1") diskType: String,
                                              @(ApiModelProperty @field) region: String,
                                              @(ApiModelProperty @field) vpcId: String,
                                              @(ApiModelProperty @field)(value = "Subnet ID") subnetId: String,
                                              @(ApiModelProperty @field)(value = "Take snapshot flag") skipSnapshots: Boolean = false,
                                              @(ApiModelProperty @field)(value = "Instance upgrade information") upgradeCreateRequest: Option[UpgradeCreateRequest] = None) extends RegularManagedVolumeCreateRequest

/**
 * This is the HA placement body. Its documented disk types are narrower than the non-HA request's,
 * and it takes only the three subnet ids in BasicManagedHaParameters.
 */
case class ManagedHaVolumeCreateRequest(@(ApiModelProperty @field)(value = "Volume name") name: VolumeName,
                                        @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
                                        @(ApiModelProperty @field)(value = "Disk type", allowableValues = "gp2, st1") diskType: String,
                                        @(ApiModelProperty @field) region: String,
                                        @(ApiModelProperty @field) vpcId: String,
                                        @(ApiModelProperty @field) haParams: BasicManagedHaParameters) extends HaManagedVolumeCreateRequest

/**
 * This is the HA create body. It pairs the HA fields with the extended HA parameters and has the
 * same skipSnapshots and upgrade defaults as the non-HA create request.
 */
case class ExtendedManagedHaVolumeCreateRequest(@(ApiModelProperty @field)(value = "Volume name") name: VolumeName,
                                                @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
                                                @(ApiModelProperty @field)(value = "Disk type", allowableValues = "gp2, st1") diskType: String,
                                                @(ApiModelProperty @field) region: String,
                                                @(ApiModelProperty @field) vpcId: String,
                                                @(ApiModelProperty @field) haParams: ExtendedManagedHaParameters,
                                                @(ApiModelProperty @field)(value = "Take snapshot flag") skipSnapshots: Boolean = false,
                                                @(ApiModelProperty @field)(value = "Instance upgrade information") upgradeCreateRequest: Option[UpgradeCreateRequest] = None) extends HaManagedVolumeCreateRequest

/**
 * Holds one subnet id for each of node 1, node 2 and the mediator, which is enough for placement
 * checks.
 */
case class  BasicManagedHaParameters(@(ApiModelProperty @field) node1SubnetId: String,
                                     @(ApiModelProperty @field) node2SubnetId: String,
                                     @(ApiModelProperty @field) mediatorSubnetId: String) extends ManagedHaParameters

/**
 * Adds the networking needed to actually create an HA volume: three floating addresses typed as
 * IpAddress, the mediator key pair name and the route table ids, on top of the three subnet ids.
 */
case class ExtendedManagedHaParameters(@(ApiModelProperty @field) node1SubnetId: String,
                                       @(ApiModelProperty @field) node2SubnetId: String,
                                       @(ApiModelProperty @field) mediatorSubnetId: String,
                                       @(ApiModelProperty @field) clusterFloatingIP: IpAddress,
                                       @(ApiModelProperty @field) dataFloatingIP: IpAddress,
                                       @(ApiModelProperty @field) dataFloatingIP2: IpAddress,
                                       @(ApiModelProperty @field) mediatorKeyPairName: String,
                                       @(ApiModelProperty @field) routeTableIds: Seq[String]) extends ManagedHaParameters

/**
 * Holds the name of the new clone as a plain String. That string is passed unchanged to both clone
 * validation and the clone call.
 */
case class ManagedVolumeCloneRequest(@(ApiModelProperty @field)(value = "New volume name") newVolumeName: String)

/**
 * None means no export policy change is requested. The option is passed as-is to both
 * validateVolumeModify and modifyVolume.
 */
case class ManagedVolumeModifyRequest(@(ApiModelProperty @field)(value = "Export policy info for NFS") exportPolicyInfo: Option[NamedExportPolicyInfo] = None)

/**
 * Two flags saying whether a volume acts as a source, a target, both or neither.
 */
case class SourceOrTargetReplication(source: Boolean, target: Boolean)

/**
 * This is what listVolumes returns. Its name filter narrows only volumes, so errors and
 * unavailableInstances always describe the full listing.
 */
@ApiModel(value = "Managed Volumes Response")
case class ManagedVolumesResponse(@(ApiModelProperty @field) volumes: Seq[ManagedVolume],
                                  @(ApiModelProperty @field)(value = "DEPRECATED") errors: Seq[String],
                                  @(ApiModelProperty @field) unavailableInstances: Seq[UnavailableInstanceInfo])

/**
 * Describes a working environment whose instances could not report volumes: its name, the instance
 * ids involved and a status string.
 */
case class UnavailableInstanceInfo(name: String, instanceIds: Seq[String], status: String)

/**
 * Fields with defaults (sourceOrTarget as both false, supportMixedAggregate and moving as false)
 * can be left out when a ManagedVolume is built in Scala. The single-value subnetId and subnetCidr
 * are marked deprecated next to the subnetIds and subnetCidrs lists, which can hold several
 * entries. status is a free String, and allowableValues only documents the expected set.
 */
@ApiModel(value = "Managed Volume")
case class ManagedVolume(@(ApiModelProperty @field) id: String,
                         @(ApiModelProperty @field) name: String,
                         @(ApiModelProperty @field) cloudOntapInstanceName: String,
                         @(ApiModelProperty @field) size: Capacity,
                         @(ApiModelProperty @field) usedSize: Capacity,
                         @(ApiModelProperty @field) compressionSavedSpace: Capacity,
                         @(ApiModelProperty @field) deduplicationSpaceSaved: Capacity,
                         @(ApiModelProperty @field) mountPoint: Option[String],
                         @(ApiModelProperty @field) exportPolicyInfo: NamedExportPolicyInfo,
                         @(ApiModelProperty @field) parentVolumeName: String,
                         @(ApiModelProperty @field) cloneNames: Seq[String],
                         @(ApiModelProperty @field)(allowableValues = "ONLINE,OFFLINE,CREATING,ADDING_RESOURCES_AND_CREATING,ALLOCATING_NEW_RESOURCES_AND_CREATING,DELETING,DEGRADED") status: String,
                         @(ApiModelProperty @field) statusReason: Option[String],
                         @(ApiModelProperty @field) region: String,
                         @(ApiModelProperty @field)(value = "DEPRECATED") availabilityZone: String,
                         @(ApiModelProperty @field)(value = "DEPRECATED") subnetId: String,
                         @(ApiModelProperty @field) isEncrypted: Boolean,
                         @(ApiModelProperty @field)(allowableValues = "gp2,standard, st1, sc1") diskType: String,
                         @(ApiModelProperty @field)(value = "DEPRECATED") subnetCidr: String,
                         @(ApiModelProperty @field) sourceOrTarget: SourceOrTargetReplication = SourceOrTargetReplication(source = false, target = false),
                         @(ApiModelProperty @field) subnetIds: Seq[String],
                         @(ApiModelProperty @field) subnetCidrs: Seq[String],
                         @(ApiModelProperty @field) isHa: Boolean,
                         @(ApiModelProperty @field) supportMixedAggregate: Boolean = false,
                         @(ApiModelProperty @field) moving: Boolean = false)
