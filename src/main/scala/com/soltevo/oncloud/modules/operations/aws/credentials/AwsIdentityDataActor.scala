/*
 * Sends identification data to the AWS side through Cognito credentials: the setup data of this
 * system (company, site, system id, users, host, version) once, and any identity records it is
 * given. Whether the setup data went out is kept in the configuration (registered_setup_data), so it
 * is sent once per system until a Cognito identity reset clears the mark.
 */
package com.soltevo.oncloud.modules.operations.aws.credentials

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.common.configuration.{ConfigPaths, SettingsCache}
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.rest.occm.AboutImpl
import com.soltevo.oncloud.rest.occm.ConfigResource.About
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, SendIdentityDataRequest}

import scala.concurrent.Await
import scala.util.{Failure, Success}

object AwsIdentityDataActor {
  val AWS_IDENTITY_DATA_ACTOR = "AwsIdentityDataActor"

  def props() = Props(classOf[AwsIdentityDataActor])

  case class SendSetupData(requestContext: RequestContext, credentials: AwsCredentials) extends OccmActorMessage

  case class SendIdentityData(requestContext: RequestContext, credentials: AwsCredentials, records: Map[String, String]) extends OccmActorMessage

  case class ResetSetupDataSent(requestContext: RequestContext) extends OccmActorMessage

  case class SetupDataSent(requestContext: RequestContext) extends OccmActorMessage
}

class AwsIdentityDataActor extends OccmActor with AwsActorClient with SetupData with Loggable {

  import AwsIdentityDataActor._
  import context.dispatcher

  /**
   * Set while setup data is on its way, so a second SendSetupData does not send it again.
   */
  var sending = false

  def setupDataSent: Boolean = makeConfigDao().valueByKey(ConfigPaths.SETUP_DATA_SENT).exists(_.configValue == "true")

  def about(): About = Await.result(new AboutImpl().about(), SettingsCache.defaultTimeout.duration)

  override def receive: Receive = {
    case SendSetupData(requestContext, credentials) =>
      if (sending || setupDataSent) {
        logger.debug("Setup data was already sent")
      } else {
        setupData match {
          case Some(data) =>
            sending = true
            awsClient().sendIdentityData(credentials, SendIdentityDataRequest(data)).onComplete {
              case Success(_) => self ! SetupDataSent(requestContext)
              case Failure(t) =>
                logger.error("Failed to send setup data", t)
                self ! ResetSetupDataSent(requestContext)
            }
          case None =>
            logger.info("Setup data is not complete yet (company, site, system id), not sending it")
        }
      }

    case SetupDataSent(_) =>
      sending = false
      makeConfigDao().setValue(ConfigPaths.SETUP_DATA_SENT, "true")
      logger.info("Setup data sent")

    case ResetSetupDataSent(_) =>
      sending = false
      makeConfigDao().remove(ConfigPaths.SETUP_DATA_SENT)

    case SendIdentityData(requestContext, credentials, records) =>
      awsClient().sendIdentityData(credentials, SendIdentityDataRequest(records)).onComplete {
        case Success(_) => logger.debug(s"Sent identity data ${records.keys.mkString(", ")}")
        case Failure(t) => logger.error("Failed to send identity data", t)
      }

    case _ => logger.warn("Unknown message received. Ignoring")
  }
}
