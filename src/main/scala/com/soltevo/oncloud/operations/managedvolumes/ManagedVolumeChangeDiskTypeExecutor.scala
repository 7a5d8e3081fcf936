/*
 * Supplies the managed change-disk-type hooks to the shared validation flow in
 * BaseChangeDiskTypeValidationExecutor. The placement decision is passed on as is. If no existing
 * VSA fits the volume, the request fails instead of trying an upgrade. The volume name and new
 * disk type are written to the audit group.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.facade.AuditGroupFacadeImpl
import com.soltevo.oncloud.rest.volumeView.ManagedVolumeChangeDiskTypeRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

import ManagedVolumeValidationFlow._

/**
  * Performs a change volume disk type in a Managed context
  *
  * @param request                   the request send via api
  * @param we                        working environment that the volume lives on
  * @param managedVolumeIdEntity     Id of the volume
  */
class ManagedVolumeChangeDiskTypeExecutor(
                                      request: ManagedVolumeChangeDiskTypeRequest
                                      , we: VsaWorkingEnvironment
                                      , managedVolumeIdEntity: ManagedVolumeId
                                    ) extends BaseChangeDiskTypeValidationExecutor(request, we, managedVolumeIdEntity) {

  /**
   * Created on first use, so an instance that never records audit parameters never builds the
   * facade.
   */
  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
   * Returns the decision unchanged, with no placement step applied.
   */
  override def handleDecisionResult(decisionResult: Option[ManagedValidationResult]): Future[Option[ManagedValidationResult]] = Future.successful(decisionResult)

  override def upgradeVsaHandler(vsaWithCostResult: Option[ExistingVsaForVolume]
                                 , allowVsaUpgrade: Boolean
                                 , volumeInfo: VolumeInfo): Future[Option[ManagedValidationResult]] = {
    // None means no existing VSA fits the volume, and allowVsaUpgrade is ignored here, so this
    // branch always fails with a BadRequestException naming the volume. Some is returned as given.
    vsaWithCostResult.fold[Future[Option[ManagedValidationResult]]]({
      Future failed new BadRequestException(s"Failed to change disk type for volume: ${volumeInfo.name}")
    })(_ => Future successful vsaWithCostResult)
  }

  override def updateAuditParameters(): Future[String] = {
    auditGroupFacade.addActionParametersToAuditGroup(Map("volumeName" -> managedVolumeIdEntity.volName, "newDiskTypeName" -> diskType))
  }
}
