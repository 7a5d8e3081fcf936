/*
 * Supplies the AWS capacity limits for a working environment: a fixed default disk size, a default
 * size per disk type, the license fetched through ConfigService, and a constant ceiling on disks
 * per instance. Except for the license lookup, the async methods return already-completed Futures.
 * On AWS, the upgrade path looks at no other instance types; it hands the aggregates and ceiling
 * to the inherited maxDisksAllowedToAddToInstance.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.{AggregateInfo, CapacityConstants}
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeType.VolumeType
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AwsCapacityHelper extends ProviderCapacityHelper {
  type ExistingDiskType = VolumeType
  val defaultSize: Capacity = CapacityConstants.defaultEbsDiskSize
  def defaultDiskSize(diskType: String): Capacity = CapacityConstants.defaultDiskSizeByDiskType(diskType)

  def licenseByVsaWe(we: VsaWorkingEnvironment): Future[OntapLicenseType] = ConfigService(we).licenseByVsa()
  /**
   * The ceiling is the same for every environment, so the argument is not read.
   */
  override def maxAllowedDisksPerInstance(we: VsaWorkingEnvironment): Future[Int] =
    Future.successful(CapacityConstants.awsMaxNumberOfAllowedDisks)

  override def numberOfReservedDisksPerInstance: Int = CapacityConstants.numberOfReservedDisksSingleNode
  /**
   * The result equals the non-upgrade count worked out from the aggregates, wrapped in a completed
   * Future.
   */
  override def maxDisksAllowedToAddToInstanceWithUpgrade( we: VsaWorkingEnvironment,
                                                          aggregates: Seq[AggregateInfo],
                                                          maxDisksAllowedPerInstance: Int): Future[Int] = Future.successful {
    maxDisksAllowedToAddToInstance(aggregates, maxDisksAllowedPerInstance)
  }
}
