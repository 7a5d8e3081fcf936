/*
 * Derives scheduling durations and instants from Joda-Time values in the JVM default zone. It
 * turns each span into a Scala FiniteDuration through the millisecond length of an Interval. It
 * also labels the default zone with its current UTC offset.
 */
package com.soltevo.oncloud.common.utils

import java.util.concurrent.TimeUnit

import scala.concurrent.duration._
import scala.language.postfixOps
import org.apache.commons.lang.time.DurationFormatUtils
import org.joda.time.{DateTime, DateTimeZone, Interval, LocalTime}

/**
  * Helper methods to deal with time
  *
  */
object TimeUtils {

  /**
    * Compute the duration between 'from' and the closest given day of the week at a certain time.
    * @param dayOfWeek the day of the week in the future
    * @param hourOfDay the hour of that day
    * @param minuteOfHour the minute of that hour
    * @param intervalInDays the number of days added when that time of this week is already before 'from'
    * @param from The time to start from
    * @return The time between from (inclusive) and the future.
    */
  def durationUntil(
    dayOfWeek: Int,
    hourOfDay: Int,
    intervalInDays: Int = 7,
    from: DateTime = DateTime.now,
    minuteOfHour: Int = 0
  ): FiniteDuration = {
    // withDayOfWeek stays inside the ISO week (Monday to Sunday) of from. For example, from
    // Wednesday 10:00 with dayOfWeek 1 and hour 9 gives Monday 09:00 of that week. That is before
    // from, so 7 days are added, giving 4 days 23 hours. An equal time gives a zero duration.
    val closest: DateTime = new LocalTime(hourOfDay, minuteOfHour).toDateTime(from) withDayOfWeek dayOfWeek
    var interval: Interval = null
    if (closest isBefore from) {
      // If intervalInDays does not carry closest past from, Interval throws because its end
      // precedes its start.
      interval = new Interval(from, closest plusDays intervalInDays)
    } else {
      interval = new Interval(from, closest)
    }
    Duration.create(interval.toDurationMillis(), TimeUnit.MILLISECONDS)
  }

  def durationToMidnight(): FiniteDuration = {
    val from: DateTime = new DateTime()
    // Uses the zone's start of the next day, so the span can differ from 24 hours on DST
    // transition days.
    Duration.create(new Interval(from, from.plusDays(1).withTimeAtStartOfDay()).toDurationMillis,
      TimeUnit.MILLISECONDS)
  }

  def timeBetween(start: DateTime, end: DateTime): FiniteDuration = {
    // Interval throws if end is before start, so callers must pass them in order.
    new Interval(start, end).toDurationMillis millisecond
  }

  def nextMidnight(): DateTime = {
    new DateTime().plusDays(1).withTimeAtStartOfDay()
  }

  def timeZoneName: DateTimeZone = {
    DateTimeZone.getDefault
  }

  def formattedTimeZone: String = {
    // The offset is taken at the current instant, so it reflects daylight saving in effect now;
    // the zone's ID follows, as in "(UTC 05:30) Asia/Kolkata".
    val offsetInMilliseconds = TimeUtils.timeZoneName.getOffset(DateTime.now().getMillis)
    val hms = DurationFormatUtils.formatDuration(offsetInMilliseconds, "HH:mm")
    s"(UTC $hms) $timeZoneName"
  }

}
