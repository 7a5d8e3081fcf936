/*
 * Turns the schedules stored for each VSA into one-shot Akka scheduler messages. allVsaSchedules
 * reads every VSA and keeps those with an enabled schedule. updateScheduleTasks flattens each
 * VSA's enabled schedules, asks the supplied function for the time points after the reference
 * time, and calls scheduleTask for each one. The two public entry points differ only in the
 * time-point function, the action name and the message builder.
 */
package com.soltevo.oncloud.modules.schedule

import akka.actor._
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.joda.time._

import scala.concurrent.ExecutionContextExecutor

/**
  * Class calculates and schedules VSA start/stop operations.
  */
class VsaStartStopCalculator(val system: ActorSystem, val target: ActorRef) extends Persistence.DaoFactory with Loggable {

  import BaldurActor._
  import StartStopVsaActor._

  // execution context used by the scheduler
  def theEc: ExecutionContextExecutor = system.dispatcher

  /**
   * scheduleOnce needs an implicit execution context, and this supplies the system dispatcher.
   */
  implicit val ec: ExecutionContextExecutor = theEc

  /**
    * Fetches all VSAs from DB that currently have any enabled schedule.
    *
    * @return list of VSA
    */
  def allVsaSchedules(): Seq[VsaWorkingEnvironment] = {
    val vsas = makeVsaWorkingEnvironmentDao().getAll
    val r = vsas filter (vsa => vsa.scheduleList exists (_.enabled))
    logger.info(s"found VSAs with schedules ${r.map(vsa => s"${vsa.publicId} => ${vsa.scheduleList}").mkString("\n")}")
    r
  }

  def scheduleTask(vsa: VsaWorkingEnvironment, tp: TimePoint, actionName: String, message: (RequestContext, VsaWorkingEnvironment) => Any) = {
    implicit val requestContext = RequestContext.headless(actionName, auditEnabled = false)
    // The delay is measured from the current clock, not from the reference time the entry points
    // receive.
    val duration = tp duration DateTime.now()
    // The message is built once here, so it carries the VSA record as read at scheduling time, not
    // as it is when the message fires.
    val msg = message(requestContext, vsa)
    system.scheduler.scheduleOnce(duration, target, msg)
  }

  /**
    * Schedule, for every VSA, all time points returned by laterTodayTasks and return back <code>VsaScheduledTask</code>s.
    */
  def updateScheduleTasks(laterTodayTasks: (VsaSchedule) => Seq[TimePoint], actionName: String, message: (RequestContext, VsaWorkingEnvironment) => Any): Seq[VsaScheduledTask] = {
    allVsaSchedules() flatMap (vsa => {
      // flatten only enabled schedules
      val flattened = VsaSchedule.flatten(vsa.scheduleList filter (_.enabled))
      logger.info(s"Flattened schedule list for VSA ${vsa.publicId}: ${flattened.mkString("\n")}")
      // Wrapping the flattened list in one enabled schedule lets the time-point function treat all
      // of a VSA's enabled schedules as a single schedule.
      val laterTasks = laterTodayTasks(VsaSchedule("flattened", flattened, enabled = true))
      logger.info(s"$actionName tasks for VSA ${vsa.publicId}: ${laterTasks.mkString("\n")}")
      // Each time point yields one scheduled message and one task record that holds its
      // Cancellable.
      laterTasks map (tp => VsaScheduledTask(vsa.publicId, actionName, tp, scheduleTask(vsa, tp, actionName, message)))
    })
  }

  /**
    * Schedule all VSA starts (that are scheduled to run today) and return back <code>VsaScheduledTask</code>s.
    */
  def scheduleAllLaterStarts(timePoint: TimePoint): Seq[VsaScheduledTask] =
    updateScheduleTasks((vs) => vs startsTodayAfter timePoint, START_VSA_ACTION_NAME, ScheduledVSAStart)

  /**
    * Schedule all VSA stops (that are scheduled to stop today) and return back <code>VsaScheduledTask</code>s.
    */
  def scheduleAllLaterStops(timePoint: TimePoint): Seq[VsaScheduledTask] =
    updateScheduleTasks(vs => vs stopsTodayAfter timePoint, STOP_VSA_ACTION_NAME, ScheduledVSAStop)
}
