/*
 * Signs a Kinesis PutRecord call with AWS Signature Version 4 and posts it through a short-lived
 * Play WS client, optionally via a proxy. sendRequest builds an AWS SDK request only to get the
 * signed headers. It then copies those headers onto the WS request that carries the payload to the
 * given url. handleResponse turns any status of 400 or above into a failed future, so on success
 * callers receive only the response body.
 */
package com.soltevo.oncloud.simplicator.server.aws.kinesis

import java.io.ByteArrayInputStream
import java.net.URI
import java.time.{LocalDateTime, ZoneOffset}
import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.amazonaws.DefaultRequest
import com.amazonaws.auth.{AWS4Signer, AWSCredentials}
import com.amazonaws.http.HttpMethodName
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.common.ProxySettings
import play.api.libs.ws.{DefaultWSProxyServer, WSRequest, WSResponse}
import play.api.libs.ws.ahc.AhcWSClient

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

class KinesisHttpClient(creds: AWSCredentials, region: String)(implicit actorSystem: ActorSystem) extends SimplicatorLoggable {
  implicit val materializer = ActorMaterializer()
  implicit val ec: ExecutionContext = actorSystem.dispatcher

  def handleResponse(response: WSResponse): WSResponse = {
    // A 404, for example, throws here inside the map below, so the returned future fails with the
    // status text and body instead of completing.
    if (response.status >= 400) {
      throw new RuntimeException(s"Status: ${response.statusText} Error: ${response.body}")
    } else {
      response
    }
  }

  def clock() = LocalDateTime.now(ZoneOffset.UTC)

  def sendRequest(url: String, payload: String, proxy: ProxySettings): Future[String] = {
    implicit val timeout = Timeout(120, TimeUnit.SECONDS)

    val awsRequest = new DefaultRequest("kinesis")
    awsRequest.setEndpoint(new URI(s"https://kinesis.$region.amazonaws.com"))
    awsRequest.setHttpMethod(HttpMethodName.POST)
    // The signature includes a hash of this content, so the body posted below must match these
    // bytes exactly.
    awsRequest.setContent(new ByteArrayInputStream(payload.getBytes, 0, payload.getBytes.length))

    val awsSigner = new AWS4Signer()
    awsSigner.setRegionName(region)
    awsSigner.setServiceName("kinesis")
    awsRequest.addHeader("Content-Type", "application/x-amz-json-1.1")
    awsRequest.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecord")
    // Signing adds the date and authorization headers to awsRequest, so the two headers above must
    // be added before this call to be covered by the signature.
    awsSigner.sign(awsRequest, creds)

    val client = AhcWSClient()
    var request: WSRequest = client.url(s"$url")
      .withMethod("POST")
      .withHeaders(awsRequest.getHeaders.asScala.toList: _*)
      .withRequestTimeout(timeout.duration)
    // When the proxy settings carry a URL, its host and port plus the optional user, password and
    // NTLM domain route the request; otherwise the request is left unchanged.
    request = proxy.url.map { url =>
      request.withProxyServer(DefaultWSProxyServer(url.getHost, url.getPort,
        principal=proxy.userName, password=proxy.password, ntlmDomain=proxy.domain))
    }.getOrElse(request)
    val responseF = request.post(payload)
      .map(handleResponse)
      .map(_.body)

    // The client and its materializer are closed once the future completes, whether it succeeded
    // or failed, while the unchained responseF is what callers get.
    responseF.andThen { case _ => client.close(); materializer.shutdown() }

    responseF
  }
}
