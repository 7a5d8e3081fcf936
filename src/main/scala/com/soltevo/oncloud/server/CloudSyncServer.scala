/*
 * Boots CloudSync by creating a shared actor system from the HTTP configuration, starting a
 * CloudSyncActor in it and asking it to start the service; the returned future completes when the
 * actor replies or the timeout expires.
 */
package com.soltevo.oncloud.server

import java.util.concurrent.TimeUnit._

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.soltevo.oncloud.server.CloudSyncActor.StartService
import com.typesafe.config.ConfigFactory

import scala.concurrent._

/**
  * Main entrance of CloudSync
  */
object CloudSyncServer {

  /**
   * Set by boot and cleared by shutdown; ec dereferences it, so boot must run first.
   */
  implicit var actorSystem: ActorSystem = _
  def ec: ExecutionContextExecutor = actorSystem.dispatcher

}

class CloudSyncServer {
  implicit lazy val ec: ExecutionContext = CloudSyncServer.ec
  /**
   * Bounds the StartService ask in boot to 12 seconds.
   */
  implicit val timeout = Timeout(12000, MILLISECONDS)
  var serviceActor: akka.actor.ActorRef = _

  def boot(): Future[Any] = {
    val config = ConfigFactory parseString AkkaHttpConfiguration.basicConfiguration
    CloudSyncServer.actorSystem = ActorSystem.create("cloudsync", config)

    serviceActor = CloudSyncServer.actorSystem.actorOf(CloudSyncActor.props, CloudSyncActor.name)
    serviceActor ? StartService
  }

  def shutdown(): Unit = {
    CloudSyncService.stop()
    CloudSyncServer.actorSystem = null
  }

  def restart(): Future[Any] = {
    shutdown()
    boot()
  }

}
