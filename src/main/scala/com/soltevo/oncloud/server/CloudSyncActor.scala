/*
 * Runs the CloudSync service from an actor: StartService starts it and replies with an empty
 * string once start completes, StopService stops it, and debug-log-level changes from the config
 * bus, subscribed to on construction, switch REST client tracing on or off.
 */
package com.soltevo.oncloud.server

import akka.actor.{Actor, Props}
import akka.pattern.pipe
import com.soltevo.oncloud.common.configuration.ConfigBusMessages.{ConfigWasChanged, SubscribeToConfigChange}
import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.utils.PortConstants
import com.soltevo.oncloud.server.CloudSyncActor.{StartService, StopService}
import com.soltevo.oncloud.server.client.CloudSyncRestClientTracer

import scala.concurrent.{ExecutionContextExecutor, Future}

/**
  * This actor is responsible to start and stop the CloudSync service.
  */
class CloudSyncActor extends Actor {
  implicit val ec: ExecutionContextExecutor = context.dispatcher

  /**
    * Subscribe the config change of log level
    */
  context.actorSelection(s"akka.tcp://oncloud@127.0.0.1:${PortConstants.serverActorSystemPort}/user/ConfigurationActor/ConfigBus") ! SubscribeToConfigChange(ConfigPaths.DEBUG_LOG_LEVEL)

  override def receive: Receive = {
    case StartService =>
      // Captured now, since sender will refer to a different message by the time the start future
      // completes.
      val osender = sender
      CloudSyncService.start().map(x => "").pipeTo(osender)
    // Stopping waits for this actor's own system to terminate, which it can't while this actor is
    // still handling the message, so the wait runs outside it.
    case StopService => Future(CloudSyncService.stop())
    case x : ConfigWasChanged =>
      // Any value but "off", null included, enables tracing.
      if ("off".equals(x.value))
        CloudSyncRestClientTracer.setLogState(false)
      else
        CloudSyncRestClientTracer.setLogState(true)
  }
}

object CloudSyncActor {
  def props = Props(classOf[CloudSyncActor])

  def name = "CloudSyncActor"

  object StartService

  object StopService

}
