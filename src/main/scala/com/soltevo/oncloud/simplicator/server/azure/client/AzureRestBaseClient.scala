/*
 * Provides a base for Azure REST clients built on a Play WS client. It first gets an OAuth bearer
 * token with client credentials from withToken. Requests built with the get, delete, post and put
 * helpers then go through send and pipeline. These add headers, apply the configured proxy and
 * trace the request and response. Any status of 400 or above makes handleResponse throw, and
 * recoverWith turns that into AzureResponseError. The WS client is created when the instance is
 * built and is released only by close.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import java.util.concurrent.TimeUnit.SECONDS

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.client.AzureRestBaseClient._
import play.api.libs.ws.{DefaultWSProxyServer, WSClient, WSRequest, WSResponse}
import play.api.libs.ws.ahc.AhcWSClient

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Thrown by handleResponse inside the response mapping, keeping the raw body so recoverWith can
 * parse it into an AzureResponseError.
 */
case class AzureBadResponseException(statusCode: String, status: Int, content: String) extends RuntimeException(statusCode)

case class AzureError_Content(code: String, message: String)

case class AzureErrorMessage(error: AzureError_Content) {
  override def toString: String = s"Code: ${error.code} Message: ${error.message}"
}

/**
 * The failure that callers of withToken, pipeline and send receive; message is either the parsed
 * error or, when the body does not parse, the raw body with an empty code.
 */
case class AzureResponseError(statusCode: String, status: Int, message: AzureErrorMessage) extends RuntimeException {
  override def toString: String = s"[Status Code: $statusCode] [Error Message: $message]"
}

case class AccessToken(access_token: String, expires_in: String)

abstract class AzureRestBaseClient (
  credentials: AzureCredentials
) (implicit
  val actorSystem: ActorSystem, ec: ExecutionContext,
  proxy: ProxySettings
) extends SimplicatorLoggable {
  implicit val materializer = ActorMaterializer()
  def subscriptionId = credentials.subscriptionId

  def apiVersion: String

  def close(): Unit = {
    client.close()
    materializer.shutdown()
  }

  /**
   * Statuses from 400 up throw, which fails the mapped future; for example a 404 with body B
   * becomes AzureBadResponseException(statusText, 404, B). Lower statuses, including redirects,
   * are returned unchanged.
   */
  def handleResponse(response: WSResponse): WSResponse = {
    if (response.status >= 400) {
      throw AzureBadResponseException(response.statusText, response.status, response.body)
    }
    response
  }

  /**
   * Built once per instance through withClient, which subclasses may override to supply another
   * client.
   */
  val client: WSClient = withClient

  protected def withClient = AhcWSClient()

  /**
   * Uses the tenant from the credentials argument rather than the constructor's, posts a
   * client-credentials form for the management resource, and resolves to the access_token field of
   * the JSON reply.
   */
  def withToken(credentials: AzureCredentials): Future[String] = {
    def tokenUrl(tenant: String) = s"https://login.microsoftonline.com/$tenant/oauth2/token?api-version=1.0"

    val baseRequest = client.url(tokenUrl(credentials.tenantId))
    val request = proxy.url.map { proxyUrl =>
      baseRequest.withProxyServer(DefaultWSProxyServer(proxyUrl.getHost, proxyUrl.getPort,
        principal = proxy.userName, password = proxy.password, ntlmDomain = proxy.domain))
    }.getOrElse(baseRequest)

    val resF = request.post(Map(
      "grant_type" -> Seq("client_credentials"),
      "client_id" -> Seq(s"${credentials.applicationId}"),
      "client_secret" -> Seq(s"${credentials.applicationKey}"),
      "resource" -> Seq("https://management.azure.com/")
    )).map {
      handleResponse
    }.recoverWith {
      case e: AzureBadResponseException =>
        Future.failed(AzureResponseError(e.statusCode, e.status, asError(e.content)))
    }

    // Only traces the error; the returned future is derived from resF, so the failure still
    // reaches the caller.
    resF.onFailure {
      case e: Throwable =>
        AzureRestClientTracer.traceResponseError(e.toString)
    }

    resF.map {
      _.asType(classOf[AccessToken])
    }.map {
      _.access_token
    }
  }

  protected def logRequest(request: WSRequest): WSRequest = {
    AzureRestClientTracer.traceRequest(request)
    request
  }

  protected def logResponse(response: WSResponse): WSResponse = {
    AzureRestClientTracer.traceResponse(response)
    response
  }

  protected def get(url: String) = client.url(url).withMethod("GET")

  protected def delete(url: String) = client.url(url).withMethod("DELETE")

  /**
   * The body-less POST sends an explicit zero Content-Length together with the JSON content type.
   */
  protected def post(url: String) = client.url(url)
    .withMethod("POST")
    .withHeaders(
      ("Content-Type" -> "application/json"),
      ("Content-Length" -> "0")
  )

  protected def post(url: String, content: String) = client.url(url)
      .withHeaders(("Content-Type" -> "application/json"))
      .withMethod("POST")
      .withBody(content)

  protected def put(url: String, content: String) = client.url(url)
    .withHeaders(("Content-Type" -> "application/json"))
    .withMethod("PUT")
    .withBody(content)

  /**
   * Adds the bearer token and a JSON Accept header, then applies the proxy the same way withToken
   * does. logResponse runs before handleResponse, so error responses are traced as well.
   */
  protected def pipeline(token: String, request: WSRequest): Future[WSResponse] = {
    val headered = request.withHeaders(("Authorization" -> s"Bearer $token"), "Accept" -> "application/json")
    val req = proxy.url.map { proxyUrl =>
      headered.withProxyServer(DefaultWSProxyServer(proxyUrl.getHost, proxyUrl.getPort,
        principal = proxy.userName, password = proxy.password, ntlmDomain = proxy.domain))
    }.getOrElse(headered)
    logRequest(req).execute.map {
      logResponse
    }.map {
      handleResponse
    }.
    recoverWith {
      case e: AzureBadResponseException =>
        Future.failed(AzureResponseError(e.statusCode, e.status, asError(e.content)))
    }
  }

  /**
   * Same flow as the token overload but adds no Authorization or Accept header, so the request
   * must already carry whatever it needs.
   */
  protected def pipeline(request: WSRequest): Future[WSResponse] = {
    val req = proxy.url.map { proxyUrl =>
      request.withProxyServer(DefaultWSProxyServer(proxyUrl.getHost, proxyUrl.getPort,
        principal = proxy.userName, password = proxy.password, ntlmDomain = proxy.domain))
    }.getOrElse(request)
    logRequest(req).execute.map {
      logResponse
    }.map {
      handleResponse
    }.
      recoverWith {
        case e: AzureBadResponseException =>
          Future.failed(AzureResponseError(e.statusCode, e.status, asError(e.content)))
      }
  }

  /**
   * Traces any failure and returns the same future, so callers still see the failure.
   */
  def send(token: String, request: WSRequest): Future[WSResponse] = {
    val result = pipeline(token, request)

    result.onFailure {
      case e: Throwable =>
        AzureRestClientTracer.traceResponseError(e.toString)
    }
    result
  }

  /**
   * For example, "/subscriptions/s/resourceGroups/rg1/providers/p" gives "rg1": the text after the
   * marker is taken up to the next slash.
   */
  def toResourceGroupFromId(id: String): String = {
    id.substring(id.indexOf("/resourceGroups/") + "/resourceGroups/".length).split("/")(0)
  }

  /**
   * Read from configuration in whole seconds when the instance is built, and exposed as the
   * implicit Timeout.
   */
  val duration: Long = ConfigFactory.load.getDuration("occm.timeouts.default-timeout", SECONDS)
  implicit val timeout: Timeout = duration.seconds

  /**
   * Expects JSON shaped as an error object with code and message; any parse failure falls back to
   * the raw text as the message.
   */
  protected def asError(err: String): AzureErrorMessage = {
    Try(JsonSupport.fromJson(err, classOf[AzureErrorMessage])) match {
      case Success(errorObject) => errorObject
      case Failure(exception) => AzureErrorMessage(AzureError_Content("", err))
    }
  }

}

object AzureRestBaseClient {
  /**
   * Implicit conversion that lets a WSResponse call asType, as withToken does to read AccessToken.
   */
  implicit def fromJsonStringResponse(f: WSResponse): JsonStringResponse = JsonStringResponse(f)

  case class JsonStringResponse(response: WSResponse) {
    def asType[T](clazz: Class[T]): T = {
      JsonSupport.fromJson(response.body, clazz)
    }
  }

  /**
   * Header names that subclasses can read from responses.
   */
  val LOCATION_HEADER = "Location"
  val ASYNC_OPERATION = "Azure-AsyncOperation"
}
