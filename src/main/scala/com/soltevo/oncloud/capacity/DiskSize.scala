/*
 * One disk size offered for the disks of a working environment, with the rules that tell whether
 * it may be used. A license whose capacity limit is below the size can never hold even one such
 * disk. EBS volume types have their own size ranges: magnetic (standard) volumes go up to 1 TiB,
 * throughput-optimised and cold HDD (st1, sc1) volumes start at 500 GiB, and general-purpose and
 * provisioned-IOPS SSD (gp2, io1) volumes go up to 16 TiB.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeType

case class DiskSize(size: Capacity) {

  private def capacity: storage.Capacity = size

  def isSupportedForLicenseType(licenseType: OntapLicenseType): Boolean = capacity <= licenseType.capacityLimit

  def isSupportedForVolumeType(volumeType: VolumeType.Value): Boolean = volumeType match {
    case VolumeType.standard => capacity <= 1.terabyte
    case VolumeType.st1 | VolumeType.sc1 => capacity >= 500.gigabytes && capacity <= 16.terabytes
    case _ => capacity <= 16.terabytes
  }
}
