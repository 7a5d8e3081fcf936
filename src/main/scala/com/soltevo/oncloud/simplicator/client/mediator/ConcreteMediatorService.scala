/*
 * Sends HTTPS requests to a mediator host on port 3000 through spray client pipelines, and turns
 * its replies into results. Each call first asks the IO(Http) manager for a host connector. It
 * then builds a pipeline that adds basic credentials and an Accept header, sends the request and
 * unmarshals the body as text or bytes. sendRequest and sendStreamRequest turn failures into
 * SimplicatorException. The operation methods build GET, PUT or POST requests and pass the reply
 * text to parser methods mixed in from the traits. The implementing class must supply the implicit
 * actor system and execution context.
 */
package com.soltevo.oncloud.simplicator.client.mediator

import java.io.{FileOutputStream, File}
import java.util.concurrent.TimeUnit.SECONDS

import scala.concurrent.{Future, ExecutionContext}
import scala.util.control.NonFatal

import akka.actor.ActorSystem
import akka.io.IO
import akka.pattern.ask
import akka.util.Timeout
import spray.can.Http
import spray.client.pipelining._
import spray.http._

import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.mediator.{Messages => msg}
import com.soltevo.oncloud.simplicator.common.utils.{FileUtils, SprayHttpSettings}
import com.soltevo.oncloud.simplicator.server.IgnoredSslConfiguration
import com.soltevo.oncloud.simplicator.using

trait ConcreteMediatorService extends MediatorProtocol with MediatorResponseParser with SprayHttpSettings with IgnoredSslConfiguration {

  /**
   * Abstract: the concrete class supplies it, and both IO(Http) and the ask pattern use it.
   */
  implicit val actorSystem: ActorSystem
  implicit val ec: ExecutionContext

  def pipeline(ip: String) = {
    // This implicit bounds the connector setup ask and, being in scope, each sendReceive call in
    // the pipeline too.
    implicit val timeout: Timeout = Timeout(30, SECONDS)
    val connectorInfo =
      (IO(Http) ? Http.HostConnectorSetup(ip, port = 3000, sslEncryption = true)).mapTo[Http.HostConnectorInfo]
    // Stages run left to right: credentials, header, request trace, send, response trace, then
    // unmarshal, which fails the future on a non-success status.
    connectorInfo.map { c =>
      addCredentials(BasicHttpCredentials("", "PASSWORD_PLACEHOLDER")) ~>
        addHeader("Accept", "application/text") ~>
        MediatorClientTracer.traceRequest _ ~>
        sendReceive(c.hostConnector) ~>
        MediatorClientTracer.traceResponse _ ~>
        unmarshal[String]
    }
  }

  /**
   * Same connector setup as pipeline, but it accepts octet-stream, returns raw bytes and has no
   * tracing stages.
   */
  def pipelineAsStream(ip: String) = {
    implicit val timeout: Timeout = Timeout(30, SECONDS)
    val connectorInfo =
      (IO(Http) ? Http.HostConnectorSetup(ip, port = 3000, sslEncryption = true)).mapTo[Http.HostConnectorInfo]
    connectorInfo.map { c =>
      addCredentials(BasicHttpCredentials("", "PASSWORD_PLACEHOLDER")) ~>
        addHeader("Accept", "application/octet-stream") ~>
        sendReceive(c.hostConnector) ~>
        unmarshal[Array[Byte]]
    }
  }

  /**
   * Each call sets up a fresh connector. An existing SimplicatorException passes through untouched
   * so it is not wrapped twice; any other non-fatal error is traced, then wrapped with its message
   * as cause.
   */
  def sendRequest(ip: String, request: HttpRequest) =
    pipeline(ip).flatMap(_(request)).recoverWith {
      case e: SimplicatorException => Future.failed(e)
      case NonFatal(e) =>
        MediatorClientTracer.traceResponseError(e.getMessage)
        Future.failed(new SimplicatorException(e.getMessage, None, e))
    }

  def sendStreamRequest(ip: String, request: HttpRequest) =
    pipelineAsStream(ip).flatMap(_(request)).recoverWith {
      case e: SimplicatorException => Future.failed(e)
      case NonFatal(e) =>
        MediatorClientTracer.traceResponseError(e.getMessage)
        Future.failed(new SimplicatorException(e.getMessage, None, e))
    }

  def createIscsiTarget(info: msg.MediatorConnectionInfo, req: msg.CreateIscsiTargetRequest) =
    // For example, targetName "t1" gives PUT /targets/t1 with body "{}".
    sendRequest(info.ip, Put(s"/targets/${req.targetName}", "{}")).map(verifyCreateIscsiTargetResponse)

  def describeMediatorVersion(info: msg.MediatorConnectionInfo) =
    sendRequest(info.ip, Get("/update/status")).map(mediatorVersionStatus(_, "update status"))

  def describeMediatorLogs(info: msg.MediatorConnectionInfo): Future[File] =
    // The whole archive is held in memory as one byte array, then written to a temp file in a
    // single write.
    sendStreamRequest(info.ip, Get("/system_info/tar")).map(
      data => {
        val file = FileUtils.createTempFile("simplicator", s"simplicator-mediator-info-${info.ip}", "gzip")
        using(new FileOutputStream(file)) {
          o => o.write(data)
        }
        file
      }
    )

  def describeMediatorConfiguration(info: msg.MediatorConnectionInfo) =
    // Returns the raw reply text with no parsing.
    sendRequest(info.ip, Get("/"))

  def describeMediatorStatus(info: msg.MediatorConnectionInfo) =
    sendRequest(info.ip, Get("/status")).map(mediatorStatusInfo)

  def updateMediatorVersion(info: msg.MediatorConnectionInfo, req: msg.UpdateMediatorVersionRequest) =
    // The parsed version status is thrown away; the result is Success only if parsing did not fail
    // the future.
    sendRequest(info.ip, Post("/update", updateRequestToJson(req.metadataFilePath))).map(mediatorVersionStatus(_, "update")).map(
      _ => Success
    )

  def upgradeMediatorVersion(info: msg.MediatorConnectionInfo, req: msg.UpdateMediatorVersionRequest) =
    sendRequest(info.ip, Post("/update/upgrade", updateRequestToJson(req.metadataFilePath))).map(mediatorVersionStatus(_, "upgrade")).map(
      _ => Success
    )

  /**
   * Single-field holder that updateRequestToJson serialises with JsonSupport to build the update
   * and upgrade POST bodies.
   */
  case class UpdateMetadataUrl(val update_meta_url: String)
  def updateRequestToJson(path: String): String = {
    JsonSupport.toJson(UpdateMetadataUrl(path))
  }

}
