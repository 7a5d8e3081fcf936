/*
 * Logs Azure REST traffic to the Azure debug logger by turning Play WS requests and responses into
 * plain case classes whose printed form becomes the log line. Request headers have the
 * Authorization value masked before logging, and error text goes to the error level.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import play.api.libs.ws.{InMemoryBody, WSRequest, WSResponse}

object AzureRequest {
  def apply(request: WSRequest): AzureRequest = {
    AzureRequest(
      url = request.url,
      headers = request.headers,
      body = request.body match {
        case InMemoryBody(bytes) => bytes.utf8String
        // Bodies not held in memory, such as streamed or empty ones, are logged as an empty
        // string.
        case _ => ""
      }
    )
  }
}

object AzureResponse {
  def apply(response: WSResponse): AzureResponse = {
    AzureResponse(response.status, response.allHeaders, response.body)
  }
}

case class AzureRequest(url: String, headers: Map[String, Seq[String]], body: String)

case class AzureResponse(status: Int, headers: Map[String, Seq[String]], body: String)

object AzureRestClientTracer {

  def traceRequest(request: WSRequest): Unit = {
    val traced = AzureRequest(request)
    // keep credentials out of the debug log
    val redacted = traced.copy(headers = traced.headers.map {
      // The name matches in any case, for example authorization, and only its values are replaced
      // while the header name stays visible.
      case (name, _) if name.equalsIgnoreCase("Authorization") => name -> Seq("***")
      case other => other
    })
    DebugLogger.azure.logger.debug(s"[Request] $redacted")
  }

  def traceResponse(response: WSResponse): Unit = {
    DebugLogger.azure.logger.debug(s"[Response] ${AzureResponse(response)}")
  }

  def traceResponseError(error: String): Unit = {
    DebugLogger.azure.logger.error(s"[ResponseError]  $error")
  }

}
