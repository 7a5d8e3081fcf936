/*
 * Serves the audit REST API over Akka HTTP, with Argonaut JSON for request and response bodies.
 * The route tree under /audit sends group and record writes to AuditWriteExecutor and reads to
 * AuditReadExecutor, and answers any failed future with a 500 that carries the exception message.
 * start sets the shared implicit actor system, materializer and execution context, binds on
 * loopback and registers the service. stop deregisters the service and shuts the actor system
 * down, so it relies on start having run first.
 */
package com.soltevo.oncloud.server

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.util.{ Failure, Success }

import akka.actor.Terminated
import akka.http.scaladsl.Http
import akka.http.scaladsl.coding.Gzip
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import argonaut.Argonaut._
import argonaut.ArgonautShapeless._
import argonaut.SeqCodecJsons._
import argonaut._

import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.serviceregistry.{ Registry, RegistryDao }
import com.soltevo.oncloud.common.utils.PortConstants
import com.soltevo.oncloud.server.logging.AuditLoggable
import com.soltevo.oncloud.server.utils.{ AuditReadExecutor, AuditWriteExecutor }

import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._

object AuditRestService extends AuditLoggable {

  /**
   * These three fields stay null until start assigns them; stop dereferences system directly.
   */
  implicit var system: akka.actor.ActorSystem = _
  implicit var materializer: ActorMaterializer = _
  implicit var ec: scala.concurrent.ExecutionContext = _

  def process[T: EncodeJson](results: Seq[T]): Json = {
    results.asJson
  }

  /**
   * f is by-name, so each request that reaches this route evaluates it again and gets a fresh
   * future rather than a shared result.
   */
  def processRequest[T: EncodeJson](f: => Future[T]): Route = {
    onComplete(f) {
      case Failure(ex) =>
        complete((StatusCodes.InternalServerError, s"An error occurred in Audit service: ${ex.getMessage}"))
      case Success(results) =>
        complete(results.asJson)
    }
  }

  val route = {
    pathPrefix("audit") {
      pathPrefix("groups") {
        // requests to /audit/groups/*
        path("raw" / Segment) { requestId =>
          onComplete(AuditReadExecutor.fetchRawGroup(requestId)) {
            case Failure(ex) =>
              complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
            case Success(result) =>
              complete(result.asJson)
          }
        } ~
          path("actionParameters") {
            post {
              entity(as[AddAuditActionParameters]) { request =>
                onComplete(AuditWriteExecutor.complete(
                  request
                )) {
                  case Failure(ex) =>
                    complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
                  case Success(results) =>
                    complete(results)
                }
              }
            }
          } ~
          post {
            entity(as[AddAuditGroupRequest]) { request =>
              onComplete(AuditWriteExecutor.complete(
                request
              )) {
                case Failure(ex) =>
                  complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
                case Success(results) =>
                  complete(results)
              }
            }
          } ~
          put {
            entity(as[CloseAuditGroupRequest]) { request =>
              onComplete(AuditWriteExecutor.complete(
                request
              )) {
                case Failure(ex) =>
                  complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
                case Success(results) =>
                  complete(results)
              }
            }
          }
      } ~
        pathPrefix("records") {
          // requests to /audit/records/*
          path("raw" / IntNumber) { groupId =>
            onComplete(AuditReadExecutor.fetchRawRecords(groupId)) {
              case Failure(ex) =>
                complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
              case Success(result) =>
                complete(result.asJson)
            }
          } ~
            post {
              entity(as[AddAuditGroupRecordRequest]) { request =>
                onComplete(AuditWriteExecutor.complete(
                  request
                )) {
                  case Failure(ex) =>
                    complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
                  case Success(results) =>
                    complete(results)
                }
              }
            }
        } ~
        encodeResponseWith(Gzip) {
          get {
            parameterMultiMap { params =>
              onComplete(AuditReadExecutor.fetchRecords(params)) {
                case Failure(ex) =>
                  complete((StatusCodes.InternalServerError, s"An error occurred: ${ex.getMessage}"))
                case Success(results) =>
                  complete(results.asJson)
              }
            }
          }
        } ~
        (post & pathEndOrSingleSlash) {
          processRequest {
            AuditWriteExecutor.closeAllInProgress()
          }
        }
    }
  }

  def start() = {
    // system must be assigned before ActorMaterializer(), which takes the implicit actor system.
    system = AuditServer.actorSystem
    materializer = ActorMaterializer()
    ec = AuditServer.ec
    val auditRegistry = Registry(
      serviceName = "audit",
      ip = "127.0.0.1",
      port = PortConstants.auditServicePort.toString
    )
    // flatMap runs registration only after the bind succeeds. andThen logs a failure from either
    // step without changing the returned future.
    Http().bindAndHandle(
      route,
      auditRegistry.ip,
      auditRegistry.port.toInt
    ) flatMap { binding =>
        RegistryDao.registerService(auditRegistry)
      } andThen {
        case Success(_) =>
          logger.info(s"Audit server bound successfully to ${auditRegistry.ip}:${auditRegistry.port}")
        case Failure(e) =>
          logger.error(s"Failed setting up audit server at ${auditRegistry.ip}:${auditRegistry.port}", e)
      }
  }

  def stop(): Terminated = {
    // The system is terminated only after deregistration completes. The returned future is not
    // awaited here.
    RegistryDao deRegisterService "audit" andThen {
      case _ => system.terminate()
    }
    // Blocks the caller for up to 10 seconds and throws a TimeoutException if the system has not
    // terminated by then.
    Await.result(system.whenTerminated, 10.seconds)
  }
}
