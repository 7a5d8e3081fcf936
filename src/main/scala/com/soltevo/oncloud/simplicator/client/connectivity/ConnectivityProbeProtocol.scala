/*
 * Declares a JAX-RS-annotated client interface for connectivity tests, and the request messages it
 * sends. The companion builds an implementation through ClientFactory from implicit values in
 * scope, always passing the default proxy settings. Each POST method takes one request case class
 * and returns the response body as a Future of String. Every message extends AuditableMessage, and
 * probe types come from a Scala Enumeration that carries a Jackson annotation so it can be
 * serialized.
 */
package com.soltevo.oncloud.simplicator.client.connectivity

import javax.ws.rs.{POST, Path}

import akka.actor.ActorSystem
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.{AuditableMessage, OnCompletionHook}
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.connectivity.Messages._
import com.soltevo.oncloud.simplicator.common.{ProxyServerSettings, ProxySettings}

import scala.concurrent.{ExecutionContext, Future}

trait ConnectivityProbeProtocol {

  @POST
  @Path("/connectivity/occm-to-probe")
  def testOccmToProbe(request: TestOccmToProbeRequest): Future[String]

  @POST
  @Path("/connectivity/probe-to-probe")
  def testProbeToProbe(request: TestProbeToProbeRequest): Future[String]
  
  @POST
  @Path("/connectivity/probe-to-occm")
  def testProbeToOccm(request: TestProbeToOccmRequest): Future[String]
  
  @POST
  @Path("/connectivity/probe-to-aws")
  def testProbeToAws(request: TestProbeToAwsRequest): Future[String]
}

object ConnectivityProbeProtocol {
  /**
   * All parameters are implicit, so any caller with an actor system, execution context, audit
   * hook, cache flag and OccmContext in scope can write ConnectivityProbeProtocol.apply with no
   * arguments.
   */
  def apply(implicit actorSystem: ActorSystem,
            ec: ExecutionContext,
            onCompletionHook: OnCompletionHook,
            cacheEnabled: Boolean,
            oc: OccmContext): ConnectivityProbeProtocol =
    ClientFactory.client[ConnectivityProbeProtocol](onCompletionHook, cacheEnabled, ProxyServerSettings.defaultProxy)
}

object Messages {

  trait ProbeMessage extends AuditableMessage

  /**
   * The annotation points Jackson at ProbeTypeType, because a bare ProbeType.Value does not tell
   * Jackson which enumeration it belongs to.
   */
  case class ProbeConnectionInfo(ip: String, port: Int, @JsonScalaEnumeration(classOf[ProbeTypeType]) probeType: ProbeType.ProbeType, subnetCidr: String) extends ProbeMessage
  case class OccmConnectionInfo(ip: String, port: Int) extends ProbeMessage
  case class AwsConnectionInfo(region: String) extends ProbeMessage

  case class TestOccmToProbeRequest(probeInfo: ProbeConnectionInfo, portRole: String, isMandatory: Boolean) extends ProbeMessage
  case class TestProbeToProbeRequest(sourceProbeInfo: ProbeConnectionInfo, destinationProbeInfo: ProbeConnectionInfo,
                                     portRole: String, isMandatory: Boolean) extends ProbeMessage
  case class TestProbeToOccmRequest(probeInfo: ProbeConnectionInfo, occmInfo: OccmConnectionInfo) extends ProbeMessage
  /**
   * These proxy settings are carried in the request body and are separate from the default proxy
   * used to build the client.
   */
  case class TestProbeToAwsRequest(probeInfo: ProbeConnectionInfo, awsInfo: AwsConnectionInfo, proxy: ProxySettings) extends ProbeMessage

  object ProbeType extends Enumeration {
    type ProbeType = Value
    val SingleNode, Node1, Node2, Mediator = Value
  }

  /**
   * Used only as the annotation target on probeType, giving Jackson the enumeration object's type.
   */
  class ProbeTypeType extends TypeReference[ProbeType.type]
}
