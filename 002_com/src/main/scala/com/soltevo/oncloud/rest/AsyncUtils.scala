/*
 * Completes a suspended JAX-RS response from a future outside the resource machinery: with the
 * future's value, or with its failure (which the exception mappers turn into an error response),
 * or with an empty 204 when only completion matters.
 */
package com.soltevo.oncloud.rest

import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

import com.soltevo.oncloud.logging.Loggable

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object AsyncUtils extends Loggable {

  def asyncHandleAndThen[T](future: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Future[T] =
    future andThen {
      case Success(value) => ar.resume(value)
      case Failure(e) => ar.resume(e)
    }

  def asyncHandleNoContent[T](future: Future[T], ar: AsyncResponse)(implicit ec: ExecutionContext): Unit =
    future onComplete {
      case Success(_) => ar.resume(Response.noContent.build())
      case Failure(e) => ar.resume(e)
    }
}
