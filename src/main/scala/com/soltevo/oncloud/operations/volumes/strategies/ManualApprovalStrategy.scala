/*
 * Rejects a manual allocation when the approved disk count is smaller than the additional disks
 * the allocation info needs; otherwise it returns without effect.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.ApprovedDisksDoNotSuffice

class ManualApprovalStrategy(override val approvedAggregateName: String, val approvedDisks: Int) extends ManualCapacityStrategy{
  override protected def handleAllocationInfo(allocationInfo: AllocationInfo, requestedCapacity: Capacity) = {
    // Equal counts pass, so 4 approved against 4 needed succeeds, while 3 against 4 logs and
    // throws.
    if(approvedDisks < allocationInfo.additionalDisksNeeded){
      logger.error(s"Total disks approved $approvedDisks do not suffice for the requested volume. ${allocationInfo.additionalDisksNeeded} are needed")
      throw new ApprovedDisksDoNotSuffice(approvedDisks, allocationInfo.additionalDisksNeeded)
    }
  }
}
