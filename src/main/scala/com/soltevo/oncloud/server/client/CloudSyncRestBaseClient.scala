/*
 * Builds JSON requests for the Cloud Sync service and runs them through one shared pipeline.
 * Subclasses create a request with get, delete, post or put, then pass it to send. send adds the
 * Accept header, and the Authorization header when a token is given. pipeline applies the caller's
 * proxy, traces the request and response, and maps non-fatal failures to a connection error.
 */
package com.soltevo.oncloud.server.client

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.soltevo.oncloud.common.cloudsync.CloudSyncConnectionError
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.server.logging.CloudSyncLoggable
import com.typesafe.config.ConfigFactory
import play.api.http.Writeable
import play.api.libs.ws._
import play.api.libs.ws.ahc.AhcWSClient
import play.api.mvc.Codec

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

abstract class CloudSyncRestBaseClient(implicit val actorSystem: ActorSystem, ec: ExecutionContext) extends CloudSyncLoggable {
  implicit val materializer = ActorMaterializer()(actorSystem)
  val client: WSClient = AhcWSClient()(materializer)
  /**
   * Read from the loaded config in whole seconds, so a setting of 30 seconds gives an implicit
   * 30-second Timeout.
   */
  val duration = ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS)
  implicit val timeout = Timeout.durationToTimeout(duration.seconds)

  protected def logRequest(request: WSRequest): WSRequest = {
    CloudSyncRestClientTracer.traceRequest(request)
    request
  }

  protected def logResponse(response: WSResponse): WSResponse = {
    CloudSyncRestClientTracer.traceResponse(response)
    response
  }

  protected def get(url: String): WSRequest =
    client.url(url).withMethod("GET")

  protected def delete(url: String): WSRequest =
    client.url(url).withMethod("DELETE")

  protected def post(url: String): WSRequest =
    client.url(url).withMethod("POST").withHeaders("Content-Type" -> "application/json")

  protected def post(url: String, content: String): WSRequest =
    // The body is written as UTF-8 text under the explicit JSON Content-Type.
    client.url(url).withHeaders("Content-Type" -> "application/json").withMethod("POST").withBody(content)(Writeable.wString(Codec.utf_8))

  protected def put(url: String, content: String): WSRequest =
    client.url(url).withHeaders("Content-Type" -> "application/json").withMethod("PUT").withBody(content)(Writeable.wString(Codec.utf_8))

  /**
   * The token is put into the Authorization header unchanged, so the caller supplies any scheme
   * prefix.
   */
  protected def send(token: String, request: WSRequest)(implicit context: OccmContext): Future[WSResponse] =
    pipeline(request.withHeaders("Authorization" -> token, "Accept" -> "application/json"))

  protected def send(request: WSRequest)(implicit context: OccmContext): Future[WSResponse] =
    pipeline(request.withHeaders("Accept" -> "application/json"))

  protected def pipeline(request: WSRequest)(implicit context: OccmContext): Future[WSResponse] = {
    val proxy = context.proxyConfiguration
    // Without a proxy URL the request goes out directly; otherwise host and port come from that
    // URL, and credentials and NTLM domain from the same configuration.
    val req = proxy.url.map(p =>
      request.withProxyServer(DefaultWSProxyServer(p.getHost, p.getPort, principal = proxy.userName, password = proxy.password, ntlmDomain = proxy.domain))
    ).getOrElse(request)
    val responseF: Future[WSResponse] = logRequest(req).execute().map(logResponse)(ec)

    responseF onFailure {
      case e => CloudSyncRestClientTracer.traceResponseError(e.toString)
    }

    // The client and its materializer are closed once the response completes, whatever its outcome
    responseF andThen {
      case _ => client.close(); materializer.shutdown()
    }

    // Callers receive one failure type for every non-fatal error, including a failure inside
    // logResponse, and the original cause is dropped.
    responseF recoverWith {
      case NonFatal(t) => Future.failed(CloudSyncConnectionError("Failed to connect to Cloud Sync Service"))
    }
  }
}
