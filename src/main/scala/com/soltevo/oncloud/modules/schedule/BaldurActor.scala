/*
 * Keeps one in-memory set of timed VSA start and stop messages and rebuilds it from scratch on
 * every UpdateVsaSchedules message. receive picks the reference time, and updateSchedules cancels
 * every pending task in schedules before asking a new VsaStartStopCalculator for the later starts
 * and stops. All scheduled messages go to the one StartStopVsaActor this actor creates, and
 * DescribeCurrentSchedules replies with the tasks held now.
 */
package com.soltevo.oncloud.modules.schedule

import akka.actor._
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.logging.Loggable
import org.joda.time._

import scala.util.control.NonFatal

object BaldurActor {
  def props() = Props(classOf[BaldurActor])

  def BALDUR_ACTOR = "VsaScheduledStartStopActor"

  /**
   * Holds the Cancellable so the next update can withdraw the pending message.
   */
  case class VsaScheduledTask(vsaId: String, action: String, timePoint: TimePoint, cancel: Cancellable)

  case class UpdateVsaSchedules(override val requestContext: RequestContext, isMidnightScheduler: Boolean, from: Option[DateTime] = None) extends OccmActorMessage

  case object DescribeCurrentSchedules

  case class CurrentVsaSchedules(schedules: Seq[VsaScheduledTask])

  /**
   * Lets a DateTime be passed wherever a TimePoint is expected, as updateSchedules does, and drops
   * the seconds and the calendar date, so 14:37:50 on a Tuesday becomes day 2, hour 14, minute 37.
   */
  implicit def dateTime2TimePoint(dt: DateTime): TimePoint = TimePoint(dt.getDayOfWeek, dt.getHourOfDay, dt.getMinuteOfHour)

  val START_VSA_ACTION_NAME = "Scheduled ONTAP Cloud Start"
  val STOP_VSA_ACTION_NAME = "Scheduled ONTAP Cloud Stop"
}

/**
  * Class maintains all VSA scheduling (starting/stopping).
  * Because VSA schedule can change very dinamically we really must be able to
  * stop looking at what was in the past and start looking at everything from now.
  *
  * User can modify schedule or add/remove VSA. In this case we rely on UpdateVsaSchedules message
  * to be sent to update all schedules again and based on current state.
  *
  * It uses Akka scheduller to schedule VSA operations in time. On every update we cancel all previous schedules and
  * start over.
  *
  */
class BaldurActor extends OccmActor with Persistence.DaoFactory with Loggable {

  import BaldurActor._

  var schedules = Seq.empty[VsaScheduledTask]

  /**
   * Created through context.system, so it is a top-level actor rather than a child of this one.
   */
  val startStopVsaActor = context.system.actorOf(StartStopVsaActor.props(), s"StartStopVsaActor-${new DateTime().getMillis}")

  override def receive: Receive = {
    case UpdateVsaSchedules(_, isMidnightScheduler, from) =>
      logger.info(s"UpdateVsaSchedules: isMidnightScheduler $isMidnightScheduler from: $from")
      val now = DateTime.now
      // start is now for normal schedule updates.
      // On midnight schedule update we schedule from the start of the day.
      val time = from.getOrElse(if (isMidnightScheduler) {
        // an update during the 23rd hour is taken as next day so we make sure to pick up tomorrow at 00:00
        if (now.getHourOfDay() == 23) now.plusDays(1).withTimeAtStartOfDay() else now.withTimeAtStartOfDay()
      } else {
        now
      })
      logger.info(s"UpdateVsaSchedules: updating schedules for time $time")
      updateSchedules(time)

    case DescribeCurrentSchedules =>
      sender() ! CurrentVsaSchedules(schedules)

    case _ =>
  }

  def cancelAllSechedules(): Unit = {
    // Cancelling must come before clearing, because once the Seq is replaced nothing else holds
    // these Cancellables and an uncancelled one would still fire.
    this.schedules foreach (_.cancel.cancel())
    this.schedules = Seq.empty[VsaScheduledTask]
  }

  def updateSchedules(from: DateTime): Unit = {
    try {
      // always cancel all schedules we do not want to keep any scheduled VSA jobs in JVM
      logger.info("Cancelling all VSA schedules")
      cancelAllSechedules()

      // now we have no more schedules - start all over again with adding
      logger.info(s"calculating VSA schedules after $from")
      val calc = calculator(context.system, startStopVsaActor)
      // Starts are appended before stops; if either call throws, the catch below logs it and
      // schedules keeps whatever was appended up to that point.
      this.schedules = this.schedules ++ calc.scheduleAllLaterStarts(from)
      this.schedules = this.schedules ++ calc.scheduleAllLaterStops(from)
      if (this.schedules.isEmpty) {
        logger.info("No VSA scheduled operations were found at this time")
      } else {
        logger.info(s"VSA schedules after update: ${this.schedules.mkString("\n")}")
      }
    } catch {
      case NonFatal(e) => logger.error("error occurred while scheduling VSA system operations", e)
    }
  }

  def calculator(system: ActorSystem, target: ActorRef) = new VsaStartStopCalculator(system, target)
}
