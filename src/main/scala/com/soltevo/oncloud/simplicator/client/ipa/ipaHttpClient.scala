/*
 * Posts a JSON body to an HTTP endpoint through a fresh Play WS client on every call, optionally
 * adding basic auth and a proxy, and yields the response body as a future string. sendRequest
 * builds the request and chains handleResponse, which turns error statuses into a failed future.
 */
package com.soltevo.oncloud.simplicator.client.ipa

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.soltevo.oncloud.simplicator.client.ipa.ipaHttpClient.NssCred
import com.soltevo.oncloud.simplicator.common.ProxySettings
import play.api.libs.ws.ahc.AhcWSClient
import play.api.libs.ws.{DefaultWSProxyServer, WSAuthScheme, WSResponse}

import scala.concurrent.{ExecutionContext, Future}

object ipaHttpClient {
  case class NssCred(userName: String, password: String)
}

case class ipaHttpClient()(implicit val actorSystem: ActorSystem) {

  /**
   * AhcWSClient construction needs this implicit materializer, and the future mapping below runs
   * on the actor system's dispatcher.
   */
  implicit val materializer = ActorMaterializer()
  implicit val ec: ExecutionContext = actorSystem.dispatcher

  def handleResponse(response: WSResponse) = {
    // Any status of 400 or more, such as 404, throws; because this runs inside map, the returned
    // future fails instead of the caller throwing.
    if (response.status >= 400) {
      throw new RuntimeException(s"Status: ${response.statusText} Error: ${response.body}")
    }
    response
  }

  def sendRequest(url: String,
                  methodName: String,
                  credO: Option[NssCred],
                  content: String,
                  proxy: ProxySettings,
                  timeout: Timeout): Future[String] = {
    val client = AhcWSClient()
    var request = client.url(s"$url/$methodName")
      .withHeaders("Content-Type" -> "application/json")
      .withRequestTimeout(timeout.duration)

    // Without credentials the request passes through unchanged.
    request = credO.map(cred => request.withAuth(cred.userName, cred.password, WSAuthScheme.BASIC)).getOrElse(request)
    request = proxy.url.map(p =>
      request.withProxyServer(DefaultWSProxyServer(
        host = p.getHost, port = p.getPort, principal = proxy.userName, password = proxy.password,
        ntlmDomain = proxy.domain))).getOrElse(request)

    val responseF = request.post(content).map(handleResponse).map(_.body)
    // the client and its materializer are made per request, so release both once the request completes
    responseF andThen { case _ => client.close(); materializer.shutdown() }
    // The original future is returned, so callers see the request's own outcome, while the client
    // closes on both success and failure.
    responseF
  }
}
