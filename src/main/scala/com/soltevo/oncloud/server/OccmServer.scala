package com.soltevo.oncloud.server

import java.net.URI

import akka.actor.ActorSystem
import com.soltevo.oncloud.asup.actor.AsupActor
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.capacity.CapacityStateUpdater
import com.soltevo.oncloud.common.configuration._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.ProxySetup
import com.soltevo.oncloud.config.OCCMContextImplicit
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.keystore.TrustedCertificatesActor
import com.soltevo.oncloud.modules.operations.aws.credentials.{AwsCognitoActor, AwsIdentityDataActor}
import com.soltevo.oncloud.simplicator.auto.MethodInvocationCache
import com.soltevo.oncloud.simplicator.common.{ProxyServerSettings, ProxySettings}
import com.soltevo.oncloud.tasks.OdinActor
import com.soltevo.oncloud.workingenvironment.actor.{CapacityStateActor, WorkingEnvironmentGlobalStatusesActor}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusOperations
import org.apache.commons.lang.StringUtils
import spray.can.client.ClientConnectionSettings

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._
import sys.process._


object OccmServer {

  val AUDIT_SERVICE = "OnCloudAuditSystem"

  /**
   * Holds null until it is assigned.
   */
  var server: OccmServer = _

  /**
   * Lazy, so OccmActorServer is read on first use rather than when this object initializes.
   */
  implicit lazy val actorSystem: ActorSystem = OccmActorServer.actorSystem

  implicit lazy val ec: ExecutionContext = OccmActorServer.ec

}

class OccmServer extends Loggable with Persistence.DaoFactory {

  import OccmServer._

  val taskScheduling = new TaskScheduling

  /**
   * Starts the actor system before migrating the database, and migrates before creating the
   * actors. The returned future completes with Success only after every step in the comprehension
   * below succeeds, and fails if any of them fails.
   */
  def start(): Future[String] = {
    logger.info("Initiating startup sequence")

    // Start actor system used for cloudmanager
    OccmActorServer.start()

    // Run the database migration
    DatabaseMigration.update()

    // Start config actor
    actorSystem.actorOf(ConfigActor.props, ConfigActor.ACTOR_NAME)

    // Start capacity state actor
    actorSystem.actorOf(CapacityStateActor.props, CapacityStateUpdater.CAPACITY_STATE_ACTOR_NAME)

    //Start Audit actor
    actorSystem.actorOf(SubGroupAuditSupervisor.props, SubGroupAuditSupervisor.ACTOR_NAME)

    //Start TaskScheduler actor
    val taskSchedulingActorF = TaskSchedulingActor.props(TaskSchedulingActor.ActorState(
      30 seconds,
      OCCMProperties.setupCompleted
    )).map { props =>
      logger.info("starting up task scheduling actor")
      actorSystem.actorOf(props, TaskSchedulingActor.TASK_SCHEDULING_ACTOR_NAME)
    }
    actorSystem.actorOf(OdinActor.props, OdinActor.ACTOR_NAME)

    // Start TrustedCertificates actor
    actorSystem.actorOf(TrustedCertificatesActor.props, TrustedCertificatesActor.ACTOR_NAME)

    // Start Asup actor
    actorSystem.actorOf(AsupActor.props, AsupActor.ACTOR_NAME)

    // Start the actors that others look up by path
    actorSystem.actorOf(WorkingEnvironmentGlobalStatusesActor.props(), WorkingEnvironmentStatusOperations.WORKING_ENVIRONMENT_GLOBAL_STATUSES_SERVICE)
    actorSystem.actorOf(AwsCognitoActor.props(), AwsCognitoActor.AWS_COGNITO_ACTOR)
    actorSystem.actorOf(AwsIdentityDataActor.props(), AwsIdentityDataActor.AWS_IDENTITY_DATA_ACTOR)

    // The steps run one after another. The scheduling actor's future was started earlier and is
    // only awaited at the taskSchedulingActorF step, so tasks are scheduled only once that actor
    // exists.
    for {
      _ <- updateConfigSettings()
      proxyUri <- new ProxySetup().getProxyUri
      // The proxy URI is optional. A malformed string makes new URI throw, which fails the
      // returned future rather than escaping start.
      proxySettings = ProxySettings(proxyUri.uri.map(new URI(_)), proxyUri.proxyUserName,
        proxyUri.proxyPassword, proxyUri.proxyDomain)
      _ = logger.info(s"Using proxy ${proxySettings.url.getOrElse("None")}")
      _ = ProxyServerSettings.updateProxy(proxySettings)
      _ <- taskSchedulingActorF
      x <- taskScheduling.scheduleAllTasks()
      _ = logger.info("CloudManager actor system is up")
      _ = logger.debug(s"Server Spray client configuration: ${ClientConnectionSettings(actorSystem)}")
    } yield {
      Success
    }

  }

  /**
   * Runs its steps in sequence, so the settings cache is refreshed last and reflects the two
   * deleted keys.
   */
  def updateConfigSettings(): Future[Unit] = {
    val configDao = new ConfigDao
    import OCCMContextImplicit.occmContext
    for {
      _ <- configDao.deleteKey(ConfigPaths.SIMPLICATOR_URI)
      _ <- configDao.deleteKey(ConfigPaths.DEBUG_LOG_LEVEL)
      cacheConfig <- configDao.getString(ConfigPaths.CACHE_CONFIG)
      // trimToNull turns a blank or whitespace-only value, such as "  ", into null. Option then
      // yields None for it.
      _ = MethodInvocationCache.configureResponseCache(Option(StringUtils.trimToNull(cacheConfig)))
      _ <- configDao.updateSettingsCache
    } yield ()
  }

  def shutdown(): Unit = {
    // The broadcast runs only on Linux. The !! operator throws if the pipeline exits with a
    // non-zero status; Try keeps that from stopping the shutdown.
    if (OCCMProperties.isLinux) {
      // Notifies logged in users of shutdown
      scala.util.Try(("echo 'OCCM is shutting down'" #| "wall").!!)
    }
    logger.info("Initiating shutdown sequence")
    // Stop scheduled tasks
    for (_ <- taskScheduling.cancelAllTasks()) yield {
      // Stop actor system
      actorSystem.terminate()
      // Waits at most one minute for the actor system to finish terminating.
      Await.result(actorSystem.whenTerminated, 1 minutes)
    }
    logger.info("CloudManager actor system is down")
  }
}
