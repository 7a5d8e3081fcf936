/*
 * The capacity one working environment has promised to actions still in progress: aggregates to
 * be created, disks to be added to existing aggregates and device names handed out for new disks.
 * updatedAggregates and updatedDeviceNames show what is there once those promises are kept. The
 * promised disks count toward disk and license limits at once, but add no free space: they are
 * meant for the volume of the action that asked for them. A promised aggregate appears in the
 * state "creating", so it is not offered for other volumes, yet its name is taken.
 */
package com.soltevo.oncloud.workingenvironment.actor

import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AggregateState

class VsaOngoingState {

  private var newAggregates = Vector.empty[(String, Int, Capacity)]
  private var aggregateExtensions = Map.empty[String, Int]
  private var deviceNames = Set.empty[String]

  def copy: VsaOngoingState = {
    val state = new VsaOngoingState
    state.newAggregates = newAggregates
    state.aggregateExtensions = aggregateExtensions
    state.deviceNames = deviceNames
    state
  }

  def reserveAggregateCreation(aggregateName: String, numberOfDisks: Int, diskSize: Capacity): Unit =
    newAggregates = newAggregates :+ ((aggregateName, numberOfDisks, diskSize))

  def reserveAggregateExtension(aggregateName: String, numberOfDisks: Int, diskSize: Capacity): Unit =
    aggregateExtensions = aggregateExtensions.updated(aggregateName, aggregateExtensions.getOrElse(aggregateName, 0) + numberOfDisks)

  /**
   * Returns the names it reserved, so a caller can reserve and use them in one step.
   */
  def reserveNewDeviceNames(names: Set[String]): Set[String] = {
    deviceNames = deviceNames ++ names
    names
  }

  def updatedDeviceNames(existingDeviceNames: Set[String]): Set[String] = existingDeviceNames ++ deviceNames

  def updatedAggregates(aggregates: Seq[AggregateInfo]): Seq[AggregateInfo] = {
    val extended = aggregates.map { aggregate =>
      aggregateExtensions.get(aggregate.name).fold(aggregate)(disks => aggregate.copy(numberOfDisks = aggregate.numberOfDisks + disks))
    }
    val created = newAggregates.filterNot { case (name, _, _) => aggregates.exists(_.name == name) }.map {
      case (name, disks, diskSize) =>
        AggregateInfo(name, diskSize * disks, Capacity.empty, disks, diskSize, Seq.empty, Capacity.empty, AggregateState.creating.toString)
    }
    extended ++ created
  }
}
