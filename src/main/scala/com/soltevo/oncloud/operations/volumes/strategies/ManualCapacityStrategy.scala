/*
 * Pins volume placement to one named aggregate, approvedAggregateName. The chooser's candidate
 * list is narrowed to that aggregate after checking that it exists, is online and matches the
 * requested provider volume type. Each failed check is logged and thrown as its own exception. The
 * no-valid-aggregate handler throws only when the approved aggregate was among the candidates.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations

trait ManualCapacityStrategy extends CapacityStrategy {
  val approvedAggregateName: String

  def enforceAggregate() = true

  def handleNoValidAggregateFound(aggregatesToChooseFrom: Seq[AggregateInfo],
                                  requestedCapacity: Capacity,
                                  maxPossibleVolSize: Option[Capacity]) = {
    // If the approved name is absent from the candidates, foreach does nothing and the method
    // returns normally; otherwise it always throws.
    aggregatesToChooseFrom.find(_.name == approvedAggregateName).foreach { aggregate =>
      logger.error(
        s"Aggregate $approvedAggregateName cannot be used to accommodate requested " +
          s"capacity of ${requestedCapacity.prettifyUpToGB}. " +
          s"Maximum volume size is ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
      throw new GeneralVolumeOperations.AggregateCannotBeUsedNotEnoughCapacity(approvedAggregateName, requestedCapacity, maxPossibleVolSize)
    }
  }

  override def aggregatesForAggregateChooser(aggregates: Seq[AggregateInfo],
                                             requestedCapacity: Capacity,
                                             targetAggregateName: Option[String] = None,
                                             providerVolumeType: String): Seq[AggregateInfo] = {

    // The first block of fold runs when find yields None, meaning no aggregate has the approved
    // name.
    aggregates.find(_.name == approvedAggregateName).fold {
      logger.error(s"Requested aggregate $approvedAggregateName not found")
      throw new GeneralVolumeOperations.NonExistentAggregateCannotBeUsed(approvedAggregateName, requestedCapacity)
    } { aggr =>
      if(aggr.state != "online") {
        logger.error(s"Aggregate $approvedAggregateName is not online")
        throw new GeneralVolumeOperations.NotOnlineAggregateCannotBeUsed(approvedAggregateName, requestedCapacity)
      }

      // Option.contains is false for None, so an aggregate with no recorded type also fails this
      // check.
      if(! aggr.providerVolumeType.contains(providerVolumeType)) {
        logger.error(s"Aggregate $approvedAggregateName has type '${aggr.providerVolumeType.getOrElse("")}'" +
          s" that different than required '$providerVolumeType'")
        throw new GeneralVolumeOperations.NoSuitableAggregateProviderVolumeType(approvedAggregateName, aggr.providerVolumeType.getOrElse(""), providerVolumeType)
      }

      // A successful call always returns exactly one aggregate.
      Seq(aggr)
    }
  }

}
