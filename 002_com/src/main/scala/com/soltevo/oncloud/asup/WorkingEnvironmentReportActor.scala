/*
 * Defines an actor that replies to any message with the result of collectData. Also provides a
 * helper that turns an optional size and duration into megabytes per second.
 */
package com.soltevo.oncloud.asup

import akka.actor.{ Actor, Props }
import com.soltevo.oncloud.common.storage.{ Capacity, CapacityUnits }
import scala.concurrent.duration.Duration

/**
 * an actor that holds onto all data needed for working
 * environments report asup and knows how to get it.
 */
object WorkingEnvironmentReportActor {
  val requestName = "Working Environments Report"
  val name = "WorkingEnvironmentReportActor"

  def props: Props = Props(new WorkingEnvironmentReportActor)

  /**
   * calculate rough transfer rate in MB/s. no guarantee to be accurate
   */
  def transferRate(transferSize: Option[Capacity], transferDuration: Option[Duration]): Double =
    (for {
      // If either argument is None, the for-comprehension yields None and the result is NaN.
      size <- transferSize
      // Durations under one whole second truncate to zero seconds and give NaN instead of a
      // division by zero; for example, 100 MB over 4 s gives 25.0.
      duration <- transferDuration if duration.toSeconds > 0
    } yield size.convertTo(CapacityUnits.MB).size / duration.toSeconds) getOrElse Double.NaN
}

private class WorkingEnvironmentReportActor extends Actor {
  def receive = {
    case _ => sender ! collectData()
  }

  def collectData(): Unit = {
  }
}
