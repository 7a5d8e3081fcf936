/*
 * The spray-routing base of every simplicator route trait: the directives, the OCCM context read
 * from the X-* headers the simplicator clients send, and the two ways a route answers with the
 * outcome of a service call. A String result is the response body; a File result is sent as an
 * attachment named after the file. A failure becomes the status the clients' HttpInvoker turns
 * back into the matching exception: 401 for authentication, 599 for a lost connection, 400 for a
 * bad request and 500 otherwise, with the exception's message as the body.
 */
package com.soltevo.oncloud.simplicator.server

import java.io.File
import java.net.URI

import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorBadRequestException, SimplicatorConnectionException}
import spray.http.HttpHeaders.`Content-Disposition`
import spray.http.{HttpEntity, MediaTypes, StatusCode, StatusCodes}
import shapeless.{::, HNil}
import spray.routing.{Directive1, Directives, Route}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait ServerRoutes extends Directives {

  /**
   * Runs the service calls' continuations; supplied by the server that binds the routes.
   */
  implicit def ec: ExecutionContext

  /**
   * The request's OCCM context; a missing header gives an empty name or false.
   */
  def withOccmContext: Directive1[OccmContext] =
    (optionalHeaderValueByName("X-Action-Name") & optionalHeaderValueByName("X-Caller-Name") &
      optionalHeaderValueByName("X-Request-Id") & optionalHeaderValueByName("X-Audit-Enabled") &
      optionalHeaderValueByName("X-Simulation")).hmap {
      case actionName :: caller :: requestId :: auditEnabled :: simulation :: HNil =>
        OccmContext(actionName.getOrElse(""), caller.getOrElse(""), requestId.getOrElse(""),
          auditEnabled.exists(_.toBoolean), simulation.exists(_.toBoolean))
    }

  def onSuccessReturnString(result: => Future[String]): Route =
    onComplete(result) {
      case Success(body) => complete(body)
      case Failure(e) => complete(failureStatus(e), Option(e.getMessage).getOrElse(e.toString))
    }

  def onSuccessGetFile(result: => Future[File]): Route =
    onComplete(result) {
      case Success(file) =>
        respondWithHeader(`Content-Disposition`("attachment", Map("filename" -> file.getName))) {
          complete(HttpEntity(MediaTypes.`application/octet-stream`, java.nio.file.Files.readAllBytes(file.toPath)))
        }
      case Failure(e) => complete(failureStatus(e), Option(e.getMessage).getOrElse(e.toString))
    }

  /**
   * A proxy header's value as a URI; an absent or empty header means no proxy.
   */
  def toUri(proxy: Option[String]): Option[URI] = proxy.filter(_.trim.nonEmpty).map(url => new URI(url.trim))

  private def failureStatus(e: Throwable): StatusCode = e match {
    case _: SimplicatorAuthenticationException => StatusCodes.Unauthorized
    case _: SimplicatorConnectionException => StatusCodes.NetworkConnectTimeout
    case _: SimplicatorBadRequestException => StatusCodes.BadRequest
    case _ => StatusCodes.InternalServerError
  }
}
