/*
 * The simplicator's HTTP server: one spray-can listener at the address of occm.simplicator.uri (the
 * address the program's simplicator clients call) serving every route trait under the first path
 * segment its protocol's paths start with. Its own actor system runs on the simplicator
 * configuration (loadSimplicator), so it does not take the remoting port of the "oncloud" system.
 * Constructing a Server binds it; stop unbinds it and ends its actor system.
 */
package com.soltevo.oncloud.simplicator.server

import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, Props}
import akka.io.IO
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.simplicator.client.connectivity.{ConcreteConnectivityProbeService, ConnectivityProbeProtocol}
import com.soltevo.oncloud.simplicator.client.ipa.{ConcreteIpaService, IpaProtocol}
import com.soltevo.oncloud.simplicator.client.mediator.{ConcreteMediatorService, MediatorProtocol}
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.aws.routes.{AwsServerRoutes, CognitoRoutes}
import com.soltevo.oncloud.simplicator.server.azure.{AzureServerRoutes, ConcreteAzureService}
import com.soltevo.oncloud.simplicator.server.connectivity.ConnectivityProbeServerRoutes
import com.soltevo.oncloud.simplicator.server.ipa.{IpaServerRoutes, IpaV5ServerRoutes}
import com.soltevo.oncloud.simplicator.server.mediator.MediatorServerRoutes
import com.soltevo.oncloud.simplicator.server.zapi.ZapiServerRoutes
import spray.can.Http
import spray.http.Uri
import spray.routing.{HttpServiceActor, Route}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

class Server
  extends AzureServerRoutes
    with IpaServerRoutes
    with IpaV5ServerRoutes
    with MediatorServerRoutes
    with ConnectivityProbeServerRoutes
    with ZapiServerRoutes
    with AwsServerRoutes
    with CognitoRoutes
    with SimplicatorLoggable {
  self =>

  implicit val actorSystem: ActorSystem = ActorSystem("simplicator", ConfigFactory.loadSimplicator)
  implicit val ec: ExecutionContext = actorSystem.dispatcher

  /**
   * The AWS service: the in-memory stand-in (stubs/) in place of AWS, one per simplicator, shared by
   * every request.
   */
  val awsStandIn: stubs.aws.AwsStandIn = new stubs.aws.AwsStandIn(stubs.aws.AwsStandInSettings.fromSystemProperties)

  def awsService(proxySettings: ProxySettings): AwsProtocol = awsStandIn

  def azureService(proxySettings: ProxySettings): AzureProtocol = new ConcreteAzureService {
    implicit val actorSystem: ActorSystem = self.actorSystem
    implicit val ec: ExecutionContext = self.ec
    implicit val proxy: ProxySettings = proxySettings
  }

  def ipaServer(proxySettings: ProxySettings): IpaProtocol = new ConcreteIpaService {
    implicit val actorSystem: ActorSystem = self.actorSystem
    implicit val ec: ExecutionContext = self.ec
    val proxy: ProxySettings = proxySettings
  }

  def ipaV5Server(proxySettings: ProxySettings): IpaProtocol = ipaServer(proxySettings)

  val mediatorServer: MediatorProtocol = new ConcreteMediatorService {
    implicit val actorSystem: ActorSystem = self.actorSystem
    implicit val ec: ExecutionContext = self.ec
  }

  val probeServer: ConnectivityProbeProtocol = new ConcreteConnectivityProbeService {
    implicit val actorSystem: ActorSystem = self.actorSystem
    implicit val ec: ExecutionContext = self.ec
  }

  /**
   * The storage clusters' management API: the in-memory stand-in (stubs/) in place of real clusters,
   * whose new nodes boot on the AWS stand-in's instances or the Azure stand-in's virtual machines.
   */
  val zapiService: ZapiProtocol = stubs.zapi.ClusterStandIn(stubs.zapi.Machines.InTurn(awsStandIn.machines, stubs.azure.AzureMachines.fromSystemProperties))

  /**
   * "ipaV5" comes before "ipa": a path prefix matches the start of a segment, so "ipa" also
   * matches "/ipaV5/...".
   */
  val routes: Route =
    pathPrefix("azure")(azureRoutes) ~
      pathPrefix("aws")(pathPrefix("cognito")(cognitoRoutes) ~ awsRoutes) ~
      pathPrefix("ipaV5")(ipaV5Routes) ~
      pathPrefix("ipa")(ipaRoutes) ~
      pathPrefix("mediator")(mediatorRoutes) ~
      pathPrefix("connectivity")(connectivityProbeRoutes) ~
      pathPrefix("zapi")(zapiServerRoutes)

  /**
   * The address the clients call (SettingsCache.simplicatorUri comes from the same key).
   */
  val uri: Uri = Uri(ConfigFactory.loadSimplicator.getString(s"occm.${ConfigPaths.SIMPLICATOR_URI}"))

  private val bindTimeout = Timeout(30, TimeUnit.SECONDS)

  {
    val handler = actorSystem.actorOf(Props(classOf[RoutesActor], routes), "simplicator-routes")
    val host = uri.authority.host.address
    val port = uri.effectivePort
    Await.result(IO(Http).ask(Http.Bind(handler, host, port))(bindTimeout), bindTimeout.duration) match {
      case Http.Bound(address) =>
        logger.info(s"Simplicator listening at $address")
      case failure =>
        actorSystem.terminate()
        throw new IllegalStateException(s"Simplicator could not listen at $host:$port: $failure")
    }
  }

  /**
   * Ending the actor system stops the listener, which closes the socket.
   */
  def stop(): Unit = {
    awsStandIn.stop()
    actorSystem.terminate()
    Await.result(actorSystem.whenTerminated, 1.minute)
  }
}

/**
 * Runs the server's route for every request the listener hands over.
 */
private class RoutesActor(route: Route) extends HttpServiceActor {
  def receive: Receive = runRoute(route)
}
