/*
 * Runs connectivity checks by sending HTTP GET requests to a probe's REST endpoints, each yielding
 * the response body as a Future of String. Every public test method builds a path and query
 * string, and sendRequest opens a host connector to the target probe through pipeline, then sends
 * the request over it. Mixing classes must supply the implicit actor system and execution context.
 */
package com.soltevo.oncloud.simplicator.client.connectivity

import akka.actor.ActorSystem
import akka.io.IO
import akka.pattern.ask
import com.soltevo.oncloud.simplicator.client.connectivity.Messages._
import com.soltevo.oncloud.simplicator.common.utils.SprayHttpSettings
import spray.can.Http
import spray.client.pipelining.Get
import spray.http.Uri

import scala.concurrent.{ExecutionContext, Future}

trait ConcreteConnectivityProbeService
    extends ConnectivityProbeProtocol with SprayHttpSettings {

  implicit val actorSystem: ActorSystem
  implicit val ec: ExecutionContext

  protected def pipeline(ip: String, port: Int) = {
    import spray.client.pipelining._
    import spray.io._
    import scala.concurrent.duration._
    // This implicit timeout bounds both the ask for a host connector and every request sent
    // through sendReceive.
    implicit val timeout = akka.util.Timeout(30, SECONDS)
    val setup = Http.HostConnectorSetup(
      host = ip,
      port = port)(
      sslEngineProvider = ClientSSLEngineProvider.default)
    // The Http extension replies to the setup with HostConnectorInfo; mapTo fails the future if
    // any other reply arrives.
    val connectorInfo = (IO(Http) ? setup).mapTo[Http.HostConnectorInfo]
    for {
      c <- connectorInfo
    } yield sendReceive(c.hostConnector) ~> unmarshal[String]
  }

  protected def sendRequest(info: ProbeConnectionInfo,request: spray.http.HttpRequest) = {
    // A new connector setup is asked for on every call, and a failure in either step fails the
    // returned future.
    pipeline(info.ip, info.port).flatMap(p => p(request))
  }

  def testOccmToProbe(request: TestOccmToProbeRequest) = {
    import request._
    sendRequest(probeInfo,Get("/api/connectivity/reach"))
  }

  def testProbeToProbe(request: TestProbeToProbeRequest) = {
    import request._
    sendRequest(sourceProbeInfo,Get(Uri("/api/connectivity/reach").withQuery(
      "dest" -> destinationProbeInfo.ip.toString,
      "port" -> destinationProbeInfo.port.toString)))
  }

  def testProbeToOccm(request: TestProbeToOccmRequest) = {
    import request._
    sendRequest(probeInfo,Get(Uri("/api/connectivity/occm/reach").withQuery(
      "dest" -> occmInfo.ip.toString,
      "port" -> occmInfo.port.toString)))
  }

  def testProbeToAws(request: TestProbeToAwsRequest) = {
    import request._
    // Proxy parameters are added only when a proxy URL exists, so a user name or password without
    // a URL is ignored.
    val proxyInfo: Seq[(String, String)] = proxy.url.map{
      url =>
        val proxyParams = Seq("proxy" -> url.getHost.toString, "port" -> url.getPort.toString)
        val userParams = proxy.userName.fold(Seq.empty[(String, String)])(user=>Seq("user" -> user.toString))
        val pswdParams = proxy.password.fold(Seq.empty[(String, String)])(pswd=>Seq("pswd" -> pswd.toString))
        proxyParams ++ userParams ++ pswdParams
    }.getOrElse(Seq.empty)
    // newRegion always comes first, ahead of any proxy parameters.
    val params = ("newRegion" -> awsInfo.region.toString) +: proxyInfo
    sendRequest(probeInfo,Get(Uri("/api/connectivity/mediator/reachaws").withQuery(params: _*)))
  }
}
