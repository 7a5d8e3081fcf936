/*
 * Helpers for volumes: an ONTAP volume's capacities in one unit, and for an instance's cloud
 * volumes the device they are attached as, the kind of disk that device is, the name tag the
 * volume gets and whether the volume is snapshotted when the instance stops (the boot and root
 * disks are, data disks are not).
 */
package com.soltevo.oncloud.common.utils

import com.soltevo.oncloud.common.storage.CapacityUnits.CapacityUnits
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.simplicator.client.aws
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume
import com.soltevo.oncloud.workingenvironment.execution.vsa.DeviceTypes

object VolumeUtils {

  def convertVolumeCapacities(volume: Volume, unit: CapacityUnits): Volume =
    volume.copy(
      sizeTotal = volume.sizeTotal.convertTo(unit),
      usedSize = volume.usedSize.convertTo(unit),
      compressionSpaceSaved = Option(volume.compressionSpaceSaved).map(_.convertTo(unit)).orNull,
      deduplicationSpaceSaved = Option(volume.deduplicationSpaceSaved).map(_.convertTo(unit)).orNull)

  def volumeDevice(volume: aws.Messages.Volume): String = VsaWorkingEnvironmentOperations.volumeDevice(volume)

  def deviceType(device: String): DeviceTypes.DeviceType = DeviceTypes.read(device)

  def volumeNameTag(volume: aws.Messages.Volume, weName: String): String = VsaWorkingEnvironmentOperations.volumeNameTag(volume, weName)

  def needsSnapshot(device: String): Boolean = deviceType(device) != DeviceTypes.data
}
