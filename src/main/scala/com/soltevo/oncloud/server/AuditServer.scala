/*
 * Boots and stops the audit service: boot creates an actor system named audit from the shared Akka
 * HTTP configuration, stores it in the companion, and then starts the REST service.
 */
package com.soltevo.oncloud.server

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.soltevo.oncloud.common.serviceregistry.Registry
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ExecutionContext, Future}

object AuditServer {
  /**
   * Null before boot and after shutdown, and reading ec at either time fails.
   */
  implicit var actorSystem: ActorSystem = _

  def ec = actorSystem.dispatcher
}

class AuditServer {
  implicit lazy val ec: ExecutionContext = AuditServer.ec

  def boot(): Future[Option[Registry]] = {
    val config = ConfigFactory.parseString(AkkaHttpConfiguration.basicConfiguration)
    AuditServer.actorSystem = ActorSystem.create("audit", config)

    AuditRestService.start
  }

  def shutdown(): Unit = {
    AuditRestService.stop
    AuditServer.actorSystem = null
  }

  def restart(): Future[Option[Registry]] = {
    shutdown()
    boot()
  }
}
