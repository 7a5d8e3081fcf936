/*
 * The capacity view of one aggregate that the aggregate chooser and the capacity checks work on.
 * totalSize and freeSize are the aggregate's usable space as ONTAP reports it; diskSize is the raw
 * size of one of its disks and numberOfDisks the disks of one plex (an HA aggregate is mirrored, so
 * it holds twice as many provider volumes). overProvisioningAmount is what thin volumes were
 * promised beyond the space they use now.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2SimplicatorCapacity

case class AggregateInfo(name: String,
                         totalSize: Capacity,
                         freeSize: Capacity,
                         numberOfDisks: Int,
                         diskSize: Capacity,
                         volumeNames: Seq[String],
                         overProvisioningAmount: Capacity,
                         state: String,
                         ebsVolumeType: Option[String] = None,
                         homeNode: Option[String] = None) {

  def providerVolumeType(): Option[String] = ebsVolumeType

  def usedSize: Capacity = totalSize - freeSize
}

object AggregateInfo {

  /**
   * Disk size and type come from the first provider volume; an aggregate without provider volumes
   * gets no disks, a zero disk size and no type.
   */
  def fromVsaAggregateResponse(aggregate: AggregateResponse, ha: Boolean): AggregateInfo = {
    val firstProviderVolume = aggregate.providerVolumes.headOption
    val overProvisioning = aggregate.volumes.filter(_.thinProvisioning).map { volume =>
      (volume.totalSize: Capacity) - volume.usedSize
    }.foldLeft(Capacity.empty)(_ + _)
    AggregateInfo(
      name = aggregate.name,
      totalSize = aggregate.totalCapacity,
      freeSize = aggregate.availableCapacity,
      numberOfDisks = if (ha) aggregate.providerVolumes.size / 2 else aggregate.providerVolumes.size,
      diskSize = firstProviderVolume.fold(Capacity.empty)(volume => volume.size),
      volumeNames = aggregate.volumes.map(_.name),
      overProvisioningAmount = overProvisioning,
      state = aggregate.state,
      ebsVolumeType = firstProviderVolume.map(_.diskType),
      homeNode = Option(aggregate.homeNode))
  }

  /**
   * The raw disk capacity of the aggregates, which is what a license's capacity limit counts.
   */
  def currentCapacity(aggregates: Seq[AggregateInfo]): Capacity =
    aggregates.map(aggregate => aggregate.diskSize * aggregate.numberOfDisks).foldLeft(Capacity.empty)(_ + _)
}
