/*
 * Keeps the actor system in a mutable global: boot creates it from the basic HTTP configuration
 * and then starts the service, while shutdown stops the service and then clears it.
 */
package com.soltevo.oncloud.server

import akka.actor.ActorSystem

import scala.concurrent._
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.typesafe.config.ConfigFactory

object ActiveDirectoryServer
{
  implicit var actorSystem:ActorSystem = _

  def ec = actorSystem.dispatcher
}

class ActiveDirectoryServer
{
  /**
   * This is lazy, so boot must run before first use, or the dispatcher would be read from a null
   * system.
   */
  implicit lazy val ec: ExecutionContext = ActiveDirectoryServer.ec

  def boot() =
  {
    val config = ConfigFactory.parseString(AkkaHttpConfiguration.basicConfiguration)
    ActiveDirectoryServer.actorSystem = ActorSystem.create("active-directory", config)

    ActiveDirectoryService.start()
  }

  def shutdown() =
  {
    ActiveDirectoryService.stop()
    ActiveDirectoryServer.actorSystem = null
  }

  def restart() =
  {
    shutdown()
    boot()
  }

}
