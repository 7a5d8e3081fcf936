/*
 * Adapts the action-required checks to an Azure working environment: Azure capacity helper, no
 * encryption actions, and license-expiry checks chosen by environment status.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.operations.volumes.strategies.{AzureCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import scala.concurrent.{Future}

class AzureActionRequiredExecutor(val we: VsaWorkingEnvironment) extends ActionRequiredExecutor(we) with AzureClient {

  /**
   * Replaces the base executor's capacity helper with the Azure implementation.
   */
  override val capacityHelper: ProviderCapacityHelper = new AzureCapacityHelper

  /**
   * Always completes at once with no action, whatever aggregates are passed, including none.
   */
  override def encryptionActions(aggregates: Seq[AggregateResponse]) = Future.successful(Option.empty[ActionRequired])

  override def licenseExpiryAction(isByol: Boolean, weStatus: WorkingEnvironmentStatus, userName: String): Future[Seq[ActionRequired]] = {
    // Only an ON environment uses licenseExpiryAction84; every other status goes to
    // licenseExpiryAction, and both get the caller name from requestContext.
    if (weStatus == WorkingEnvironmentStatus.ON) {
      licenseExpiry.licenseExpiryAction84(isByol, we, weStatus, requestContext.callerInfo.name)
    } else {
      licenseExpiry.licenseExpiryAction(isByol, we, weStatus, requestContext.callerInfo.name)
    }
  }
}
