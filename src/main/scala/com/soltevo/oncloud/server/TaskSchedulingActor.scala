/*
 * Sets up and tracks the server's recurring and one-off background jobs, each of which sends a
 * message to an actor on a timer. Task values describe what to send, to whom, and when, and each
 * task turns itself into a scheduler entry through schedule. The companion reads intervals from
 * configuration, creates the target actors and builds the Props for the initial task list. The
 * actor schedules nothing until setup is marked complete, and it keys its Cancellable handles by
 * task so that no task is scheduled twice. Only the support-upload task can later be rescheduled
 * or disabled by message.
 */
package com.soltevo.oncloud.server

import akka.actor.{ActorRef, ActorSystem, Cancellable, OccmActor, Props}
import com.amazonaws.regions.Regions
import com.soltevo.oncloud.asup.AwsEnvironmentCollector.AwsEnvironmentCollectorSchedule.AwsEnvironmentCollectorSchedule
import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor.SendAwsEnvironmentCollectorReport
import com.soltevo.oncloud.asup.{AsupConfiguration, WorkingEnvironmentReportActor}
import com.soltevo.oncloud.asup.actor.AsupActor.ScheduledAsup
import com.soltevo.oncloud.asup.actor.AskForAsupFromVsasActor.AskForAsup
import com.soltevo.oncloud.asup.actor.ExternalAsupTriggerActor.TriggerExternalCheck
import com.soltevo.oncloud.asup.actor.{AskForAsupFromVsasActor, ExternalAsupTriggerActor}
import com.soltevo.oncloud.common.actor.DeleteTempFilesActor
import com.soltevo.oncloud.common.actor.DeleteTempFilesActor.DeleteTempFiles
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.common.utils.TimeUtils._
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.cost.UpdateCostActor
import com.soltevo.oncloud.cost.UpdateCostActor.UpdateCosts
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManagerActor
import com.soltevo.oncloud.modules.schedule.BaldurActor
import com.soltevo.oncloud.modules.schedule.BaldurActor.UpdateVsaSchedules
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManagerActor.{StartVsaCapacityManagementCycle, headlessRequestContextForAutoVsaCapacity}
import com.soltevo.oncloud.patch.AutoUpgradeActor
import com.soltevo.oncloud.patch.AutoUpgradeActor.Upgrade
import com.soltevo.oncloud.subscription.RecurringSubscriptionActor
import com.soltevo.oncloud.subscription.RecurringSubscriptionActor.UpdateSubscriptions
import com.soltevo.oncloud.update.CloudOntapUpdateMetadataActor
import com.soltevo.oncloud.update.CloudOntapUpdateMetadataActor.RefreshCacheWithAudit
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

object Tasks {

  trait ScheduledTask {
    /**
     * Tasks run by default; AsupTask overrides this from its constructor, and scheduleTask skips
     * any task whose flag is false.
     */
    val enabled =  true
    /**
     * UpdateScheduledAsup picks the first task that answers true here as the one to reschedule, so
     * only the support-upload task should return true.
     */
    def isUpdatableTask: Boolean = false
    /**
     * Returns a new task value instead of changing this one, because running tasks are keys in an
     * immutable map and must keep their equality.
     */
    def update(updatedDelay: FiniteDuration, updatedInterval: FiniteDuration, isEnabled: Boolean): ScheduledTask

    def schedule(system: ActorSystem)(implicit ec: ExecutionContext): Cancellable
  }

  object ActorScheduledTask {
    /**
     * The anonymous subclass still equals and hashes as a plain AsupTask, because case-class
     * equality compares only the constructor fields.
     */
    def asupTask(actor: ActorRef, message: () => Any, interval: FiniteDuration, initialDelay: FiniteDuration, enabled: Boolean = true): AsupTask =
      new AsupTask(actor, message, interval, initialDelay, enabled) {
        override def isUpdatableTask: Boolean = true
      }

    def recurringTask(actor: ActorRef, messageF: () => Any, interval: FiniteDuration, initialDelay: FiniteDuration): ActorScheduledTask = RecurringScheduledTask(actor, messageF, interval, initialDelay)
  }

  trait ActorScheduledTask extends ScheduledTask {
    val actor: ActorRef
    val message: () => Any
    val interval: FiniteDuration
    val initialDelay: FiniteDuration

    // The message is built anew on every run
    def schedule(system: ActorSystem)(implicit ec: ExecutionContext): Cancellable =
      system.scheduler.schedule(initialDelay, interval)(actor ! message())
  }

  /**
   * A repeating task whose enabled flag stays at the trait default of true, so update changes only
   * its timing and ignores isEnabled.
   */
  case class RecurringScheduledTask(
                                     actor: ActorRef,
                                     message: () => Any,
                                     interval: FiniteDuration,
                                     initialDelay: FiniteDuration
                                   ) extends ActorScheduledTask {
    override def update(updatedDelay: FiniteDuration, updatedInterval: FiniteDuration, isEnabled: Boolean): ActorScheduledTask = copy(interval = updatedInterval, initialDelay = updatedDelay)
  }

  /**
   * The one updatable task. Its copy carries the new enabled value, and scheduleTask reads that
   * value to decide whether it runs.
   */
  case class AsupTask(
                       actor: ActorRef,
                       message: () => Any,
                       interval: FiniteDuration,
                       initialDelay: FiniteDuration,
                       override val enabled: Boolean
                     ) extends ActorScheduledTask {
    override def update(updatedDelay: FiniteDuration, updatedInterval: FiniteDuration, isEnabled: Boolean): ActorScheduledTask = copy(interval = updatedInterval, initialDelay = updatedDelay, enabled = isEnabled)

    override def isUpdatableTask: Boolean = true
  }

  /**
   * Fires once after initialDelay; the zero interval only fills the trait field and is never
   * handed to the scheduler.
   */
  case class ScheduleOnceTask(
                               actor: ActorRef,
                               message: () => Any,
                               initialDelay: FiniteDuration
                             ) extends ActorScheduledTask {
    override val interval: FiniteDuration = Duration.Zero

    /**
     * Returns an unchanged copy, so new timing or an enabled value has no effect on a one-off
     * task.
     */
    override def update(updatedDelay: FiniteDuration, updatedInterval: FiniteDuration, isEnabled: Boolean): ActorScheduledTask = copy()

    override def schedule(system: ActorSystem)(implicit ec: ExecutionContext): Cancellable =
      // The message argument is evaluated once, when the task is scheduled, so values built inside
      // it, such as DateTime.now, are fixed at scheduling time and not at delivery time.
      system.scheduler.scheduleOnce(initialDelay, actor, message())
  }

  case class ScheduleInitialTasks(override val requestContext: RequestContext) extends OccmActorMessage

  /**
   * Carries everything additionalTasksByPlacement needs, because these tasks depend on where the
   * instance runs and on ASUP settings known only after start-up.
   */
  case class ScheduleAdditionalTasks(
                                      override val requestContext: RequestContext,
                                      actorSystem: ActorSystem,
                                      placementO: Option[InstancePlacementResponse],
                                      asupActor: ActorRef,
                                      envReportSchedule: AwsEnvironmentCollectorSchedule,
                                      subscriptionSyncInterval: FiniteDuration,
                                      asupConfiguration: AsupConfiguration,
                                      ontapUpgradeInterval: FiniteDuration
                                    ) extends OccmActorMessage
  case class CancelAllTasks(override val requestContext: RequestContext) extends OccmActorMessage
  case class SetupCompleted(requestContext: RequestContext) extends OccmActorMessage
  case class UpdateScheduledAsup(
                                  requestContext: RequestContext,
                                  asupConfiguration: AsupConfiguration) extends OccmActorMessage
}


object TaskSchedulingActor extends Persistence.DaoFactory {

  import Tasks._

  val TASK_SCHEDULING_ACTOR_NAME: String = "TaskSchedulingActor"

  /**
   * setupCompleted gates all scheduling; initialDelay is the first-run delay for the cost task and
   * the one-off VSA schedule update.
   */
  case class ActorState(
                         initialDelay: FiniteDuration,
                         setupCompleted: Boolean)

  def props(state: ActorState, tasks: Seq[Tasks.ScheduledTask]): Props =
    Props(classOf[TaskSchedulingActor], state, tasks)

  /**
   * The configuration reads run one after another inside a Future for-comprehension. Each actor is
   * created only after the reads before it succeed, and if any read fails the returned Future
   * fails and no Props are built.
   */
  def props(state: ActorState)(implicit actorSystem: ActorSystem, ec: ExecutionContext): Future[Props] = {

    val configDao = new ConfigDao(actorSystem)
    val tasksZ = for {
      costUpdateInterval <- configDao.getDuration(ConfigPaths.COST_UPDATE_INTERVAL)
      costUpdateActor = actorSystem.actorOf(UpdateCostActor.props, "UpdateCostActor")
      tempFilesDeletionInterval <- configDao.getDuration(ConfigPaths.TEMP_FILES_INTERVAL)
      deleteTempFilesActor = actorSystem.actorOf(DeleteTempFilesActor.props, DeleteTempFilesActor.DELETE_TEMP_FILES_SERVICE)
      vsaSchedulesActor = actorSystem.actorOf(BaldurActor.props, BaldurActor.BALDUR_ACTOR)
      // The capacity-management interval is used both as the first delay and as the period, so
      // with a 30-minute setting the first cycle starts 30 minutes after scheduling.
      autoVsaCapacityManagementInterval <- new ConfigDao(actorSystem).getDuration(ConfigPaths.AUTO_VSA_CAPACITY_MGMT_INTERVAL)
      autoVsaCapacityManagerActor = actorSystem.actorOf(AutoVsaCapacityManagerActor.props, AutoVsaCapacityManagerActor.AUTO_VSA_CAPACITY_MANAGER_ACTOR)
    } yield Seq(
      ActorScheduledTask.recurringTask(costUpdateActor, () => UpdateCosts(RequestContext.headless("Costs Update", auditEnabled = false, isSched = true)), costUpdateInterval, state.initialDelay),
      ScheduleOnceTask(vsaSchedulesActor, () => UpdateVsaSchedules(RequestContext.headless("Update VSA Schedules", auditEnabled = false, isSched = true), isMidnightScheduler = false, from = Some(DateTime.now)), state.initialDelay),
      new RecurringScheduledTask(vsaSchedulesActor, () => UpdateVsaSchedules(RequestContext.headless("Update VSA Schedules", auditEnabled = false, isSched = true), isMidnightScheduler = true), 24 hours, durationToMidnight) {
        // The first delay is taken when the task is scheduled, not when it is built
        override def schedule(system: ActorSystem)(implicit ec: ExecutionContext): Cancellable =
          system.scheduler.schedule(durationToMidnight, interval)(actor ! message())
      },
      ActorScheduledTask.recurringTask(autoVsaCapacityManagerActor, () => StartVsaCapacityManagementCycle(headlessRequestContextForAutoVsaCapacity), autoVsaCapacityManagementInterval, autoVsaCapacityManagementInterval),
      ActorScheduledTask.recurringTask(deleteTempFilesActor, () => DeleteTempFiles(RequestContext.headless("Temporary Files Deletion", auditEnabled = false, isSched = true)), tempFilesDeletionInterval, 5 minutes)
    )

    tasksZ map { tasks => props(state, tasks) }
  }

  val AUDIT_SERVICE = "OnCloudAuditSystem"

  val WORKING_ENVIRONMENT_REPORT_CALCULATION_INTERVAL = 1.days

}

class TaskSchedulingActor(
                           var state: TaskSchedulingActor.ActorState,
                           initialTasks: Seq[Tasks.ScheduledTask])
  extends OccmActor with Persistence.DaoFactory with Loggable {

  import TaskSchedulingActor._
  import Tasks._

  /**
   * Kept after scheduling so that UpdateScheduledAsup can still find the ASUP task when it was
   * disabled and never entered runningTasks.
   */
  var additionalTasks: Seq[ScheduledTask] = Seq.empty

  /**
   * Keys are task values, so alreadyRunning matches a task only when it equals a key field for
   * field. The function fields compare by reference, which means only the same task instance, or a
   * copy of it, will match.
   */
  var runningTasks: Map[ScheduledTask, Cancellable] = Map()

  def alreadyRunning(task: ScheduledTask): Boolean = runningTasks.contains(task)

  def scheduleTask(task: ScheduledTask): Unit = {
    // The running check stops duplicate timers when both ScheduleInitialTasks and SetupCompleted
    // lead to scheduleInitialTasks for the same initialTasks instances.
    if (!alreadyRunning(task) && task.enabled) {
      logger.info(s"Scheduling task $task")
      runningTasks = runningTasks.updated(task, task.schedule(context.system)(context.dispatcher))
    }
  }

  def scheduleInitialTasks(): Unit = {
    logger.info("Starting OCCM scheduled tasks")
    initialTasks.foreach(scheduleTask)
    logger.info(s"Running Tasks after scheduleInitialTasks: ${runningTasks.keySet.mkString(", ")}")
  }

  def additionalTasksByPlacement(
                                  placementO: Option[InstancePlacementResponse],
                                  actorSystem: ActorSystem,
                                  asupActor: ActorRef,
                                  awsEnvironmentReportSchedule: AwsEnvironmentCollectorSchedule,
                                  subscriptionSyncInterval: FiniteDuration,
                                  asupConfiguration: AsupConfiguration,
                                  ontapUpgradeInterval: FiniteDuration): Seq[ScheduledTask] = {

    // These groups are defs, so their actors are created with actorOf only when the placement
    // match selects them.
    def reportSendingTasks = {
      val workingEnvironmentReportActor: ActorRef = actorSystem.actorOf(WorkingEnvironmentReportActor.props, WorkingEnvironmentReportActor.name)
      Seq(
        ActorScheduledTask.recurringTask(workingEnvironmentReportActor, () => WorkingEnvironmentReportActor.SendReport(RequestContext.headless("Working Environment Summary", auditEnabled = false, isSched = true)), WORKING_ENVIRONMENT_REPORT_CALCULATION_INTERVAL, 10 minutes),
        ActorScheduledTask.recurringTask(workingEnvironmentReportActor, () => SendAwsEnvironmentCollectorReport(RequestContext.headless("AWS Environment Collector Report", auditEnabled = false, cacheEnabled = true, isSched = true)), awsEnvironmentReportSchedule.interval, durationUntil(awsEnvironmentReportSchedule.day, awsEnvironmentReportSchedule.hour, minuteOfHour = awsEnvironmentReportSchedule.minute))
      )
    }

    def asupTasks = {
      val externalAsupTriggerActor: ActorRef = actorSystem.actorOf(ExternalAsupTriggerActor.props, ExternalAsupTriggerActor.name)
      Seq(
        // Send Asups that were triggered by external Occm Instances
        ActorScheduledTask.recurringTask(externalAsupTriggerActor, () => TriggerExternalCheck(RequestContext.headless("Trigger Asup", auditEnabled = false, isSched = true)), 2 hours, 2 minutes)
      )
    }

    def tasksAllowedInGovCloud = {
      val recurringSubscriptionActor: ActorRef = actorSystem.actorOf(RecurringSubscriptionActor.props, RecurringSubscriptionActor.name)
      val autoUpgradeActor: ActorRef = actorSystem.actorOf(AutoUpgradeActor.props, AutoUpgradeActor.name)
      val cloudOntapUpdateMetadataActor: ActorRef = actorSystem.actorOf(CloudOntapUpdateMetadataActor.props, CloudOntapUpdateMetadataActor.CLOUD_ONTAP_METADATA_UPDATE_SERVICE)
      val askForAsupFromVsasActor: ActorRef = actorSystem.actorOf(AskForAsupFromVsasActor.props, AskForAsupFromVsasActor.ASK_FOR_ASUP_FROM_VSAS)

      Seq(
        // Update Oncloud Subscription status
        ActorScheduledTask.recurringTask(recurringSubscriptionActor, () => UpdateSubscriptions(RequestContext.headless("Update Subscription", auditEnabled = false, isSched = true)), subscriptionSyncInterval, 1 minutes),
        ActorScheduledTask.asupTask(asupActor, () => ScheduledAsup(RequestContext.headless("Scheduled ASUP", cacheEnabled = true, isSched = true)), asupConfiguration.schedule.sendInterval, asupConfiguration.nextTime, asupConfiguration.enabled),
        ActorScheduledTask.recurringTask(autoUpgradeActor, () => Upgrade(RequestContext.headless("Auto Upgrade", auditEnabled = false, isSched = true)), 24 hours, durationToMidnight),
        RecurringScheduledTask(cloudOntapUpdateMetadataActor, () => RefreshCacheWithAudit(RequestContext.headless("Update Cloud Ontap Metadata", isSched = true)), ontapUpgradeInterval, 1 minutes),
        RecurringScheduledTask(askForAsupFromVsasActor, () => AskForAsup(RequestContext.headless("Ask for ASUP", isSched = true)), 12.hours, 5.minutes)
      )
    }

    // Case order matters: an ic placement gets no additional tasks even in GovCloud. AWS GovCloud
    // gets only the allowed group, and everything else, including no placement, gets all three
    // groups.
    placementO match {
      case Some(placement) if placement.ic => Seq()
      // Both conditions must hold; a GovCloud region name reported with any other installLocation
      // falls through to the full set.
      case Some(placement) if placement.installLocation == "AWS" && placement.region == Regions.GovCloud.getName =>
        tasksAllowedInGovCloud
      case _ =>
        tasksAllowedInGovCloud ++ reportSendingTasks ++ asupTasks
    }
  }

  override def receive: Receive = {

    // Without completed setup this request is dropped rather than queued; the tasks start later
    // when SetupCompleted arrives.
    case ScheduleInitialTasks(_) =>
      if (state.setupCompleted) {
        scheduleInitialTasks()
      } else {
        logger.info("Initial setup not completed - skip scheduling of tasks")
      }

    case CancelAllTasks(_) =>
      // Cancels every timer and forgets the handles, but additionalTasks is kept, so a later
      // UpdateScheduledAsup can still reschedule the ASUP task.
      runningTasks.values.foreach(_.cancel())
      runningTasks = Map.empty
      // Replies so the sender can wait for cancellation to finish.
      sender ! Success()

    case SetupCompleted(_) =>
      // Records completion before scheduling, so later ScheduleInitialTasks and
      // ScheduleAdditionalTasks messages are accepted.
      state = state.copy(setupCompleted = true)
      scheduleInitialTasks()

    case UpdateScheduledAsup(_, asupConfiguration) =>
      def findAsupTask: Option[ScheduledTask] = {
        // Running tasks are searched first, so a previously rescheduled copy wins over the
        // original in additionalTasks. If the task is disabled, it is not in runningTasks and the
        // original is used instead.
        val t = runningTasks.keySet.find(_.isUpdatableTask).orElse(additionalTasks.find(_.isUpdatableTask))
        if (t.isEmpty) {
          logger.warn(s"ASUP scheduled task was not defined.")
        }
        t
      }

      findAsupTask foreach { task =>
        // Arguments go in the trait's order of delay then interval. For example, nextTime 3 hours
        // and sendInterval 24 hours give a copy that fires in 3 hours and then daily.
        val asupTask = task.update(asupConfiguration.nextTime, asupConfiguration.schedule.sendInterval, asupConfiguration.enabled)
        // The old timer is cancelled and its key removed before the new copy is added, so only one
        // ASUP timer is ever active. A missing handle, as for a disabled task, just skips the
        // cancel.
        runningTasks.get(task).foreach(_.cancel())
        runningTasks -= task
        if(asupConfiguration.enabled) {
          logger.info(s"Enabling send support information and updating schedule ${asupConfiguration.schedule}")
          // The task is scheduled directly instead of through scheduleTask, so the setup and
          // running checks do not apply here.
          runningTasks = runningTasks.updated(asupTask, asupTask.schedule(context.system)(context.dispatcher))
        } else {
          logger.info(s"Disabling send support information")
        }
        logger.info(s"Running Tasks after UpdateScheduledAsup: ${runningTasks.keySet.mkString(", ")}")
      }

    case BaldurActor.UpdateVsaSchedules(rc, isMidnightScheduler, from) =>
      logger.info("Starting update of VSA scheduled tasks...")
      // Forwards the request to the VSA schedules actor, looked up by its path under the oncloud
      // system's user guardian, with the message contents unchanged.
      context.system.actorSelection(s"akka://oncloud/user/${BaldurActor.BALDUR_ACTOR}") ! BaldurActor.UpdateVsaSchedules(rc, isMidnightScheduler, from)

    case s: ScheduleAdditionalTasks =>
      // Without completed setup, or once additionalTasks is filled, the message is dropped, and
      // additionalTasks stays as it was.
      if (state.setupCompleted && additionalTasks.isEmpty) {
        logger.info("Scheduling additional OCCM tasks")
        // The stored list is built once, because building it creates actors with fixed names.
        additionalTasks = additionalTasksByPlacement(s.placementO, s.actorSystem, s.asupActor, s.envReportSchedule, s.subscriptionSyncInterval, s.asupConfiguration, s.ontapUpgradeInterval)
        additionalTasks foreach scheduleTask
        logger.info(s"Running tasks after scheduling additional tasks: ${runningTasks.keySet.mkString(", ")}")
      }

    // Any other message is ignored
    case _ =>

  }
}
