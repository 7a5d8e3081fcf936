/*
 * Sends scheduling commands to actors looked up by path under the oncloud actor system's user
 * guardian. Each actor reference is a lazily resolved Future that uses a timeout read from config,
 * so a failed lookup stays cached for the life of the instance. Most public methods tell the actor
 * and complete with Success once the message is sent, not once it is handled. scheduleAllTasks and
 * setupCompleted send their own message, then gather settings and send ScheduleAdditionalTasks.
 */
package com.soltevo.oncloud.server

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.asup.actor.AsupActor
import com.soltevo.oncloud.asup.{AsupConfiguration, AsupConfigurator, AwsEnvironmentCollector}
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths, SettingsCache}
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.MetadataProvider
import com.soltevo.oncloud.modules.schedule.BaldurActor.UpdateVsaSchedules
import com.soltevo.oncloud.server.Tasks.{CancelAllTasks, ScheduleAdditionalTasks, ScheduleInitialTasks, SetupCompleted, UpdateScheduledAsup}
import com.soltevo.oncloud.subscription.RecurringSubscriptionActor
import com.soltevo.oncloud.subscription.RecurringSubscriptionActor.UpdateSubscriptions

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import OccmServer.{actorSystem, ec}

object TaskScheduling {
  /**
   * The configured default timeout (timeouts.default-timeout), for asks that wait on the actors.
   */
  def configTimeout: Timeout = SettingsCache.defaultTimeout
}

class TaskScheduling extends Loggable {

  lazy val configDao = new ConfigDao(actorSystem)
  lazy val defaultDurationF = configDao.getDuration(ConfigPaths.DEFAULT_TIMEOUT)
  lazy val defaultTimeoutF = defaultDurationF.map((d: FiniteDuration) => new Timeout(d))
  lazy val taskSchedulingActorSelection = actorSystem.actorSelection(s"akka://oncloud/user/${TaskSchedulingActor.TASK_SCHEDULING_ACTOR_NAME}")
  /**
   * resolveOne fails with a timeout if nothing lives at that path; being a lazy val, that failed
   * Future is reused by every later call.
   */
  lazy val taskSchedulingActor: Future[ActorRef] = defaultTimeoutF.flatMap(implicit timeout => taskSchedulingActorSelection.resolveOne())
  lazy val recurringSubscriptionActor: Future[ActorRef] = defaultTimeoutF.flatMap { implicit timeout =>
    actorSystem.actorSelection("akka://oncloud/user/" + RecurringSubscriptionActor.name).resolveOne()
  }
  lazy val asupActor = defaultTimeoutF.flatMap { implicit timeout =>
    actorSystem.actorSelection(s"akka://oncloud/user/${AsupActor.ACTOR_NAME}").resolveOne()
  }

  def scheduleAllTasks(): Future[String] = {
    for {
      actor <- taskSchedulingActor
      // The tell runs inside the map step after resolution, so ScheduleInitialTasks goes out
      // before any of the additional-task settings are fetched.
      _ = actor ! ScheduleInitialTasks(RequestContext.headless("Schedule Initial Tasks", auditEnabled = false))
      _ <- scheduleAdditionalTasks(actor)
    } yield Success
  }

  def cancelAllTasks(): Future[String] = {
    defaultTimeoutF.flatMap { implicit timeout =>
      // Unlike the other methods, this asks the selection directly and expects a String reply; any
      // other reply type makes mapTo fail the Future.
      taskSchedulingActorSelection ? CancelAllTasks(RequestContext.headless("Cancel Scheduled Tasks"))
    }.mapTo[String]
  }

  def setupCompleted(): Future[String] = {
    for {
      actor <- taskSchedulingActor
      _ = actor ! SetupCompleted(RequestContext.headless("Notify Setup Completed"))
      _ <- scheduleAdditionalTasks(actor)
    } yield Success
  }

  /**
   * Success here only means the message was sent, not that the schedule changed.
   */
  def rescheduledAsup(asupConfig: AsupConfiguration): Future[String] = {
    taskSchedulingActor
      .map(_ ! UpdateScheduledAsup(RequestContext.headless("Update ASUP Schedule"), asupConfig))
      .map(_ => Success)
  }

  def updateVsaSchedules(): Future[Unit] = {
    taskSchedulingActor.map {
      _ ! UpdateVsaSchedules(requestContext, isMidnightScheduler = false)
    }
  }

  def syncSubscriptions(): Future[String] = {
    recurringSubscriptionActor
      .map(_ ! UpdateSubscriptions(RequestContext.headless("Sync Subscription", auditEnabled = false)))
      .map(_ => Success)
  }

  /**
   * The steps run in sequence, and if any lookup fails the returned Future fails and no
   * ScheduleAdditionalTasks message is sent.
   */
  protected def scheduleAdditionalTasks(actor: ActorRef): Future[Unit] = {
    for {
      placementO <- MetadataProvider.instancePlacement()
      asupActor <- asupActor
      envReportSchedule <- configDao.getString(ConfigPaths.AWS_ENVIRONMENT_REPORT_SCHEDULE)
      subscriptionSyncInterval <- configDao.getDuration(ConfigPaths.SUBSCRIPTION_SYNC_INTERVAL)
      // A fresh anonymous AsupConfigurator loads the configuration on every call.
      asupConfiguration <- new AsupConfigurator {}.load()
      ontapUpgradeInterval <- configDao.getDuration(ConfigPaths.ONTAP_UPGRADE_INTERVAL)
    } yield {
      actor ! ScheduleAdditionalTasks(RequestContext.headless("Schedule Additional Tasks", auditEnabled = false),
        actorSystem, placementO, asupActor, AwsEnvironmentCollector.AwsEnvironmentCollectorSchedule(envReportSchedule),
        subscriptionSyncInterval, asupConfiguration, ontapUpgradeInterval)
    }
  }

}
