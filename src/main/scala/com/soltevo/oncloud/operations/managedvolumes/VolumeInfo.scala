/*
 * Names the volume, disk type and size to quote, and whether to check the name is unique.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.rest.common.model.Capacity

case class VolumeInfo(name: String, diskType: String, size: Capacity, verifyNameUniqueness: Boolean)
