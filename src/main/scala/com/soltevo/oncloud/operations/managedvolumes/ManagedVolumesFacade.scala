/*
 * Serves managed volumes and instances for the AWS working environments by combining status
 * checks, volume retrieval, creation and configuration writes. Most reads start from
 * managedWorkingEnvironments, compute each environment's status concurrently and wrap it in
 * VsaWithStatus, then query volumes only where the status is in onStatuses. Creation, cloning and
 * disk-type changes are passed to the creator and operations helpers. The password and AWS tags
 * are stored through configDao. The companion object maps ONTAP volume responses and environment
 * status onto ManagedVolume records.
 */
package com.soltevo.oncloud.operations.managedvolumes

import javax.ws.rs.BadRequestException

import com.fasterxml.jackson.core.`type`.TypeReference
import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.storage.CapacityUnits._
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.facade.{TenantFacadeImpl, UserFacadeImpl}
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeUtilities.constructId
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade._
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.NamedExportPolicyInfo
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.rest.common.model.PositiveCapacity.positiveCapacityToCapacity
import com.soltevo.oncloud.rest.common.model.{Capacity, LifResponse}
import com.soltevo.oncloud.rest.user.model.UpdateUserRequest
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.volume.model.{VolumeCloneRequest, VolumeResponse}
import com.soltevo.oncloud.rest.volumeView._
import com.soltevo.oncloud.rest.vsa.AwsTag
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.Subnet
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Volume, ZapiCredentials}
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future

class ManagedVolumesFacade
    extends VsaVolumeOperations
    with VsaWorkingEnvironmentGeneral
    with ManagedVolumeUtilities {

  // Both parents define configDao; the audit facade is the one ManagedVolumeUtilities asks for.
  override lazy val configDao: com.soltevo.oncloud.common.configuration.ConfigDao = new com.soltevo.oncloud.common.configuration.ConfigDao(actorSystem)
  lazy val auditGroupFacade: com.soltevo.oncloud.facade.AuditGroupFacade = new com.soltevo.oncloud.facade.AuditGroupFacadeImpl

  // Imported here, not at the top of the file: the object below is typed in the file's import
  // context, so a file-level import of its own members makes a cycle.
  import ManagedVolumeStatus._

  /**
   * Each helper is built on first use and then reused by every later call on this facade instance.
   */
  lazy val managedVolumeRetriever: ManagedVolumeRetriever = new ManagedVolumeRetriever()
  lazy val managedInstanceRetriever: ManagedInstanceRetriever = new ManagedInstanceRetriever()
  lazy val managedVolumeCreator: ManagedVolumeCreator = new ManagedVolumeCreator()
  lazy val managedVolumeOperations: ManagedVolumeOperations = new ManagedVolumeOperations()
  lazy val tenantFacade: TenantFacadeImpl = new TenantFacadeImpl
  lazy val userFacade: UserFacadeImpl = new UserFacadeImpl
  lazy val userDao = makeUserDao()

  /**
   * Keeps both the resolved status and the future that produced it, so the retriever receives the
   * finished statusF instead of a fresh calculateStatus call.
   */
  protected def calcStatus(vsa: VsaWorkingEnvironment): Future[VsaWithStatus] = {
    val statusF = calculateStatus(vsa)
    statusF.map(status => VsaWithStatus(vsa, status, statusF))
  }

  /**
   * Reads every working environment from the DAO on each call and keeps only the AWS ones, so
   * results follow the current DAO contents.
   */
  def managedWorkingEnvironments: Seq[VsaWorkingEnvironment] = makeVsaWorkingEnvironmentDao().getAll.filter(_.isAws)

  /**
   * Statuses are calculated in parallel; if any single status future fails, the whole sequence
   * fails.
   */
  protected def vsasWithStatusF(): Future[Seq[VsaWithStatus]] =
    Future.traverse(managedWorkingEnvironments)(calcStatus)

  /**
   * Splits environments by status, collects volumes and per-environment errors from the running
   * ones, turns the rest into errors and unavailable infos, then appends in-progress volumes from
   * the task registry.
   */
  def listVolumes(): Future[ManagedVolumesResponse] = {
    for {
      vsasWithStatus <- vsasWithStatusF()

      (vsasOn, vsasNotOn) <- Future.successful(vsasWithStatus.partition(
        vsaWithStatus => onStatuses.contains(vsaWithStatus.status.status)
      ))
      // Only on or degraded environments are queried, and each yields a pair of its volumes and
      // its errors.
      volumesAndErrors <- Future.traverse(vsasOn)(
        vsaWithStatus => managedVolumeRetriever.vsaManagedVolumes(vsaWithStatus.vsa, vsaWithStatus.statusF)
      )
      (volumes, errors) = volumesAndErrors.unzip
      flatVolumes = volumes.flatten
      flatErrors = errors.flatten
      (vsaErrors, unavailableInfos) <- managedVolumeRetriever.vsaErrorsAndInfos(vsasNotOn)
      // Status refresh runs on retrieved volumes only, so the in-progress entries added next skip
      // updateStatuses.
      updatedVolumes <- managedVolumeRetriever.updateStatuses(volumes.flatten)
      // Add the managed volumes that the task registry still holds as in progress
      inProgressManagedVols <- taskRegistry.getData(classOf[ManagedVolume]).map(_.values.toSeq)
    } yield ManagedVolumesResponse(updatedVolumes ++ inProgressManagedVols, vsaErrors ++ flatErrors, unavailableInfos)
  }

  /**
   * Unlike listVolumes, every AWS environment is asked for required actions whatever its status,
   * and the per-environment lists are flattened into one.
   */
  def actionsRequired: Future[Seq[ActionRequiredResponse]] = {
    for {
      vsasWithStatus <- vsasWithStatusF()

      actionsRequired <- Future.traverse(vsasWithStatus)(
        vsaWithStatus => managedInstanceRetriever.vsaActionsRequired(vsaWithStatus)
      )
    } yield actionsRequired.flatten
  }

  /**
   * The same not-found exception is used when the volume is absent and when the environment is not
   * on or degraded; for example, an OFF environment always gives a failed future with this
   * exception.
   */
  def volumeById(managedVolumeId: String, we: VsaWorkingEnvironment): Future[ManagedVolume] = {
    val exception = new ResourceNotFoundException(s"Volume with id $managedVolumeId doesn't exist")

    calcStatus(we).flatMap { vsaWithStatus =>
      if (onStatuses contains vsaWithStatus.status.status)
        managedVolumeRetriever
          .vsaManagedVolumes(vsaWithStatus.vsa, vsaWithStatus.statusF)
          .map {
            // Throwing inside map turns a missing id into a failed future rather than an exception
            // escaping to the caller.
            case (volumes, _) => volumes.find(_.id == managedVolumeId) getOrElse {throw exception}
          }
      else
        Future.failed(exception)
    }
  }

  def createManagedVolume(request: BaseManagedVolumeCreateRequest,
                          managedValidationResultOpt: Option[ManagedValidationResult],
                          upgradeRequestOpt: Option[UpgradeCreateRequest]): Future[String] = {
    // An upgrade request, when given, is used instead of the validation result
    val validationResultOpt = upgradeRequestOpt.fold(managedValidationResultOpt)(_ => upgradeRequestOpt)
    managedVolumeCreator.createManagedVolume(request, validationResultOpt)
  }

  def cloneManagedVolume(parentVolume: Volume,
                         zapiCredentials: ZapiCredentials,
                         newVolumeName: String): Future[String] = {
    // The clone request carries only the new name, with its second field left as None.
    cloneAction(zapiCredentials, parentVolume, VolumeCloneRequest(newVolumeName, None))
  }

  /**
   * The tenant returned by addTenantToAudit supplies the public id under which the NSS credentials
   * are set and registered.
   */
  def registerManagedVolumes(nssUserName: String, nssPassword: String): Future[Tenant] = {
    val tenant = addTenantToAudit()
    tenantFacade.setNssKeysAndRegister(tenant.publicId, nssUserName, nssPassword)
  }

  def setOntapCloudPassword(ontapCloudPassword: String): Future[String] = {
    // Only the encrypted form of the password is written to the config store.
    val encryptedPassword = EncryptedStringType.encrypt(ontapCloudPassword)
    configDao.setValue(ConfigPaths.STORAGE_PASSWORD, encryptedPassword)
  }

  def setAwsTags(tags: Seq[AwsTag]): Future[String] = {
    // Tags are stored as one JSON string under AWS_TAG; awsTags reads the same key back with the
    // same resolver type.
    val json = new com.soltevo.oncloud.rest.JacksonContextResolver
    configDao.setValue(ConfigPaths.AWS_TAG, json.toJson(tags))
  }

  def awsTags(): Future[Seq[AwsTag]] = {
    configDao.getString(ConfigPaths.AWS_TAG).map { json =>
      val  jr = new com.soltevo.oncloud.rest.JacksonContextResolver
      // The anonymous TypeReference subclass keeps the Seq[AwsTag] element type, so Jackson builds
      // AwsTag values instead of generic maps.
      jr.mapper.readValue[Seq[AwsTag]](json, new TypeReference[Seq[AwsTag]] {})
    }
  }

  def nssUserName: String = {
    tenant().getNssUsername()
  }

  def updateUser(updateUserRequest: UpdateUserRequest): User = {
    userFacade.updateEmailAndUserName(userDao.currentUser, updateUserRequest)
  }

  def managedInstances(we: VsaWorkingEnvironment): Future[Seq[ManagedInstanceResponse]] = {
    calcStatus(we).flatMap { vsaWithStatus =>
      // Instances that were not found or failed to create get a partial response
      if ((vsaWithStatus.status.status != WorkingEnvironmentStatus.NOT_FOUND)
        && (vsaWithStatus.status.status != WorkingEnvironmentStatus.FAILED_TO_CREATE))
        managedInstanceRetriever.instanceResponses(vsaWithStatus)
      else
        managedInstanceRetriever.partialInstanceResponse(vsaWithStatus)
    }
  }

  /**
   * Only ON or OFF environments get target types; any other status gives an empty sequence rather
   * than a failure.
   */
  def managedTargetInstanceTypes(we: VsaWorkingEnvironment): Future[Seq[InstanceTypeResponse]] = {
    val validStatusesForChangeInstanceType = Seq(
      WorkingEnvironmentStatus.ON,
      WorkingEnvironmentStatus.OFF
    )

    calculateStatus(we).flatMap { status =>
      if (validStatusesForChangeInstanceType.contains(status.status))
        managedInstanceRetriever.targetInstanceTypes(we)
      else Future.successful(Seq())
    }
  }

  def managedVolumeWithCreatingStatusHandler(validationResult: Option[ManagedValidationResult],
                                             request: BaseManagedVolumeCreateRequest): ManagedVolume = {
    // A missing validation result throws BadRequestException directly to the caller instead of
    // returning a failed value.
    managedVolumeWithCreatingStatus(validationResult.getOrElse(throw new BadRequestException("Can't create volume")), request)
  }

  /**
   * Builds a placeholder volume for one that is still being created, with zero used and saved
   * sizes and "N/A" for the mount point and subnet CIDR.
   */
  def managedVolumeWithCreatingStatus(validationResult: ManagedValidationResult,
                                   request: BaseManagedVolumeCreateRequest
                                  ): ManagedVolume = {
    // An existing instance without addDisks gives CREATING, one with addDisks gives
    // ADDING_RESOURCES_AND_CREATING, and any other result means new resources must be allocated.
    val status = validationResult match {
      case presentVsaValidationResult: ExistingVsaForVolume if !presentVsaValidationResult.addDisks =>
        CREATING.toString
      case presentVsaValidationResult: ExistingVsaForVolume if presentVsaValidationResult.addDisks =>
        ADDING_RESOURCES_AND_CREATING.toString
      case _ =>
        ALLOCATING_NEW_RESOURCES_AND_CREATING.toString
    }

    // Only these two request types are matched, and any other type raises a MatchError. For HA,
    // distinct collapses two nodes on one subnet into a single entry, so node subnets "a" and "a"
    // give Seq("a") and subnetId "a".
    val subnets = request match {
      case r: ExtendedManagedVolumeCreateRequest => Seq(r.subnetId)
      case r: ExtendedManagedHaVolumeCreateRequest => Seq(r.haParams.node1SubnetId, r.haParams.node2SubnetId).distinct
    }

    val vsa = findVsaById(validationResult.vsaAndVolume.vsaId)
    // The id is built from the instance id, SVM name and requested volume name, and the export
    // policy allows only the validated CIDR.
    ManagedVolume(
      id = constructId(validationResult.vsaAndVolume.vsaId,
        validationResult.vsaAndVolume.svmName,
        request.name),
      name = request.name,
      cloudOntapInstanceName = vsa.name,
      size = request.size,
      usedSize = Capacity(0, GB),
      compressionSavedSpace = Capacity(0, GB),
      deduplicationSpaceSaved = Capacity(0, GB),
      mountPoint = Some("N/A"),
      exportPolicyInfo = NamedExportPolicyInfo(None, "custom", Seq(validationResult.vsaAndVolume.cidr)),
      parentVolumeName = "",
      cloneNames = Seq(),
      status = status,
      statusReason = None,
      region = request.region,
      availabilityZone = null,
      subnetId = subnets.mkString(", "),
      isEncrypted = true,
      diskType = request.diskType,
      subnetCidr = "N/A",
      subnetIds = subnets,
      subnetCidrs = Seq("N/A"),
      isHa = vsa.isAwsHa
    )
  }

  /**
   * Casts the result to the HA or single-node placement type according to the environment; a
   * result of the other type throws ClassCastException.
   */
  def toPlacementResult(validationResultO: Option[ManagedValidationResult], we: VsaWorkingEnvironment): Option[ManagedValidationResult] = {
    if (we.isAwsHa)
      validationResultO.map(_.asInstanceOf[HaPlacementResult])
    else
      validationResultO.map(_.asInstanceOf[PlacementResult])
  }

  def changeDiskType(we: VsaWorkingEnvironment,
                     request: ManagedVolumeChangeDiskTypeRequest,
                     managedVolumeIdEntity: ManagedVolumeId,
                     validationResult: Option[ManagedValidationResult]
                    ): Future[String] = {

    // An upgrade request in the request, when given, is used instead of the validation result
    val validationResultOpt = request.upgradeCreateRequest.fold(validationResult)(_ => request.upgradeCreateRequest)
    managedVolumeOperations.changeDiskType(we, request, validationResultOpt, managedVolumeIdEntity)
  }
}

object ManagedVolumesFacade {

  import ManagedVolumeStatus._

  /**
   * Environments in these statuses are treated as running, so their volumes are listed and looked
   * up.
   */
  val onStatuses = Seq(
    WorkingEnvironmentStatus.ON,
    WorkingEnvironmentStatus.DEGRADED
  )

  def buildManagedVolume(vsa: VsaWorkingEnvironment,
                         v: VolumeResponse,
                         subnets: Seq[Subnet],
                         isEncrypted: Boolean,
                         diskType: String,
                         replicationTargetOrSource: SourceOrTargetReplication,
                         vsaStatus: WorkingEnvironmentStatusExtended,
                         supportedMixedAggr: Boolean,
                         moving: Boolean
                        ): ManagedVolume = {
    // Case order matters: DEGRADED wins whatever the volume state and carries the extended failure
    // reason, and the moving guard must come before plain ONLINE. For example, ON with "online"
    // and moving gives UPDATING, and ON with "restricted" gives OFFLINE with reason "ONTAP volume
    // state is restricted".
    val (status, statusReason) = (vsaStatus.status, v.state) match {
      case (WorkingEnvironmentStatus.DEGRADED, _) =>
        (DEGRADED.toString, vsaStatus.extendedFailureReason)
      case (WorkingEnvironmentStatus.ON, "online") if moving =>
        (UPDATING.toString, None)
      case (WorkingEnvironmentStatus.ON, "online") =>
        (ONLINE.toString, None)
      case _ =>
        (OFFLINE.toString, Some(s"ONTAP volume state is ${v.state}"))
    }
    // Subnet ids and CIDRs appear both as comma-joined strings and as lists in the same order.
    ManagedVolume(
      id = constructId(vsa.publicId, v.svmName, v.name),
      name = v.name,
      cloudOntapInstanceName = vsa.name,
      size = v.size,
      usedSize = v.usedSize,
      compressionSavedSpace = v.compressionSpaceSaved,
      deduplicationSpaceSaved = v.deduplicationSpaceSaved,
      mountPoint = v.mountPoint,
      exportPolicyInfo = v.exportPolicyInfo,
      parentVolumeName = v.parentVolumeName,
      cloneNames = v.cloneNames,
      status = status,
      statusReason = statusReason,
      region = vsa.region,
      availabilityZone = "",
      subnetId = subnets.map(_.subnetId).mkString(", "),
      isEncrypted = isEncrypted,
      diskType = diskType,
      subnetCidr = subnets.map(_.cidrBlock).mkString(", "),
      sourceOrTarget = replicationTargetOrSource,
      subnetIds = subnets.map(_.subnetId),
      subnetCidrs = subnets.map(_.cidrBlock),
      supportMixedAggregate = supportedMixedAggr,
      moving = moving,
      isHa = vsa.isAwsHa
    )
  }

  /**
   * A LIF counts only when its type is exactly "Data" and its protocols include "nfs"; both
   * conditions must hold.
   */
  def isDataLif(lif: LifResponse): Boolean =
    lif.lifType == "Data" && lif.dataProtocols.contains("nfs")

  /**
   * The instance id, SVM name and CIDR taken from here build a new volume's id and export policy.
   */
  case class VsaAndVolumeParams(vsaId: String,
                                svmName: String,
                                aggregateName: String,
                                cidr: String)

  /**
   * Pairs the environment with its resolved status and the future it came from.
   */
  case class VsaWithStatus(vsa: VsaWorkingEnvironment,
                           status: WorkingEnvironmentStatusExtended,
                           statusF: Future[WorkingEnvironmentStatusExtended])
}

/**
 * The toString of these values is what ManagedVolume stores as its status text.
 */
object ManagedVolumeStatus extends Enumeration {
  type ManagedVolumeStatus = Value
  val ONLINE, OFFLINE,
    CREATING, ADDING_RESOURCES_AND_CREATING, ALLOCATING_NEW_RESOURCES_AND_CREATING,
    DELETING,
    DEGRADED,
    UPDATING = Value
}
