/*
 * Builds loggable snapshots of outgoing WS requests and incoming responses and writes them to a
 * dedicated tracer logger. Request bodies that parse as JSON objects have their fields scrubbed
 * first. setLogState switches the logger between DEBUG and INFO, which decides whether request and
 * response traces appear.
 */
package com.soltevo.oncloud.server.client

import argonaut.Argonaut._
import argonaut.{Json, Parse}
import com.soltevo.oncloud.common.utils.Scrubber
import com.soltevo.oncloud.server.logging.CloudSyncLoggable
import org.apache.log4j.Level
import play.api.libs.ws.{InMemoryBody, WSRequest, WSResponse}

object CloudSyncRequest {
  val emptyJsonFields: Map[JsonField, Json] = Map.empty[JsonField, Json]

  def apply(request: WSRequest) = {
    val body = request.body match {
      // Bodies not held in memory are traced as an empty string.
      case body: InMemoryBody => body.bytes.utf8String
      case _ => ""
    }
    // Yields None for empty text, invalid JSON or non-object JSON such as [1,2].
    val bodyJS = Parse.parseOption(body).flatMap(js => js.obj)
    val fieldsJS = bodyJS.map(jo => jo.toMap)
    // JSON object bodies are scrubbed; any other body is kept as it is
    val scurbbedData = fieldsJS.fold(body) { fields =>
      Scrubber.jsonScrub(fields)
    }
    val tracedHeaders = request.headers.map { case (name, values) =>
      if (name.equalsIgnoreCase("Authorization")) name -> values.map(_ => "*****") else name -> values
    }
    new CloudSyncRequest(request.url, tracedHeaders, scurbbedData)
  }
}

object CloudSyncResponse {
  def apply(response: WSResponse) = new CloudSyncResponse(response.status, response.allHeaders, response.body)
}

case class CloudSyncRequest(url: String, headers: Map[String, Seq[String]], body: String)
case class CloudSyncResponse(status: Int, headers: Map[String, Seq[String]], body: String)

object CloudSyncRestClientTracer extends CloudSyncLoggable("com.soltevo.oncloud.protocol.debug.cloudsync") {
  def setLogState(debugFlag: Boolean): Unit = {
    // At INFO the debug traces below are suppressed.
    if (debugFlag) logger.setLevel(Level.DEBUG)
    else logger.setLevel(Level.INFO)
  }

  def traceRequest(request: WSRequest) = {
    // The message, including parsing and scrubbing, is built before the logger checks its level.
    logger.debug(s"[Request] ${CloudSyncRequest(request)}")
  }

  def traceResponse(response: WSResponse) = {
    logger.debug(s"[Response] ${CloudSyncResponse(response)}")
  }

  def traceResponseError(error: String) = {
    logger.error(s"[ResponseError]  ${error}")
  }
}
