/*
 * Models a weekly window from stop to start, compared as Joda Intervals and ordered by the stop
 * time's minute of the week.
 */
package com.soltevo.oncloud.modules.schedule

import org.joda.time.Interval

// stop inclusive, start exclusive
case class StartStopRange(stop: TimePoint, start: TimePoint) {

  def asInterval: Interval = {
    // A start that is not after stop wraps past the week's end, so the end moves seven days on.
    val end = if (start.asLocalTime.isAfter(stop.asLocalTime)) {
      start.asLocalTime
    } else {
      start.asLocalTime.plusDays(7)
    }
    new Interval(stop.asLocalTime, end)
  }

  def contains(other: StartStopRange): Boolean = asInterval.contains(other.asInterval)

  def isOverlapping(other: StartStopRange): Boolean = {
    asInterval.overlaps(other.asInterval) || asInterval.abuts(other.asInterval)
  }
}

object StartStopRange {

  implicit object StartStopRangeOrdering extends Ordering[StartStopRange] {

    override def compare(x: StartStopRange, y: StartStopRange): Int = {
      // Minutes of the week: day 1 at 02:30 gives 1440+120+30 = 1590.
      x.stop.day * 24 * 60 + x.stop.hour * 60 + x.stop.minute - (y.stop.day * 24 * 60 + y.stop.hour * 60 + y.stop.minute)
    }
  }

}
