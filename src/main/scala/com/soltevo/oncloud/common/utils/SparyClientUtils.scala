package com.soltevo.oncloud.common.utils

import java.util.concurrent.TimeUnit

import scala.concurrent.Future
import akka.actor.ActorSystem
import com.soltevo.oncloud.common.serviceregistry.Registry
import spray.client.pipelining.{decode, sendReceive, _}
import spray.http.{HttpEntity, HttpHeaders, HttpMethods, HttpRequest, HttpResponse, Uri}
import spray.httpx.encoding.Gzip
import argonaut.Argonaut._
import argonaut.{DecodeJson, EncodeJson}
import com.typesafe.config.ConfigFactory
import scala.concurrent.ExecutionContext
import spray.http.ContentTypes
import scala.util.Failure
import akka.util.Timeout
import scala.concurrent.duration._
import org.apache.log4j.LogManager

object SprayClientUtils extends CommonLoggable{

  /**
   * Builds the response handler used by most pipelines. decodeOr evaluates its throwing default by
   * name, so it throws only when a successful body fails to decode; that message names the path,
   * the target class and the raw body.
   */
  private def fromJson[T: DecodeJson](clazz: Class[T], path: String): (HttpResponse) => T = {
    response => if (response.status.isSuccess) response.entity.asString.decodeOr[T, T]( x => x,
      throw new RuntimeException(s"Failed to parse response from path $path to class ${clazz.getName}:\n${response.entity.asString}")) else {
      // The error text is taken from the raw data when there is any, otherwise from the entity
      // string, and every double quote is stripped: a body of "Volume missing" in quotes becomes
      // Volume missing.
      val errorMessage = (if(response.entity.data.isEmpty) response.entity.asString else response.entity.data.asString).replace("\"","")
      throw new RuntimeException(errorMessage)
    }
  }

  /**
   * Applies the same status and error rule as fromJson but returns the successful body undecoded.
   */
  private def entityAsString:(HttpResponse) => (String) = {
    response => if(response.status.isSuccess) response.entity.asString else {
      val errorMessage = (if(response.entity.data.isEmpty) response.entity.asString else response.entity.data.asString).replace("\"","")
      throw new RuntimeException(errorMessage)
    }
  }

  /**
   * Loads the configuration on every call and returns the duration as a whole number of seconds,
   * for example 90 for a 90-second setting.
   */
  def timeoutDuration = ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS)

  def get[T](clazz: Class[T], service: Registry, path: String, headers: List[HttpHeaders.RawHeader], decompress: Boolean, kvp: (String,String)*)
              (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: GET")
    // sendReceive picks this Timeout up implicitly. Methods that declare none fall back to the
    // library's default timeout.
    implicit val timeout: Timeout = timeoutDuration.seconds
    // decode(Gzip) runs after sendReceive so the body is decompressed before fromJson parses it.
    // Without it, JSON decoding of a gzipped body would fail.
    val decompressIfNeed = if (decompress) sendReceive ~> decode(Gzip) else sendReceive
    val pipeline = decompressIfNeed ~> fromJson(clazz, path)
    pipeline {
      HttpRequest(
        HttpMethods.GET,
        Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")).withQuery(kvp: _*),
        headers)
    }.andThen {
      // Only logs the failure. The returned Future still fails with the same exception.
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * doPut selects PUT over POST. The decoded result type U is independent of the encoded body type
   * T.
   */
  def postOrPut[T: EncodeJson, U: DecodeJson](clazz: Class[U], service: Registry, path: String, data: Option[T], doPut: Boolean, headers: List[HttpHeaders.RawHeader], kvp: (String,String)*)
              (implicit as: ActorSystem, ec: ExecutionContext): Future[U] = {
    val pipeline = sendReceive ~> fromJson(clazz, path)
    val httpMethod =  if(doPut) HttpMethods.PUT else HttpMethods.POST
    val requestNoEntity = HttpRequest(
      httpMethod,
      Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")).withQuery(kvp: _*),
      headers)
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: $httpMethod")
    pipeline {
      // None sends the request without an entity. Some(d) is serialized with its EncodeJson
      // instance and sent as application/json.
      data.fold(
        requestNoEntity
      )(
        d => requestNoEntity.withEntity(HttpEntity(ContentTypes.`application/json`, d.asJson.toString()))
      )
    }.andThen {
      case Failure(e) =>
        logger.error(s"($httpMethod) Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * Returns the raw HttpResponse without checking its status, so error statuses arrive as
   * successful Futures. It sends no query parameters and logs nothing on failure.
   */
  def post[T: EncodeJson](service: Registry, path: String, data: Option[T], headers: List[HttpHeaders.RawHeader])
                          (implicit as: ActorSystem, ec: ExecutionContext): Future[HttpResponse] = {
    val pipeline = sendReceive
    val requestNoEntity = HttpRequest(
      HttpMethods.POST,
      Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")),
      headers)

    pipeline {
      data.fold(
        requestNoEntity
      )(
        d => requestNoEntity.withEntity(HttpEntity(ContentTypes.`application/json`, d.asJson.toString()))
      )
    }
  }

  /**
   * Sends no headers and no query string, and the response is never decompressed.
   */
  def get[T](clazz: Class[T], service: Registry, path: String)
              (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    val pipeline = sendReceive ~> fromJson(clazz, path)
    pipeline {
      HttpRequest(
        HttpMethods.GET,
        Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")))
    }.andThen {
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * Decodes the DELETE response into T. A non-success status fails the Future through fromJson.
   */
  def delete[T](clazz: Class[T], service: Registry, path: String, headers: List[HttpHeaders.RawHeader])
              (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: DELETE")
    implicit val timeout: Timeout = timeoutDuration.seconds
    val pipeline = sendReceive ~> fromJson(clazz, path)
    pipeline {
      HttpRequest(
        HttpMethods.DELETE,
        Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")),
        headers)
    }.andThen {
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * Used when the DELETE response body is not JSON to decode: it yields the body text, or fails
   * with the quote-stripped error text.
   */
  def delete(service: Registry, path: String, headers: List[HttpHeaders.RawHeader])
                (implicit as: ActorSystem, ec: ExecutionContext): Future[String] = {
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: DELETE")
    implicit val timeout: Timeout = timeoutDuration.seconds
    val pipeline = sendReceive ~> entityAsString
    pipeline {
      HttpRequest(
        HttpMethods.DELETE,
        Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")),
        headers)
    }.andThen {
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * Sends a POST with query pairs but no body and decodes the reply into T.
   */
  def post[T](clazz: Class[T], service: Registry, path: String, headers: List[HttpHeaders.RawHeader], kvp: (String,String)*)
              (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: POST")
    implicit val timeout: Timeout = timeoutDuration.seconds
    val pipeline = sendReceive ~> fromJson(clazz, path)
    pipeline {
      HttpRequest(
        HttpMethods.POST,
        Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")).withQuery(kvp: _*),
        headers)
    }.andThen {
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

  /**
   * Combines an optional JSON body with query pairs. The request body type R and the decoded reply
   * type T are separate.
   */
  def post[T, R: EncodeJson](clazz: Class[T], service: Registry, path: String, data: Option[R], headers: List[HttpHeaders.RawHeader], kvp: (String,String)*)
              (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    logger.debug(s"Calling ${service.serviceName} service, path: $path, method: POST")
    implicit val timeout: Timeout = timeoutDuration.seconds
    val pipeline = sendReceive ~> fromJson(clazz, path)
    val requestNoEntity = HttpRequest(
      HttpMethods.POST,
      Uri(s"http://${service.ip}:${service.port}").withPath(Uri.Path(s"/$path")).withQuery(kvp: _*),
      headers = headers)

    pipeline {
      data.fold(
        requestNoEntity
      )(
        d => requestNoEntity.withEntity(HttpEntity(ContentTypes.`application/json`, d.asJson.toString()))
      )
    }.andThen {
      case Failure(e) =>
        logger.error(s"Failed communicating with ${service.serviceName} service, path $path: ${e.getMessage}", e)
    }
  }

}

/**
 * getClass is evaluated on the instance, so each mixing class gets a logger named after its own
 * runtime class.
 */
trait CommonLoggable { val logger = LogManager.getLogger(getClass) }
