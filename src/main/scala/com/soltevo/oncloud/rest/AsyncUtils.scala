/*
 * Completes a suspended JAX-RS request from a future, for handlers that answer without the
 * BaseResource chain: with the future's value (a Response as it is) or with no content, and with
 * the failure for the exception mappers otherwise.
 */
package com.soltevo.oncloud.rest

import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

import com.soltevo.oncloud.logging.Loggable

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object AsyncUtils extends Loggable {

  /**
   * Resumes ar with the future's outcome once it completes; returns the same future, for steps
   * that follow the response.
   */
  def asyncHandleAndThen[T](future: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Future[T] =
    future andThen {
      case Success(value) => ar.resume(value)
      case Failure(t) => ar.resume(t)
    }

  /**
   * Resumes ar with 204 No Content once the future succeeds, or with its failure.
   */
  def asyncHandleNoContent[T](future: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Unit =
    future onComplete {
      case Success(_) => ar.resume(Response.noContent.build())
      case Failure(t) => ar.resume(t)
    }
}
