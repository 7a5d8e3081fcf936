package com.soltevo.oncloud.server

import akka.actor.{ActorSystem, Terminated}
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer
import akka.http.scaladsl.server.Directives._
import com.soltevo.oncloud.common.cloudsync._
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.{OccmRoutes, PortConstants}
import com.soltevo.oncloud.server.client.CloudSyncClient
import akka.http.scaladsl.server.ExceptionHandler
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.Directive1
import com.soltevo.oncloud.server.logging.CloudSyncLoggable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success}
import scala.concurrent.duration._

object CloudSyncService extends CloudSyncLoggable {

  /**
   * These vars are null until start() assigns them, and stop() reads system, so stop() before
   * start() would fail; being implicit, they feed the route builders, Http() and the Future
   * combinators below.
   */
  implicit var system: ActorSystem = _

  implicit var materializer: ActorMaterializer = _

  implicit var ec: ExecutionContext = _

  def start(): Future[Option[Registry]] = {
    system = CloudSyncServer.actorSystem
    materializer = ActorMaterializer()
    ec = CloudSyncServer.ec

    import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._
    import argonaut.Argonaut._
    import argonaut.ArgonautShapeless._
    import argonaut.SeqCodecJsons._
    // Maps each client error type to a status, for example a CloudSyncAuthenticationError becomes
    // 401 with its message as the body; any other exception is left to akka-http's default
    // handling.
    implicit val exceptionHandler = ExceptionHandler {
      case e: CloudSyncBadRequestError => complete(BadRequest -> e.getMessage)
      case e: CloudSyncConnectionError => complete(ServiceUnavailable -> e.getMessage)
      case e: CloudSyncDecodingError => complete(InternalServerError -> e.getMessage)
      case e: CloudSyncAuthenticationError => complete(Unauthorized -> e.getMessage)
    }

    // Extracts the raw Authorization header value, rejecting requests without it
    def withToken: Directive1[String] =
      headerValueByName("Authorization")

    val route = pathPrefix("cloudsync") {
      OccmRoutes.contextRoute { context =>

        // The client shares the service's actor system and execution context, and every call below
        // also receives the context supplied by contextRoute.
        val cloudSyncHttpClient = new CloudSyncClient()(system, ec)

        // Login and signup read their request from the JSON body and need no Authorization header,
        // unlike every route after them.
        path("login") {
          post {
            entity(as[CloudSyncLoginRequest]) { r =>
              onSuccess(cloudSyncHttpClient.login(r)(context)) { result =>
                complete(result.asJson)
              }
            }
          }
        } ~
          path("signup") {
            post {
              entity(as[CloudSyncSignUpRequest]) { r =>
                onSuccess(cloudSyncHttpClient.signup(r)(context)) { result =>
                  complete(result.asJson)
                }
              }
            }
          } ~
          path("userInfo") {
            withToken { token =>
            get {
              onSuccess(cloudSyncHttpClient.userInfo(token)(context)) { result =>
                complete(result.asJson)
              }
            }
            }
          } ~
          path("licenses") {
            withToken { token =>
            get {
              onSuccess(cloudSyncHttpClient.licenses(token)(context)) { result =>
                complete(result.asJson)
              }
            }
            }
          } ~
          pathPrefix("relations" / Segment) { relationId =>
            withToken { token =>
              get {
                onSuccess(cloudSyncHttpClient.getRelationship(token, relationId)(context)) { result =>
                  complete(result.asJson)
                }
              } ~
              delete {
                onSuccess(cloudSyncHttpClient.deleteRelationship(token, relationId)(context)) { result =>
                  complete(result.asJson)
                }
              }
            }
          } ~
          path("keys") {
            // POST creates an API token key from the JSON body and GET lists the existing keys,
            // both using the caller's Authorization value.
            withToken { token =>
              post {
                entity(as[CloudSyncCreateApiTokenKeyRequest]) { r =>
                  onSuccess(cloudSyncHttpClient.createApiTokenKey(token, r)(context)) { result =>
                    complete(result.asJson)
                  }
                }
              } ~
              get {
                onSuccess(cloudSyncHttpClient.getApiTokenKeys(token)(context)) { result =>
                  complete(result.asJson)
                }
              }
            }
          } ~
          path("relations") {
            withToken { token =>
              post {
                entity(as[CloudSyncCreateRelationRequest]) { r =>
                  onSuccess(cloudSyncHttpClient.createRelationship(token, r)(context)) { result =>
                    complete(result.asJson)
                  }
                }
              } ~
              get {
                // The dataBroker header is optional, so its absence passes None to the client
                // rather than rejecting the request.
                optionalHeaderValueByName("dataBroker") { brokerIdO =>
                  onSuccess(cloudSyncHttpClient.getRelationships(token, brokerIdO)(context)) { result =>
                    complete(result.asJson)
                  }
                }
              }
            }
          } ~
          pathPrefix("data-brokers" / Segment) { brokerId =>
            withToken { token =>
              delete {
                onSuccess(cloudSyncHttpClient.deleteDataBroker(token, brokerId)(context)) { result =>
                  complete(result.asJson)
                }
              }
            }
          } ~
          path("data-brokers") {
            withToken { token =>
              post {
                entity(as[CloudSyncCreateDataBrokerRequest]) { r =>
                  onSuccess(cloudSyncHttpClient.createDataBroker(token, r)(context)) { result =>
                    complete(result.asJson)
                  }
                }
              } ~
              get {
                optionalHeaderValueByName("dataBroker") { brokerIdO =>
                  onSuccess(cloudSyncHttpClient.getDataBrokers(token, brokerIdO)(context)) { result =>
                    complete(result.asJson)
                  }
                }
              }
            }
          }
      }
    }

    // The port is kept as a string in Registry, so it is converted back with toInt when binding.
    val cloudSyncRegistry = Registry(serviceName = "cloudsync", ip = "127.0.0.1", port = PortConstants.cloudSyncServicePort.toString)
    // Registration runs only after the bind succeeds, so a failed bind skips it; andThen only logs
    // and hands back the same future, so the caller still sees the failure.
    Http().bindAndHandle(route, cloudSyncRegistry.ip, cloudSyncRegistry.port.toInt)
      .flatMap(_ => RegistryDao.registerService(cloudSyncRegistry)) andThen {
      case Success(_) =>
        logger.info(s"CloudSync server bound successfully to ${cloudSyncRegistry.ip}:${cloudSyncRegistry.port}")
      case Failure(e) =>
        logger.error(s"Failed setting up CloudSync server at ${cloudSyncRegistry.ip}:${cloudSyncRegistry.port}", e)
    }
  }

  def stop(): Terminated = {
    // This deregister-then-terminate chain is not awaited itself; the blocking happens on
    // whenTerminated below.
    RegistryDao.deRegisterService("cloudsync").andThen { case _ =>
      system.terminate()
    }
    // Waits at most 10 seconds for the actor system to finish and throws a TimeoutException if it
    // has not by then.
    Await.result(system.whenTerminated, 10 seconds)
  }

}
