/*
 * Logging hooks for the mediator pipeline: the request and response tracers log at debug level and
 * return their argument unchanged, so they fit as pipeline stages; errors log at error level.
 */
package com.soltevo.oncloud.simplicator.client.mediator

import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import spray.http.{HttpResponse, HttpRequest}

object MediatorClientTracer {

  def traceRequest(request: HttpRequest): HttpRequest = {
    DebugLogger.mediator.logger.debug(s"[Request] $request")
    request
  }

  def traceResponse(response: HttpResponse): HttpResponse = {
    DebugLogger.mediator.logger.debug(s"[Response] $response")
    response
  }

  def traceResponseError(error: String): Unit =
    DebugLogger.mediator.logger.error(s"[ResponseError]  $error")

}
