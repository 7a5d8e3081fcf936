/*
 * Computes a quote for a disk type change through the same base validation flow, with placement
 * and upgrade handling added. AWS HA environments use HA placement and the others use regular
 * placement. When no existing VSA fits the volume, an upgrade check runs if it is allowed. Nothing
 * is added to the audit group.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.rest.volumeView.ManagedVolumeQuoteRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

import ManagedVolumeValidationFlow._

class ManagedVolumeQuoteExecutor(

                                                          request: ManagedVolumeQuoteRequest
                                                          , we: VsaWorkingEnvironment
                                                          , managedVolumeIdEntity: ManagedVolumeId
                                                        ) extends BaseChangeDiskTypeValidationExecutor(request, we, managedVolumeIdEntity) {

  override def handleDecisionResult(decisionResult: Option[ManagedValidationResult]): Future[Option[ManagedValidationResult]] = {
    // haPlacement already returns a Future, while regularPlacementResult is wrapped in a completed
    // one.
    if (we.isAwsHa) managedVolumeOperations.haPlacement(decisionResult) else Future successful managedVolumeOperations.regularPlacementResult(decisionResult)
  }

  override def upgradeVsaHandler(vsaWithCostResult: Option[ExistingVsaForVolume]
                                 , allowVsaUpgrade: Boolean
                                 , volumeInfo: VolumeInfo): Future[Option[ManagedValidationResult]] = {
    vsaWithCostResult.fold[Future[Option[ManagedValidationResult]]]({
      // With no fitting VSA, only an allowed upgrade is checked, against this single environment;
      // otherwise the quote fails.
      if (allowVsaUpgrade) {
        managedVolumeOperations.checkIfCanUpgradeVsa(Seq(we), volumeInfo)
      } else
        Future failed new BadRequestException(s"Changing disk type requires upgrading underlying instance")
    })(_ => Future successful vsaWithCostResult)
  }

  override def updateAuditParameters(): Future[String] = FSuccess()
}
