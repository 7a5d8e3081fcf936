/*
 * Models a weekly moment as ISO day of week (1–7), hour and minute. It places that moment in the
 * current week using Joda-Time and measures the time from a given instant until it.
 */
package com.soltevo.oncloud.modules.schedule

import java.util.concurrent.TimeUnit

import org.joda.time.{DateTime, Interval, LocalTime}

import scala.concurrent.duration.{Duration, FiniteDuration}

object TimePoint {

  def validTimePoint(tp: TimePoint): Boolean = {
    if (!(1 to 7).contains(tp.day)) false
    else if (!(0 to 23).contains(tp.hour)) false
    else if (!(0 to 59).contains(tp.minute)) false
    else true
  }
}

case class TimePoint(day: Int,
                     hour: Int,
                     minute: Int) {

  def isTodayAfter(timePoint: TimePoint) : Boolean = {
    if (this.day == timePoint.day)
      // Subtracting a minute makes the test inclusive, so a point in the same minute counts as
      // after.
      asLocalTime.isAfter(timePoint.asLocalTime.minusMinutes(1))
    else
      false
  }

  def asLocalTime : DateTime = {
    // withDayOfWeek moves today's date within its own week, which can land earlier than today.
    new LocalTime(hour, minute).toDateTimeToday.withDayOfWeek(this.day)
  }

  def duration(from: DateTime): FiniteDuration = {
    val end = asLocalTime
    val start = {
      // If from is less than a minute past end, start snaps to end, giving a zero duration rather
      // than a reversed interval.
      if (from.isAfter(end) && from.minusMinutes(1).isBefore(end)) end
      else from
    }

    val interval = new Interval(start, end)
    Duration.create(interval.toDurationMillis, TimeUnit.MILLISECONDS)
  }

  def displayString: String =
    s"(day: $day, hour: $hour, minute: $minute)"
}
