/*
 * Checks the allocation plan that the automatic capacity strategy computed against an aggregate
 * and disk count the caller approved. It returns normally when the plan fits and throws otherwise.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{ApprovedAggregateCannotBeUsed, ApprovedDisksDoNotSuffice}

class AutomaticApprovalStrategy(val approvedAggregateName: String, val approvedDisks: Int) extends AutomaticCapacityStrategy {
  override protected def handleAllocationInfo(allocationInfo: AllocationInfo, requestedCapacity: Capacity): Unit = {
    approvedAggregateName match {
      // The backquotes compare against allocationInfo.aggregateName instead of binding a new name,
      // so any other aggregate falls to the rejecting case.
      case allocationInfo.`aggregateName` =>
        // Fewer approved disks than needed fails, so 2 approved against 3 needed throws, while
        // equal counts pass.
        if (approvedDisks < allocationInfo.additionalDisksNeeded) {
          logger.error(
            s"Total disks approved $approvedDisks do not suffice for the requested volume. ${allocationInfo.additionalDisksNeeded} are needed")
          throw new ApprovedDisksDoNotSuffice(approvedDisks, allocationInfo.additionalDisksNeeded)
        }
      case _ =>
        logger.error(
          s"Approved aggregate $approvedAggregateName can not be used. ${allocationInfo.aggregateName} aggregate was expected")
        throw new ApprovedAggregateCannotBeUsed(approvedAggregateName, requestedCapacity)
    }

  }
}
