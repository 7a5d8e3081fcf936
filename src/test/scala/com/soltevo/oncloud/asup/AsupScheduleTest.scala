/*
 * When scheduled AutoSupport goes out: the schedule the configuration holds gives the delay before
 * the first send and the interval between sends.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.asup.AsupConfiguration.AsupSchedule
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class AsupScheduleTest {

  // a Wednesday
  val wednesdayTenOClock = new DateTime(2018, 1, 3, 10, 0)

  @Test
  def aWeeklyScheduleFirstSendsOnItsDayAndThenEveryWeek(): Unit = {
    val sundaysAtThree = AsupSchedule.parse("7_DAY_7_3_0").get
    assertEquals(7.days, sundaysAtThree.sendInterval)
    assertEquals(3.days + 17.hours, sundaysAtThree.durationUntilNext(wednesdayTenOClock))
    // Monday 09:00 of this week has passed: next week's
    assertEquals(4.days + 23.hours, AsupSchedule(7, 1, 9, 0).durationUntilNext(wednesdayTenOClock))
    assertEquals(Some(sundaysAtThree), AsupSchedule.parse(sundaysAtThree.configValue))
  }

  @Test
  def aDailyScheduleSendsAtTheNextOccurrenceOfItsTime(): Unit = {
    val daily = AsupSchedule.parse("1_DAY_1_9_30").get
    assertEquals(1.day, daily.sendInterval)
    assertEquals(23.hours + 30.minutes, daily.durationUntilNext(wednesdayTenOClock))
    assertEquals(90.minutes, daily.durationUntilNext(wednesdayTenOClock.withHourOfDay(8)))
  }

  @Test
  def aValueThatIsNoScheduleIsNotTakenForOne(): Unit = {
    assertEquals(None, AsupSchedule.parse("weekly"))
    assertEquals(None, AsupSchedule.parse("7_DAY_8_3_0"))
    assertEquals(None, AsupSchedule.parse("7_MIN_7_3_0"))
  }
}
