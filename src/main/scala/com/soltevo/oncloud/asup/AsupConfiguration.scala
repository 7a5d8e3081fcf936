/*
 * Request body saying whether auto support is on, with an optional schedule; and the configuration
 * it is saved into: whether AutoSupport is sent, on which schedule and to which URL.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.asup.AsupConfiguration.AsupSchedule
import com.soltevo.oncloud.common.utils.TimeUtils
import org.joda.time.DateTime

import scala.concurrent.duration._
import scala.util.Try

case class AsupConfigurationRequest(
  enabled: Boolean,
  schedule: Option[AsupSchedule])

case class AsupConfiguration(enabled: Boolean, schedule: AsupSchedule, url: String) {

  /**
   * How long until the schedule's next send.
   */
  def nextTime: FiniteDuration = schedule.durationUntilNext(DateTime.now)
}

object AsupConfiguration {

  /**
   * Sends every `days` days at hour:minute. A schedule of a week or more starts on dayOfWeek (ISO,
   * Monday is 1); a shorter one at the next hour:minute, whatever the day.
   */
  case class AsupSchedule(days: Int, dayOfWeek: Int, hour: Int, minute: Int) {

    def sendInterval: FiniteDuration = days.days

    def durationUntilNext(from: DateTime): FiniteDuration =
      if (days >= 7) TimeUtils.durationUntil(dayOfWeek, hour, intervalInDays = 7, from = from, minuteOfHour = minute)
      else TimeUtils.durationUntil(from.getDayOfWeek, hour, intervalInDays = 1, from = from, minuteOfHour = minute)

    /**
     * The form kept in the configuration, written like the AWS environment report's schedule:
     * interval_DAY_day_hour_minute, e.g. "7_DAY_7_0_0" for Sundays at midnight.
     */
    def configValue: String = s"${days}_DAY_${dayOfWeek}_${hour}_${minute}"
  }

  object AsupSchedule {

    /**
     * Reads the configuration form; a value that is not one gives None.
     */
    def parse(schedule: String): Option[AsupSchedule] = schedule.split('_') match {
      case Array(days, "DAY" | "DAYS", dayOfWeek, hour, minute) =>
        Try(AsupSchedule(days.toInt, dayOfWeek.toInt, hour.toInt, minute.toInt)).toOption
          .filter(s => s.days > 0 && s.dayOfWeek >= 1 && s.dayOfWeek <= 7 && s.hour >= 0 && s.hour < 24 && s.minute >= 0 && s.minute < 60)
      case _ => None
    }
  }
}
