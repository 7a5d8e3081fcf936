/*
 * Serves a POST /send-record endpoint that reads a JSON KinesisRecordRequest, sends it through
 * KinesisExecutor and replies with the resulting string, or with a 500 carrying the exception
 * message. startService must run first, because it fills the implicit materializer and execution
 * context that the binding and the future callbacks rely on. It then binds to the loopback address
 * on the Kinesis service port and registers the service only after the bind succeeds.
 */
package com.soltevo.oncloud.kinesis

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._
import com.soltevo.oncloud.common.utils.{CommonLoggable, OccmRoutes, PortConstants}
import argonaut.ArgonautShapeless._
import com.soltevo.oncloud.simplicator.client.aws.Messages.KinesisRecordRequest

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait KinesisRestService extends CommonLoggable {

  implicit def actorSystem: ActorSystem
  /**
   * Both stay null until startService assigns them.
   */
  implicit var materializer: ActorMaterializer = _
  implicit var ec: ExecutionContext = _

  /**
   * Being a def, each request that reaches send builds a fresh executor, and with it a new
   * CognitoClient.
   */
  def kinesisExecutor = new KinesisExecutor()

  val route =
    path("send-record") {
      post {
        entity(as[KinesisRecordRequest]) { record =>
          OccmRoutes.contextRoute { implicit reqInfo =>
            onComplete(kinesisExecutor.send(record)) {
              case Failure(ex) => complete(StatusCodes.InternalServerError -> s"An error occurred: ${ex.getMessage}")
              case Success(results) => complete(results)
            }
          }
        }
      }
    }

  def startService(): Future[Option[Registry]] = {
    materializer = ActorMaterializer()
    ec = actorSystem.dispatcher
    val kinesisRegistry = Registry(serviceName = "kinesis", ip = "127.0.0.1", port = PortConstants.kinesisServicePort.toString)

    // A failed registration also fails the returned future, even when the bind itself succeeded.
    Http()
      .bindAndHandle(route, kinesisRegistry.ip, kinesisRegistry.port.toInt)
      .flatMap(_ => RegistryDao.registerService(kinesisRegistry))
      .andThen {
        case Success(_) => logger.info(s"Kinesis server bound successfully to ${kinesisRegistry.ip}:${kinesisRegistry.port}")
        case Failure(e) => logger.error(s"Failed setting up Kinesis server at ${kinesisRegistry.ip}:${kinesisRegistry.port}", e)
      }
  }
}
