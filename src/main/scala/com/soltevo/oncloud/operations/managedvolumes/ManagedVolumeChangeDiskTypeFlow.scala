/*
 * Validates a managed-volume disk-type change or quote as one ordered chain: audit parameters are
 * updated, the quote is checked against the working-environment status, an upgrade decision is
 * reached, and the executor turns that decision into the result. The companion object picks the
 * executor from the concrete request type, so the flow class holds no request-specific logic.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.RequestContext.withRequestContext
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow.UpgradeCreateRequest
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.volumeView.{BaseChangeDiskTypeValidationRequest, ManagedVolumeChangeDiskTypeRequest, ManagedVolumeQuoteRequest}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class ManagedVolumeChangeDiskTypeFlow(executor: BaseChangeDiskTypeValidationExecutor) extends BaseClient {

  def startFlow(managedVolumeId: String, weStatusFuture: Future[ValidationResult], upgradeCreateRequestO: Option[UpgradeCreateRequest] = None, allowVsaUpgrade: Boolean) = {
    // Every step runs inside a copy of the current request context with caching switched on.
    withRequestContext(requestContext.copy(cacheEnabled = true))(
      for {
        _ <- executor.updateAuditParameters()
        _ <- executor.validateQuote(weStatusFuture)
        // With no upgrade request, the executor decides. With one, it is only validated, and that
        // same Some is passed on as the decision.
        decisionResult <- upgradeCreateRequestO.fold {
                      executor.vsaDecisionHelper(allowVsaUpgrade, managedVolumeId)
                    }{ upgradeInfo =>
                      for {
                        _ <- executor.validateUpgradeCreateRequest(upgradeInfo)
                      } yield upgradeCreateRequestO
                    }
        // Reached only after every earlier step in the chain has succeeded.
        result <- executor.handleDecisionResult(decisionResult)
        _ = logger.info(s"Flow Result: ${result}")
      } yield result
      )
  }
}

object ManagedVolumeChangeDiskTypeFlow {
  def changeDiskTypeValidationFlow(baseRequest: BaseChangeDiskTypeValidationRequest, we: VsaWorkingEnvironment, managedVolumeIdEntity: ManagedVolumeId) = {
    baseRequest match {
      case request: ManagedVolumeQuoteRequest =>
        new ManagedVolumeChangeDiskTypeFlow(new ManagedVolumeQuoteExecutor(request, we ,managedVolumeIdEntity))
      case request : ManagedVolumeChangeDiskTypeRequest =>
        new ManagedVolumeChangeDiskTypeFlow(new ManagedVolumeChangeDiskTypeExecutor(request, we ,managedVolumeIdEntity))
      // Any other request subtype fails here, before a flow is built.
      case _ => throw new RuntimeException("Unsupported request type")
    }
  }
}
