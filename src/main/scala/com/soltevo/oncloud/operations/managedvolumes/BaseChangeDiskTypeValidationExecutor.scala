/*
 * Validates a disk type change for one managed volume in a VSA working environment.
 * vsaDecisionHelper loads the volume by id and requests a quote at the volume's current size with
 * the new disk type. It resolves any existing VSA through handleExistingVsa, then passes that
 * result and a VolumeInfo to the subclass's upgradeVsaHandler. validateQuote separately runs the
 * disk type change check and turns its known refusals into bad-request errors. Subclasses supply
 * the upgrade handler, the decision handling and the audit update.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.rest.common.model.Capacity._

import com.soltevo.oncloud.capacity.{OperationNotAvailableException, VolumeMoveInProgressException, VolumeTypeNotSupportedException}
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.common.model.PositiveCapacity
import com.soltevo.oncloud.rest.validation.PatternValidators.unpimpVolumeName
import com.soltevo.oncloud.rest.volumeView._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

abstract class BaseChangeDiskTypeValidationExecutor(request: BaseChangeDiskTypeValidationRequest,
                                                    we: VsaWorkingEnvironment,
                                                    managedVolumeIdEntity: ManagedVolumeId) extends BaseClient {

  /**
   * Lazy, so each operations object is built only on first use and then shared by every method
   * here.
   */
  lazy val managedVolumeOperations = new ManagedVolumeOperations
  lazy val managedVolumesFacade = new ManagedVolumesFacade
  lazy val vsaVolumeOperations: VsaVolumeOperations = new VsaVolumeOperations
  lazy val diskType = request.diskType

  def volumeById(managedVolumeId: String): Future[ManagedVolume] =
    managedVolumesFacade.volumeById(managedVolumeId, we)

  /**
   * Volume name checking is off because the volume already exists; when the quote returns no VSA,
   * the result is None and handleExistingVsa is never called.
   */
  def vsaForVolume(volSize: PositiveCapacity) = {
    for {
      (vsaWithCostO, quoteResponse) <- managedVolumeOperations.checkQuote(we, volumeName = unpimpVolumeName(managedVolumeIdEntity.volName), volumeSize = volSize, diskType = diskType, verifyVolName = false)
      handledVsaO <- vsaWithCostO.fold(Future.successful[Option[ExistingVsaForVolume]](None))(managedVolumeOperations.handleExistingVsa)
    } yield handledVsaO
  }

  def upgradeVsaHandler(vsaWithCostResult: Option[ExistingVsaForVolume], allowVsaUpgrade: Boolean,volumeInfo:VolumeInfo): Future[Option[ManagedValidationResult]]
  def vsaDecisionHelper(allowVsaUpgrade: Boolean, managedVolumeId: String): Future[Option[ManagedValidationResult]]= {
    for {
      managedVolume <- volumeById(managedVolumeId)
      vsaForVol <- vsaForVolume(PositiveCapacity(managedVolume.size))
      // The size is the volume's current size unchanged, so the quote and the VolumeInfo describe
      // the same capacity.
      volInfo = VolumeInfo(managedVolumeIdEntity.volName, request.diskType, managedVolume.size, false)
      managedValidationResult <- upgradeVsaHandler(vsaForVol, allowVsaUpgrade, volInfo)
    } yield managedValidationResult
  }

  /**
   * The check asks for a target aggregate with zero disks added. Only the three listed exceptions
   * are rewritten; any other failure passes through as is, and on success the node value is
   * dropped for the Success constant.
   */
  def validateQuote(weStatusFuture:Future[ValidationResult]): Future[String] = {
    vsaVolumeOperations.changeDiskTypeValidation(we, managedVolumeIdEntity.svmName, managedVolumeIdEntity.volName, diskType, None, weStatusFuture, createTargetAggregate = true, numOfDisksToAdd = 0)
      .recover({
        case _:VolumeTypeNotSupportedException =>
          throw new BadRequestException(s"Provider volume type $diskType is not supported by this aws resource")
        case _:OperationNotAvailableException =>
          throw new BadRequestException("Change disk type operation is not supported by this aws resource")
        case e:VolumeMoveInProgressException =>
          val volume = e.volName
          throw new BadRequestException(s"Failed to change disk type because volume $volume is currently modified")
      }).map(node => Success)
  }

  /**
   * Delegates to the operations object, adding this executor's working environment.
   */
  def validateUpgradeCreateRequest(upgradeCreateRequest: UpgradeCreateRequest): Future[String] = {
    managedVolumeOperations.validateUpgradeCreateRequest(upgradeCreateRequest,we)
  }

  def handleDecisionResult(decisionResult: Option[ManagedValidationResult]): Future[Option[ManagedValidationResult]]

  def updateAuditParameters():Future[String]
}
