/*
 * Checks, on a trigger message, whether ASUP is enabled and whether an external ASUP trigger is
 * recorded for this system's id. If both hold, it sends an ASUP through AsupActor, sends all COT
 * ASUPs, then asks the VSA ASUP actor to collect ASUPs. The handler starts this work and never
 * replies to the sender. The recorded trigger is deleted only after the whole chain succeeds; on
 * failure it is only logged and stays in place.
 */
package com.soltevo.oncloud.asup.actor

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.asup.actor.ExternalAsupTriggerActor.TriggerExternalCheck
import com.soltevo.oncloud.asup.actor.AskForAsupFromVsasActor.AskForAsup
import com.soltevo.oncloud.asup.AsupUtility
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.futures.FutureOps
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.futures

import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

object ExternalAsupTriggerActor {
    def props = {
        Props(classOf[ExternalAsupTriggerActor])
    }
    def name = "ExternalAsupTrigger"
    case class TriggerExternalCheck(requestContext: RequestContext) extends OccmActorMessage

}

class ExternalAsupTriggerActor  extends OccmActor with AwsClient {

  /**
   * Bounds both actor path lookups and the ask to AsupActor at 120 seconds each.
   */
  implicit val timeout = Timeout(120 seconds)

  val configurationDao = new ConfigDao(actorSystem)

  /**
   * Lazy, so the utility is created when the first trigger message arrives.
   */
  lazy val asupUtility = new AsupUtility

  override def receive: Receive = {
    case TriggerExternalCheck(rc: RequestContext) => {
      asupUtility.load() map { asupConfig =>
        if (asupConfig.enabled) {
          logger.info("ASUP is enabled. Checking whether ASUP should be triggered for current system.")
          val configClient = new ConfigClient
          (for {
            systemId <- configurationDao.getString(ConfigPaths.SYSTEM_ID)
            isTriggered <- configClient.isExternalAsupTriggered(systemId)
            _ <-
            if (isTriggered) {
              trigger(rc)
            } else futures.FSuccess()
          } yield futures.Success()).failed.foreach { ex =>
            logger.error(s"Failed to check external ASUP trigger with error ${ex.getMessage}")
          }
        } else logger.info("ASUP is disabled. Doing nothing.")
      }
    }
  }

  /**
    * Sends all COT ASUPs through the VSA working environment operations
    */
  def sendAllCotAsups(): Future[Seq[String]] = {
    val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
    vsaWorkingEnvironmentOperations.sendAllCotAsups()
  }

  def trigger(rc: RequestContext): Future[String] = {
    logger.info(s"Triggering Asup")
    // The audit-enabled copy goes only to AsupActor; AskForAsup receives the original context.
    val auditContext = rc.copy(auditEnabled = true)
    val asupRes = for {
      // These steps run in order; if any fails, such as a path not resolving in time, the rest are
      // skipped and the Failure branch runs.
      actor <- actorSystem.actorSelection(s"akka://oncloud/user/${AsupActor.ACTOR_NAME}").resolveOne()
      // AsupActor replies with the send's own future, so the chain waits for the send and fails with it.
      asupResponse <- execute(auditContext, (ask(actor) ? AsupActor.SendAsup(auditContext)).flatMap(_.asInstanceOf[Future[Any]]), "Asup Trigger")
      listOfCotAsupsResponse <- sendAllCotAsups()
      cotAsupActor <- actorSystem.actorSelection(s"akka://oncloud/user/${AskForAsupFromVsasActor.ASK_FOR_ASUP_FROM_VSAS}").resolveOne()
      // A fire-and-forget tell wrapped in a completed future so it fits the chain; no reply is
      // awaited.
      askForAsupResponse <- Future.successful(cotAsupActor ! AskForAsup(rc))
    } yield futures.Success()
    asupRes.andThenFuture {
      case Success(_) => {
        val configClient = new ConfigClient
        logger.info(s"Deleting Asup trigger")
        for {
          systemId <- configurationDao.getString(ConfigPaths.SYSTEM_ID)
          deletedSuccess <- configClient.deleteExternalAsupTrigger(systemId)
        } yield (futures.Success())
      }
      case Failure(ex) => {
        logger.error(s"Failed to trigger ASUP with error ${ex.getMessage}")
        futures.FSuccess()
      }
    }
  }
}
