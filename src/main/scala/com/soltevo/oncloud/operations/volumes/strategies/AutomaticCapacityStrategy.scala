/*
 * Chooses aggregates for a new volume automatically. With no target aggregate, every candidate
 * goes to the chooser. When no aggregate can hold the requested capacity, the failure is logged
 * and thrown as an exception.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{NoSuitableAggregateProviderVolumeType, RequestedCapacityExceeded}

trait AutomaticCapacityStrategy extends CapacityStrategy {

  /**
   * Defaults to false; implementations that mix in this trait may override it.
   */
  def enforceAggregate(): Boolean = false

  override def handleNoValidAggregateFound(aggregatesToChooseFrom: Seq[AggregateInfo],
                                           requestedCapacity: Capacity,
                                           maxPossibleVolSize: Option[Capacity]) = {
    // The maximum is an Option, so the log shows Some with the prettified size, or None when it is
    // unknown. This method never returns normally.
    logger.error(s"Requested capacity of ${requestedCapacity.prettifyUpToGB} exceeds max aggregate capacity ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
    throw new RequestedCapacityExceeded(requestedCapacity, maxPossibleVolSize)
  }

  override protected def aggregatesForAggregateChooser(aggregates: Seq[AggregateInfo],
                                                       requestedCapacity: Capacity,
                                                       targetAggregateName: Option[String] = None, providerVolumeType: String) = {
    // With a target aggregate, only that aggregate is offered, and only if its provider volume type matches
    targetAggregateName.fold(aggregates)(dstAggrName => {
      // A target name that matches no aggregate gives an empty Seq, not an error. For example,
      // target aggr1 of type gp2, when gp3 is required, throws instead.
      aggregates.find(_.name == dstAggrName).fold(Seq[AggregateInfo]())(dstAggr => {
        if (dstAggr.providerVolumeType().contains(providerVolumeType)) {
          Seq(dstAggr)
        } else {
          logger.error(s"Aggregate $dstAggrName has type '${dstAggr.providerVolumeType().getOrElse("")}' that is different than required '$providerVolumeType'.")
          throw new NoSuitableAggregateProviderVolumeType(dstAggrName, dstAggr.providerVolumeType().getOrElse(""), providerVolumeType)
        }
      })
    })

  }

}
