/*
 * Serves the active-directory HTTP endpoints: connectivity checks and authentication are passed to
 * ADHandler, and stored entries are listed, created, updated and deleted through DBHandler.
 * start() must run before anything else, because it fills the shared implicit actor system,
 * materializer and execution context that the routes and stop() rely on. It binds the routes on a
 * fixed local address and then registers that address in the service registry. stop() deregisters
 * the service, terminates the actor system and blocks until termination ends.
 */
package com.soltevo.oncloud.server

import akka.actor.{ActorSystem, Terminated}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import com.soltevo.oncloud.common.activeDirectory._
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.OccmRoutes
import com.soltevo.oncloud.server.dbOperations.DBHandler
import com.soltevo.oncloud.server.ldap.ADHandler
import com.soltevo.oncloud.server.logging.ActiveDirectoryLoggable

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success}

object ActiveDirectoryService extends ActiveDirectoryLoggable {
  import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._
  import argonaut.Argonaut._
  import argonaut.ArgonautShapeless._
  import argonaut.SeqCodecJsons._
  /**
   * Stays null until start() assigns it, so calling stop() before start() would dereference null.
   */
  implicit var system: ActorSystem = _
  implicit var materializer: ActorMaterializer= _
  implicit var ec: ExecutionContext= _

  def start(): Future[Option[Registry]]= {
    system = ActiveDirectoryServer.actorSystem
    materializer = ActorMaterializer()
    ec = ActiveDirectoryServer.ec

    // Routes are tried in order: /check and /authenticate first, then any GET or POST under the
    // prefix. DELETE and PUT are not accepted by this branch, so they fall through to the id-based
    // branch below.
    val route = pathPrefix("active-directory") {
      OccmRoutes.contextRoute { ctx =>
        path("check") {
          post {
            entity(as[ConnectivityRequest]) { r =>
              onComplete(ADHandler.checkConnectivity(r)(ctx, ec, system)) {
                case Failure(e: AuthenticationError) => complete((Unauthorized, "Failed to authenticate: " + e.getMessage))
                // Here a connection failure maps to 408, while the authenticate route maps the
                // same error to 400.
                case Failure(e: CommunicationError) => complete((RequestTimeout, "Failed to connect: " + e.getMessage))
                case Failure(ex) => complete((InternalServerError, "Failed to authenticate: " + ex.getMessage))
                case Success(_) => complete("connected")
              }
            }

          }

        } ~ path("authenticate") {
            post {
              entity(as[AuthenticateRequest]) { r =>
                onComplete(ADHandler.authenticate(r)(ctx, ec, system)) {
                  case Failure(e: AuthenticationError) => complete((Unauthorized, "Failed to authenticate: " + e.getMessage))
                  case Failure(e: CommunicationError) => complete((BadRequest, "Failed to connect: " + e.getMessage))
                  case Failure(ex) => complete((InternalServerError, "Failed to authenticate: " + ex.getMessage))
                  case Success(_) => complete("connected")
                }
              }
            }
          } ~
          get {
            // A new DBHandler is created for each request, so no handler state carries over
            // between calls.
            onComplete(new DBHandler().get()) {
              case Failure(ex) => complete((InternalServerError, s"An error occurred: ${ex.getMessage}"))
              case Success(result) => complete(result.asJson)
            }
          } ~
          post {
            entity(as[ActiveDirectoryEntry]) { (entry: ActiveDirectoryEntry) =>
              onComplete(new DBHandler().insert(entry)) {
                case Failure(ex) => complete((InternalServerError, s"An error occurred: ${ex.getMessage}"))
                case Success(result) => complete(result.asJson)
              }
            }
          }
      }

    } ~
      path("active-directory" / Remaining) { entryPublicId: String =>
        OccmRoutes.contextRoute { implicit ctx =>
          delete {
            onComplete(new DBHandler().delete(entryPublicId)) {
              case Failure(ex) => complete((InternalServerError, s"An error occurred: ${ex.getMessage}"))
              case Success(result) => complete(result.asJson)
            }
          } ~ put {
            entity(as[ActiveDirectoryEntryUpdate]) {
              entry =>
                onComplete(new DBHandler().update(entryPublicId, entry)) {
                  case Failure(ex) => complete((InternalServerError, s"An error occurred: ${ex.getMessage}"))
                  case Success(result) => complete(result.asJson)
                }
            }
          }
        }
      }

    val adRegistry = Registry(serviceName = "active-directory", ip = "127.0.0.1", port = "25012")
    // The service is registered only after binding succeeds. If binding or registration fails, the
    // returned future fails and the error is logged.
    Http().bindAndHandle(route, adRegistry.ip, adRegistry.port.toInt)
      .flatMap(_ => RegistryDao.registerService(adRegistry))
      .andThen {
        case Success(_) => logger.info(s"Audit server bound successfully to ${adRegistry.ip}:${adRegistry.port}")
        case Failure(e) => logger.error(s"Failed setting up audit server at ${adRegistry.ip}:${adRegistry.port}", e)
      }
  }

  def stop(): Terminated = {
    RegistryDao.deRegisterService("active-directory")
      .andThen { case _ => system.terminate() }

    // Termination is only requested after deregistration completes. This call waits up to 10
    // seconds for the system to end and throws a timeout if it has not, including when
    // deregistration never completes.
    Await.result(system.whenTerminated, 10 seconds)
  }

}
