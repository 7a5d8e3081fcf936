/*
 * Works out how many more disks a VSA working environment's instance can take. Implementations
 * supply the provider-specific values (sizes, licenses, disk limits, reserved disks), and this
 * trait holds the shared arithmetic. The companion object picks the implementation from the
 * working environment: AWS single node, AWS HA, or otherwise Azure. Aggregate responses are
 * converted to aggregate info, using the environment's HA flag, before disks are counted.
 * Aggregates are logged through the logger inherited from BaseClient.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.common.manifest.Manifests._
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

/**
  * Abstracts the capacity work done on VSA working environments, whose
  * implementation differs for each cloud provider.
  */

trait ProviderCapacityHelper extends BaseClient {

  /**
    * The provider's type of an existing disk (EBS volume type, Azure storage account type).
    */
  type ExistingDiskType

  /**
    * Returns the default volume size for the underlying cloud provider.
    */
  def defaultSize: Capacity

  /**
    * Given a disk type, returns its raw capacity.
    */
  def defaultDiskSize(diskType: String): Capacity

  /**
    * Given a working environment, returns the license applicable to it.
    */
  def licenseByVsaWe(we: VsaWorkingEnvironment): Future[OntapLicenseType]

  def asAggregateInfo(aggregates: Seq[AggregateResponse], we: VsaWorkingEnvironment): Seq[AggregateInfo] =
    aggregates map (aggregate => AggregateInfo.fromVsaAggregateResponse(aggregate, we.isAwsHa))

  /**
    * Given a working environment, get the max allowed disks per instance.
    */
  def maxAllowedDisksPerInstance(we: VsaWorkingEnvironment): Future[Int]

  /**
    * Returns the number of disks per instance reserved for internal use.
    */
  def numberOfReservedDisksPerInstance: Int

  /**
    * Returns the number of disks which can still be added to the instance,
    * after the disks of the current aggregates and the reserved disks.
    *
    * @param aggregates the current aggregates comprising the instance.
    */
  def maxDisksAllowedToAddToInstance(aggregates: Seq[AggregateInfo], maxDisksAllowedPerInstance: Int): Int = {
    // Subtracts the disks used by all aggregates and the reserved disks from the per-instance
    // maximum. For example, a maximum of 34, aggregates of 6 and 4 disks and 2 reserved disks give
    // 22. The result is not clamped, so it goes negative when usage exceeds the limit. With no
    // aggregates it is the maximum minus the reserved disks.
    maxDisksAllowedPerInstance -
      aggregates.foldLeft(0)((disks, aggr) => disks + aggr.numberOfDisks) -
      numberOfReservedDisksPerInstance
  }

  /**
    * Returns the number of disks which can still be added to the instance,
    * after the disks of the current aggregates and the reserved disks.
    *
    * @param aggregates the current aggregates comprising the instance.
    */
  def maxDisksAllowedToAddToInstance(aggregates: Seq[AggregateResponse], we: VsaWorkingEnvironment, maxDisksAllowedPerInstance: Int): Int = {
    // Converts the responses first, so the count uses the same aggregate info, with the
    // environment's HA flag, as the other overload.
    maxDisksAllowedToAddToInstance(asAggregateInfo(aggregates, we), maxDisksAllowedPerInstance)
  }

  /**
    * The same as maxDisksAllowedToAddToInstance but takes into account the
    * possibility of an instance upgrade.
    */
  def maxDisksAllowedToAddToInstanceWithUpgrade(we: VsaWorkingEnvironment, aggregates: Seq[AggregateInfo], maxDisksAllowedPerInstance: Int): Future[Int]

  def logAggregates(aggregates: Seq[AggregateInfo], we: VsaWorkingEnvironment) {
    // Uses the singular wording only for exactly one aggregate; zero aggregates give "0
    // aggregates" and an empty name list.
    val numOfAggregatesText = if (aggregates.size == 1) "1 aggregate" else aggregates.size + " aggregates"
    logger.info(s"Working environment '${we.name}' has $numOfAggregatesText ==> ${aggregates.map(_.name).mkString(", ")}")
    for (agg <- aggregates) {
      logger.info(s"${agg.name} ==> " +
        s"Total capacity: ${agg.totalSize.prettifyUpToGB}, Available capacity: ${agg.freeSize.prettifyUpToGB}, " +
        s"Number of disks: ${
          agg.numberOfDisks
        }, Disk size: ${
          agg.diskSize
        }, " +
        s"Disk type: ${
          agg.providerVolumeType.getOrElse("")
        }, Over provisioning amount: ${
          agg.overProvisioningAmount.prettifyUpToGB
        }")
    }
  }
}

object ProviderCapacityHelper {
  /**
   * AWS single node is checked before AWS HA. Any environment that matches neither falls back to
   * the Azure helper, with no check that it is Azure.
   */
  def apply(we: VsaWorkingEnvironment): ProviderCapacityHelper = {
    if (we.isAwsSingle) {
      return new AwsCapacityHelper
    }
    if (we.isAwsHa) {
      return new AwsHaCapacityHelper
    }
    new AzureCapacityHelper
  }
}
