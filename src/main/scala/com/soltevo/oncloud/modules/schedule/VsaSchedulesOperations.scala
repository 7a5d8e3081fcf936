/*
 * Defines the default VSA on/off schedules and the operations that check and store a working
 * environment's schedules. Schedules are kept as JSON in the working environment's schedulesJson
 * field. The default list is also serialized once to JSON for reuse. validateSchedule collects
 * every problem into one message and throws BadRequestException. updateVsaSchedule stores the
 * schedules, then asks TaskScheduling to refresh its scheduled tasks.
 */
package com.soltevo.oncloud.modules.schedule

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures.{FutureCompanionOps, Success}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import scala.concurrent.Future

object VsaSchedulesOperations {

  /**
   * Both defaults are disabled, and each range names its stop point before its start point. Per
   * the validation message, TimePoint takes day (1-7), hour and minute, so Weekend stops on day 6
   * at 8:00 and starts on day 1 at 8:00.
   */
  val DEFAULT_VSA_SCHEDULES = Seq(
    VsaSchedule(
      name = "Weekend",
      schedule = Seq(
        StartStopRange(
          stop = TimePoint(6, 8, 0),
          start = TimePoint(1, 8, 0)
        )),
      enabled = false),
    VsaSchedule(
      name = "Weekdays",
      schedule = Seq(
        StartStopRange(
          stop = TimePoint(1, 20, 0),
          start = TimePoint(2, 8, 0)
        ),
        StartStopRange(
          stop = TimePoint(2, 20, 0),
          start = TimePoint(3, 8, 0)
        ),
        StartStopRange(
          stop = TimePoint(3, 20, 0),
          start = TimePoint(4, 8, 0)
        ),
        StartStopRange(
          stop = TimePoint(4, 20, 0),
          start = TimePoint(5, 8, 0)
        ),
        StartStopRange(
          stop = TimePoint(5, 20, 0),
          start = TimePoint(6, 8, 0)
        )),
      enabled = false)
  )

  /**
   * Serialized once, when the object is first used; the defaults are immutable, so the string
   * stays in step with them.
   */
  val DEFAULT_VSA_SCHEDULES_STRING = JsonSupport.toJson(DEFAULT_VSA_SCHEDULES)
}


class VsaSchedulesOperations extends Persistence.DaoFactory with BaseClient {

  /**
   * The returned future completes only after both the save and the rescheduling finish.
   */
  def updateVsaSchedule(vsa: VsaWorkingEnvironment, schedules: Seq[VsaSchedule]): Future[Unit] = {
    logger.info(s"Updating schedule on $vsa: $schedules")
    Future.tryInFuture {
      vsa.schedulesJson = JsonSupport.toJson(schedules)
      // The save must finish before rescheduling: flatMap starts updateVsaSchedules only after
      // this block completes successfully.
      makeVsaWorkingEnvironmentDao().save(vsa)
    }.flatMap(_ => new TaskScheduling().updateVsaSchedules())
  }

  /**
    * Throws BadRequestException for invalid schedules
    * @return Success() if all schedules are valid
    */
  def validateSchedule(schedules: Seq[VsaSchedule]): String = {
    logger.info(s"Validating VSA schedules: $schedules ")

    // One message for each range whose start equals its stop. For example, Weekdays with two such
    // ranges gives two sentences joined by ". ".
    val invalidIntervalsErrors = schedules
      .filter(schedule => schedule.schedule.exists(r => r.start == r.stop))
      .flatMap(schedule => schedule.schedule.filter(r => r.start == r.stop).map { invalidRange =>
        s"Start time and stop time must differ for time range with start point ${invalidRange.start.displayString} in schedule ${schedule.name}"
      }).mkString(". ")

    val invalidStartPoints = schedules
      .filter(schedule => schedule.schedule.exists(r => !TimePoint.validTimePoint(r.start)))
      .flatMap(schedule => schedule.schedule.filter(r => !TimePoint.validTimePoint(r.start)).map { invalidRange =>
        s"Start time ${invalidRange.start.displayString} from schedule ${schedule.name} is invalid: Should be (day: 1-7, hour: 0-23, minute: 0-59)"
      }).mkString(". ")

    val invalidEndPoints = schedules
      .filter(schedule => schedule.schedule.exists(r => !TimePoint.validTimePoint(r.stop)))
      .flatMap(schedule => schedule.schedule.filter(r => !TimePoint.validTimePoint(r.stop)).map { invalidRange =>
        s"Stop time ${invalidRange.stop.displayString} from schedule ${schedule.name} is invalid: Should be (day: 1-7, hour: 0-23, minute: 0-59)"
      }).mkString(". ")

    // fold gives the error text when no schedule has this exact name and an empty string when one
    // exists.
    val weekendMissing = schedules.find(_.name == "Weekend").fold("Weekend schedule missing")(_ => "")
    val weekdaysMissing = schedules.find(_.name == "Weekdays").fold("Weekdays schedule missing")(_ => "")

    // Empty parts are dropped before joining, so no stray ". " appears. If only Weekend is
    // missing, errors is just "Weekend schedule missing".
    val errors = Seq(weekdaysMissing, weekendMissing, invalidIntervalsErrors, invalidStartPoints, invalidEndPoints).filter(!_.isEmpty).mkString(". ")
    logger.info(s"Validating VSA schedules result: $errors")
    if (errors.nonEmpty) {
      logger.warn(s"Invalid schedules found: $errors")
      throw new BadRequestException(s"Errors in schedules: $errors")
    }
    Success()
  }
}
