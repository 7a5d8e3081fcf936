/*
 * Supplies the approved aggregate name to ManualCapacityStrategy through the overridden
 * constructor field, and its execution step returns a future that is already complete instead of
 * creating a volume.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

/**
  * Defer the actual volume creation to some of the existing aggregate.
  */
class ManualPreApprovalStrategy(override val approvedAggregateName: String)
  extends ManualCapacityStrategy {

  // Nothing is created here; the execution completes at once with an empty result.
  override protected def handleExecution(we: VsaWorkingEnvironment,
                          allocationInfo: AllocationInfo,
                          storageRequest: StorageRequest): Future[String] = {
    // Future.successful needs no execution context, so no thread is scheduled.
    Future.successful("")
  }
}
