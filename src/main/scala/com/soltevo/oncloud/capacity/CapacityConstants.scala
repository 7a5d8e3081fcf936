/*
 * Fixed capacity figures of the cloud providers and of ONTAP: the disk sizes offered for EBS
 * disks and the default disk sizes, how many disks an aggregate may hold, how many disks an AWS
 * instance may have attached, and how many of those the system keeps for itself (boot and root
 * disks; an HA node also holds the mirror of its partner's root disk).
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.common.storage
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeType

object CapacityConstants {

  val maxDisksPerAggregate = 6

  val awsMaxNumberOfAllowedDisks = 34

  val numberOfReservedDisksSingleNode = 2

  val numberOfReservedDisksHa = 3

  val defaultEbsDiskSize: storage.Capacity = 1.terabyte

  val defaultAzureDiskSize: storage.Capacity = 1.terabyte

  val supportedEbsDiskSizes: Seq[DiskSize] =
    Seq(100.gigabytes, 500.gigabytes, 1.terabyte, 2.terabytes, 4.terabytes, 8.terabytes, 16.terabytes)
      .map(size => DiskSize(Capacity.simplicatorCapacity2ModelCapacity(size)))

  /**
   * The default disk size when the disk type supports it, otherwise the smallest offered size the
   * type supports. An unknown disk type gets the default size.
   */
  def defaultDiskSizeByDiskType(diskType: String): storage.Capacity =
    VolumeType.values.find(_.toString == diskType).fold(defaultEbsDiskSize) { volumeType =>
      val supported = supportedEbsDiskSizes.filter(_.isSupportedForVolumeType(volumeType))
      supported.find(disk => (disk.size: storage.Capacity) == defaultEbsDiskSize)
        .orElse(supported.headOption)
        .fold(defaultEbsDiskSize)(disk => disk.size)
    }

  /**
   * The disk sizes a new aggregate may be built from: the default size first, then the sizes the
   * working environment supports for the disk type that are larger than the default, smallest
   * first. For example, supported 500 GB, 1 TB and 4 TB with a 1 TB default give 1 TB, 4 TB.
   */
  def supportedSizesForProviderVolumeType(supportedSizes: Seq[Capacity], defaultSize: storage.Capacity): Seq[Capacity] = {
    val larger = supportedSizes.map(size => size: storage.Capacity).filter(_ > defaultSize).distinct.sortBy(_.toBytes)
    (defaultSize +: larger).map(Capacity.simplicatorCapacity2ModelCapacity)
  }
}
