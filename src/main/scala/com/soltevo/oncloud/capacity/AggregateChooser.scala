/*
 * Decides where a volume's space comes from on a working environment. An aggregate has enough
 * free capacity while at least the configured percentage of it is free and what its volumes were
 * promised (used space plus thin over-provisioning) stays within the configured over-commitment
 * percentage of its size. A volume is placed by simulating it on an aggregate: a thick volume
 * takes its whole size, a thin one only its initial size and promises the rest. choose prefers, in
 * this order: an existing aggregate that stays healthy with the volume (the one left with the most
 * free space), adding the fewest bytes of disk to an existing aggregate, and creating a new
 * aggregate with the smallest disk size and count that fits. Disks add their raw size less the
 * ONTAP space overhead.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AggregateState

import scala.beans.BeanProperty

object AggregateChooser {

  sealed trait AggregateChooserOutput
  case class UseExistingAggregate(aggregateName: String, numberOfDisks: Int, diskSize: Capacity) extends AggregateChooserOutput
  case class AddDisksToAggregate(aggregateName: String, numberOfDisks: Int, diskSize: Capacity) extends AggregateChooserOutput
  case class AddNewAggregate(aggregateName: String, numberOfDisks: Int, diskSize: Capacity) extends AggregateChooserOutput
  case object NoSuitableAggregate extends AggregateChooserOutput

  /**
   * Read from the "capacity" section of the configuration, hence a bean.
   */
  class CapacityConfig {
    @BeanProperty var maxAggrFreeSpacePercentage: Double = _
    @BeanProperty var maxAggrOverCommitmentCapacityPercentage: Double = _
    @BeanProperty var ontapSpaceOverheadPercentage: Double = _
  }

  trait Chooser {
    def enoughFreeCapacity(aggregate: AggregateInfo): Boolean

    /**
     * The fewest disks (0 to maxDisksToAdd) whose usable space brings the aggregate back to enough
     * free capacity, or maxDisksToAdd + 1 when even maxDisksToAdd disks do not.
     */
    def numberOfDisksToAddToHaveEnoughFreeCapacity(maxDisksToAdd: Int, ontapSpaceOverheadFactor: Double, aggregate: AggregateInfo): Int =
      (0 to maxDisksToAdd).find(disks => enoughFreeCapacity(withDisks(aggregate, disks, ontapSpaceOverheadFactor))).getOrElse(maxDisksToAdd + 1)
  }

  /**
   * Judges an aggregate as it is, with no new volume on it.
   */
  class NoVolumeChooser(MaxAggrFreeSpacePercentage: Double, MaxAggrOverCommitmentCapacityPercentage: Double) extends Chooser {
    def enoughFreeCapacity(aggregate: AggregateInfo): Boolean =
      freeSpaceKept(aggregate) && overCommitmentRoom(aggregate).toBytes >= 0

    def freeSpaceKept(aggregate: AggregateInfo): Boolean =
      aggregate.freeSize >= aggregate.totalSize * (MaxAggrFreeSpacePercentage / 100)

    /**
     * What may still be promised on the aggregate; negative when it is over-committed already.
     */
    def overCommitmentRoom(aggregate: AggregateInfo): Capacity =
      aggregate.totalSize * (MaxAggrOverCommitmentCapacityPercentage / 100) - (aggregate.usedSize + aggregate.overProvisioningAmount)

    /**
     * Free space left above the kept percentage; negative when the aggregate is already too full.
     */
    def freeSpaceRoom(aggregate: AggregateInfo): Capacity =
      aggregate.freeSize - aggregate.totalSize * (MaxAggrFreeSpacePercentage / 100)
  }

  def withDisks(aggregate: AggregateInfo, disks: Int, ontapSpaceOverheadFactor: Double): AggregateInfo = {
    val added = aggregate.diskSize * disks * ontapSpaceOverheadFactor
    aggregate.copy(totalSize = aggregate.totalSize + added, freeSize = aggregate.freeSize + added, numberOfDisks = aggregate.numberOfDisks + disks)
  }

  def vsaCurrentCapacity(aggregates: Seq[AggregateInfo]): Capacity = AggregateInfo.currentCapacity(aggregates)
}

class AggregateChooser {

  import AggregateChooser._

  def ontapSpaceOverheadFactor(ontapSpaceOverheadPercentage: Double): Double = 1 - ontapSpaceOverheadPercentage / 100

  private def noVolumeChooser(capacityConfig: CapacityConfig) =
    new NoVolumeChooser(capacityConfig.maxAggrFreeSpacePercentage, capacityConfig.maxAggrOverCommitmentCapacityPercentage)

  /**
   * The aggregate as it would be with the volume on it.
   */
  private def withVolume(aggregate: AggregateInfo, requestedCapacity: Capacity, initialVolumeSize: Capacity, thinProvisioning: Boolean) =
    if (thinProvisioning)
      aggregate.copy(freeSize = aggregate.freeSize - initialVolumeSize, overProvisioningAmount = aggregate.overProvisioningAmount + (requestedCapacity - initialVolumeSize))
    else
      aggregate.copy(freeSize = aggregate.freeSize - requestedCapacity)

  private def newAggregate(name: String, disks: Int, diskSize: Capacity, overheadFactor: Double) =
    withDisks(AggregateInfo(name, Capacity.empty, Capacity.empty, 0, diskSize, Seq.empty, Capacity.empty, AggregateState.online.toString), disks, overheadFactor)

  private def newAggregateName(aggregates: Seq[AggregateInfo]): String =
    Iterator.from(1).map(i => s"aggr$i").find(name => !aggregates.exists(_.name == name)).get

  /**
   * @param aggregates       the aggregates the volume may go to; only online ones of the disk type (and of
   *                         the home node, when given) are used
   * @param defaultDiskSize  the disk size of a new aggregate when no supported sizes are given
   * @param dstAggregateName the name a new aggregate must get; when an aggregate of that name is
   *                         listed, no new aggregate is proposed
   */
  def choose(requestedCapacity: Capacity,
             initialVolumeSize: Capacity,
             thinProvisioning: Boolean,
             aggregates: Seq[AggregateInfo],
             defaultDiskSize: Capacity,
             supportedDiskSizes: Seq[RestCapacity],
             capacityConfig: CapacityConfig,
             dstAggregateName: Option[String] = None,
             homeNode: Option[String] = None,
             providerVolumeType: String): AggregateChooserOutput = {
    val chooser = noVolumeChooser(capacityConfig)
    val overheadFactor = ontapSpaceOverheadFactor(capacityConfig.ontapSpaceOverheadPercentage)
    val candidates = aggregates.filter(aggregate =>
      aggregate.state == AggregateState.online.toString &&
        aggregate.providerVolumeType.contains(providerVolumeType) &&
        homeNode.forall(node => aggregate.homeNode.contains(node)))
    def placed(aggregate: AggregateInfo) = withVolume(aggregate, requestedCapacity, initialVolumeSize, thinProvisioning)

    val existing = candidates.map(placed).filter(chooser.enoughFreeCapacity)
    lazy val withAddedDisks = candidates.flatMap { aggregate =>
      val maxDisksToAdd = CapacityConstants.maxDisksPerAggregate - aggregate.numberOfDisks
      val disks = chooser.numberOfDisksToAddToHaveEnoughFreeCapacity(maxDisksToAdd, overheadFactor, placed(aggregate))
      (disks <= maxDisksToAdd).option(AddDisksToAggregate(aggregate.name, disks, aggregate.diskSize))
    }
    lazy val newAggregateOutput = {
      val name = dstAggregateName.getOrElse(newAggregateName(aggregates))
      val diskSizes = if (supportedDiskSizes.isEmpty) Seq(defaultDiskSize) else supportedDiskSizes.map(size => size: Capacity)
      if (aggregates.exists(_.name == name)) None
      else diskSizes.iterator.flatMap { diskSize =>
        (1 to CapacityConstants.maxDisksPerAggregate).find(disks => chooser.enoughFreeCapacity(placed(newAggregate(name, disks, diskSize, overheadFactor))))
          .map(disks => AddNewAggregate(name, disks, diskSize))
      }.toStream.headOption
    }

    if (existing.nonEmpty) {
      val best = existing.maxBy(_.freeSize.toBytes)
      UseExistingAggregate(best.name, best.numberOfDisks, best.diskSize)
    } else if (withAddedDisks.nonEmpty) {
      withAddedDisks.minBy(output => (output.diskSize * output.numberOfDisks).toBytes)
    } else {
      newAggregateOutput.getOrElse(NoSuitableAggregate)
    }
  }

  /**
   * The largest volume that could be placed on the given aggregates or, when allowed, on a new
   * aggregate, growing each by as many disks as the aggregate, the instance and the license still
   * allow. A thin volume is bounded only by over-commitment (its initial size is taken as zero); a
   * thick one also by the free space that must be kept.
   */
  def maxVolSizeForAggregates(thinProvisioning: Boolean,
                              maxDisksAllowedToAddToInstance: Int,
                              capacityAllowedToBeAdded: Capacity,
                              supportedDiskSizes: Seq[RestCapacity],
                              allowNewAggregate: Boolean,
                              capacityConfig: CapacityConfig,
                              aggregates: Seq[AggregateInfo]): Capacity = {
    val chooser = noVolumeChooser(capacityConfig)
    val overheadFactor = ontapSpaceOverheadFactor(capacityConfig.ontapSpaceOverheadPercentage)

    def disksAllowed(diskSize: Capacity, disksInAggregate: Int): Int =
      if (diskSize.toBytes <= 0) 0
      else math.max(0, Seq(CapacityConstants.maxDisksPerAggregate - disksInAggregate, maxDisksAllowedToAddToInstance, (capacityAllowedToBeAdded.toBytes / diskSize.toBytes).toInt).min)

    def maxVolumeSize(aggregate: AggregateInfo): Long =
      if (thinProvisioning) {
        if (chooser.freeSpaceKept(aggregate)) chooser.overCommitmentRoom(aggregate).toBytes else 0L
      } else {
        math.min(chooser.freeSpaceRoom(aggregate).toBytes, chooser.overCommitmentRoom(aggregate).toBytes)
      }

    val onExisting = aggregates.filter(_.state == AggregateState.online.toString).map { aggregate =>
      maxVolumeSize(withDisks(aggregate, disksAllowed(aggregate.diskSize, aggregate.numberOfDisks), overheadFactor))
    }
    val onNew = if (!allowNewAggregate) Seq.empty else supportedDiskSizes.map(size => size: Capacity).flatMap { diskSize =>
      val disks = disksAllowed(diskSize, 0)
      (disks > 0).option(maxVolumeSize(newAggregate("", disks, diskSize, overheadFactor)))
    }
    val bytes = (onExisting ++ onNew :+ 0L).max
    Capacity(bytes.toDouble, CapacityUnits.Byte).convertTo(CapacityUnits.GB)
  }
}
