/*
 * An automatic capacity strategy whose execution step does no work and finishes at once.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AutomaticPreApprovalStrategy extends AutomaticCapacityStrategy {
  override protected def handleExecution(we: VsaWorkingEnvironment, allocationInfo: AllocationInfo, storageRequest: StorageRequest): Future[String] =
    // An already completed future holding an empty string.
    Future.successful("")
}
