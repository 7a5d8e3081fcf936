/*
 * Serves a small HTTP API whose POST endpoints each forward a request to a single actor and return
 * its reply as JSON. Each handler asks the actor with the given timeout. A failed or timed-out
 * reply becomes a 500 response with the exception message. startService must run before any
 * request is handled, because it assigns the materializer, execution context and actor that the
 * routes and futures use. It then binds on loopback and, only after the bind succeeds, registers
 * the service.
 */
package com.soltevo.oncloud.cognito

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes.InternalServerError
import akka.http.scaladsl.server.Directives.{complete, onComplete, parameters, path, _}
import akka.http.scaladsl.server.Route
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import argonaut.Argonaut._
import argonaut.EncodeJson
import com.soltevo.oncloud.common.configuration.SettingsCache.defaultTimeout
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.CommonLoggable
import com.soltevo.oncloud.common.utils.PortConstants.cognitoServicePort
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait CognitoRestService extends CommonLoggable {
  import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._
  import CognitoActor._
  import com.soltevo.oncloud.common.utils.OccmRoutes._
  import argonaut.ArgonautShapeless._

  implicit def actorSystem: ActorSystem
  implicit var materializer: ActorMaterializer
  implicit var ec: ExecutionContext
  var cognitoActor: ActorRef

  /**
   * f is by-name, so the ask runs only when a request reaches this route, not when the route is
   * built.
   */
  def processRequest[T: EncodeJson](f: => Future[T]): Route = {
    onComplete(f) {
      case Failure(ex) =>
        complete((InternalServerError, s"An error occurred in Config service: ${ex.getMessage}"))
      case Success(results) => complete(results.asJson)
    }
  }

  /**
   * One Timeout bounds every ask below, so a slow actor reply fails the future and the client gets
   * a 500.
   */
  val route: Timeout => Route = (timeout: Timeout) => {
    path("create_credentials") {
      post {
        // force_creation is required and must parse as a Boolean, otherwise the request is
        // rejected before the actor is asked.
        parameters('force_creation.as[Boolean]) { (forceCreation) =>
          contextRoute { requestInfo =>
            processRequest((cognitoActor ? CreateCredentials(requestInfo, forceCreation))(timeout).mapTo[AwsCredentials])
          }
        }
      }
    } ~ path("reset_identity") {
      post {
        contextRoute { requestInfo =>
          processRequest((cognitoActor ? ResetIdentity(requestInfo))(timeout).mapTo[String])
        }
      }
    } ~ path("reset_credentials_cache") {
      post {
        contextRoute { requestInfo =>
          processRequest((cognitoActor ? CredentialsStateReset(requestInfo))(timeout).mapTo[String])
        }
      }
    }
  }

  /**
    * To start up the cognito service
    *
    * @return Future[Option[Registry]]
    */
  def startService(): Future[Option[Registry]] = {
    // These vars must be set first, since the route sends to cognitoActor and flatMap below needs
    // ec.
    materializer = ActorMaterializer()
    ec = actorSystem.dispatcher
    cognitoActor = actorSystem.actorOf(CognitoActor.props(), COGNITO_ACTOR)
    val cognitoRegistry = Registry(serviceName = "cognito",
      ip = "127.0.0.1",
      port = cognitoServicePort.toString)

    // A failed bind skips registration and fails the returned future. andThen only logs the
    // outcome and passes the result through unchanged.
    Http().bindAndHandle(
      route(defaultTimeout),
      cognitoRegistry.ip,
      cognitoRegistry.port.toInt).flatMap { _ =>
      RegistryDao.registerService(cognitoRegistry)
    }.andThen {
      case Success(_) => logger.info(s"Cognito server bound successfully to ${cognitoRegistry.ip}:${cognitoRegistry.port}")
      case Failure(e) =>
        logger.error(s"Failed setting up cognito server at ${cognitoRegistry.ip}:${cognitoRegistry.port}", e)
    }
  }
}
