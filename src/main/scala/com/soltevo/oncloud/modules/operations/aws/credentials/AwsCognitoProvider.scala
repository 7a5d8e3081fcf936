/*
 * Obtains AWS credentials from a Cognito actor and forwards setup or identity data to an
 * identity-data actor, both found by path in the server's actor system. Both send methods go
 * through sendCognitoData, which contacts no actor unless the config DAO reports ASUP enabled.
 * When it is, credentials are requested first and then used to build the outgoing message. Reload
 * and reset talk to the credentials actor, and reset then clears the setup-data-sent flag on the
 * identity-data actor.
 */
package com.soltevo.oncloud.modules.operations.aws.credentials

import akka.actor.ActorSelection
import akka.pattern.ask
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoActor._
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsIdentityDataActor.{ResetSetupDataSent, SendSetupData}
import com.soltevo.oncloud.server.OccmServer.ec
import com.soltevo.oncloud.server.{OccmServer, TaskScheduling}
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials

import scala.concurrent.Future
import scala.util.{Failure, Success}

object AwsCognitoProvider {
  case class ConnectionException(message: String) extends RuntimeException(message)

  def apply(): AwsCognitoProvider = new AwsCognitoProvider()
}

class AwsCognitoProvider extends Loggable with DaoFactory {

  /**
   * Implicit timeout for every resolveOne and ask below; a slower lookup or reply fails the
   * returned future.
   */
  implicit val akkaTimeout = TaskScheduling.configTimeout

  /**
   * Lazy, so the path is only looked up on first use; if no actor is running there, resolveOne
   * fails the future.
   */
  lazy val credentialsActorSelection: ActorSelection = OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$AWS_COGNITO_ACTOR")
  lazy val identityDataActorSelection: ActorSelection = OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/${AwsIdentityDataActor.AWS_IDENTITY_DATA_ACTOR}")

  def sendSetupData(): Future[String] = {
    sendCognitoData((creds: AwsCredentials) => SendSetupData(requestContext, creds))
  }

  def sendData(records: Map[String, String]): Future[String] = {
    sendCognitoData((creds: AwsCredentials) => AwsIdentityDataActor.SendIdentityData(requestContext, creds, records))
  }

  def reloadIdentity(): Future[Any] = {
    // The stored identity is read inside flatMap, so a missing identity fails the returned future
    // instead of throwing to the caller.
    credentialsActorSelection.resolveOne().flatMap(_ ? ReloadIdentity(requestContext, makeConfigDao.identity.getOrElse(throw new RuntimeException("Attempting to trigger cognito identity reload while no value is present to be reloaded"))))
  }

  /**
    * Attempts to reset the Cognito system by clearing out the setup data sent flag and requesting the identity
    * actor to reset itself.
    */
  def resetIdentity(): Future[String] = {
    // ResetSetupDataSent is a tell sent only after the reset reply, so success means it was sent,
    // not that it was handled.
    credentialsActorSelection.resolveOne()
      .flatMap(_ ? ResetIdentity(requestContext))
      .flatMap(_ => identityDataActorSelection.resolveOne().map(_ ! ResetSetupDataSent(requestContext)).map(_ => futures.Success))
      .andThen {
        case Success(_) => logger.info("Successfully reset Cognito identity")
        case Failure(t) => logger.error("Failed to reset Cognito identity", t)
      }
  }

  def sendCognitoData(f: (AwsCredentials) => Any): Future[String] = {
    // When ASUP is disabled, FSuccess is returned and no credentials are created.
    if (makeConfigDao.isAsupEnabled) {
      createCredentials().flatMap { creds =>
        val actorF = identityDataActorSelection.resolveOne()
        val af = actorF.map(_ ! f(creds))
        af andThen {
          case Success(_) => logger.debug("Cognito data successfully sent")
          case Failure(t) => logger.error("Failed to send Cognito data", t)
        } map { _ => futures.Success }
      }
    }
    else FSuccess
  }

  def createCredentials(): Future[AwsCredentials] = {
    val actorF = credentialsActorSelection.resolveOne()
    // TODO this future's failures should be handled appropriately
    actorF.flatMap(_ ? CreateCredentials(requestContext)).mapTo[AwsCredentials] andThen {
      case Success(_) => logger.debug(s"Successfully created AWS Cognito creds")
    }
  }
}
