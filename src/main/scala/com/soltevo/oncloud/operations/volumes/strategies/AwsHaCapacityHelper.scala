/*
 * Reuses the AWS helper but reserves the HA count of disks per instance.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.CapacityConstants

class AwsHaCapacityHelper extends AwsCapacityHelper {
  override def numberOfReservedDisksPerInstance: Int = CapacityConstants.numberOfReservedDisksHa
}
