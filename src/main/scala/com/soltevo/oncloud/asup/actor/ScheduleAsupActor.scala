/*
 * Runs scheduled ASUP delivery. When the actor gets a ScheduleAsup message, it builds a fresh
 * AsupSender, using a timeout read from configuration, and hands that sender's runAsupTask to
 * execute under the label "Send Asup". AsupSender mixes in many traits that collect logs, dumps
 * and environment details and package them. Its runAsupTask first builds the ASUP file as not
 * user-triggered, then sends it to the loaded URL and deletes it.
 */
package com.soltevo.oncloud.asup.actor

import akka.actor.{OccmActor, Props}
import akka.util.Timeout
import com.soltevo.oncloud.asup._
import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl, AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.rest.occm.AboutBuild
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.OnPremWorkingEnvironmentGeneral

import spray.http.HttpResponse
import scala.concurrent.duration._

import java.util.concurrent.TimeUnit

import scala.concurrent.Future
import scala.language.postfixOps

object ScheduleAsupActor {
  val SCHEDULE_ASUP_SERVICE = "ScheduleASUPService"
  def props(): Props = Props(new ScheduleAsupActor)

  /**
    * Triggers the ASUP packaging and delivery to the configured back-end
    */
  case class ScheduleAsup(requestContext: RequestContext) extends OccmActorMessage

  /**
   * The implicit timeout comes from the caller; the actor supplies the configured default timeout,
   * in whole seconds.
   */
  class AsupSender(val awsFacade: AwsFacade)
                  (implicit val timeout: Timeout)
    extends VsaInstanceLogsKeeper with BackupOperations with MySqlDumper with AsupPacker with XHeaderFile with AsupVsaInfoCollector
      with AboutBuild with AsupOnPremInfoController with OnPremWorkingEnvironmentGeneral with AsupConfigurator with AsupHttpSender
      with AsupIdentityDataCollector with ServerLogs with Loggable {

    // Override envMode from BackupOperations
    override def envMode: String = SimplicatorSettings.envMode.toString

    /**
     * A new facade is made for every sender, so each scheduled delivery gets its own.
     */
    implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()
    // Scheduled delivery is not user-triggered
    implicit val userTriggered: Boolean = false

    val workingEnvironmentOperations = new GeneralWorkingEnvironmentOperations
    /**
     * Only the first result of the lookup is kept, and an empty result gives None.
     */
    override def cifsConfiguration(zapiCredentials: ZapiCredentials, svmName: String, name: String): Future[Option[CIFSConfigurationResponse]] = {
      workingEnvironmentOperations.cifsConfiguration(zapiCredentials, svmName, name) map (_ headOption)
    }

    /**
     * The flatMap makes sending wait until the file is built. If packing fails, nothing is sent
     * and the returned future fails.
     */
    def runAsupTask(): Future[HttpResponse]  = {
        val url = load.url
        logger.info(s"sending ASUP to $url with ${requestContext.requestId}")
        asupFile(userTriggered) flatMap (asupFile => sendAndDelete(url, asupFile, userTriggered))
    }
  }
}

class ScheduleAsupActor extends OccmActor {
  import ScheduleAsupActor._
  def asupSender(): AsupSender = {
    // The duration is truncated to whole seconds, so a configured value of 2 minutes becomes 120
    // seconds.
    implicit val timeout: Timeout = (ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS) seconds)
    new AsupSender(new AwsFacadeImpl())
  }
  override def receive = {
    case ScheduleAsup(requestContext) => {
      // A new sender is built for each message, so deliveries share no sender state.
      val asupSenderVar = asupSender
      execute(requestContext, asupSenderVar.runAsupTask, "Send Asup", Map("url" -> s"${asupSenderVar.load.url}"))
    }
    // Any other message is silently ignored.
    case _ =>
  }
}
