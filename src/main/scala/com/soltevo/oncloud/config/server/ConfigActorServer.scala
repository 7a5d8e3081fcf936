/*
 * Starts and stops the config service's actor system, putting a 180-second request timeout over
 * the shared Akka HTTP settings before starting the REST service. The system and the ic flag are
 * mutable fields, so restart can stop and start again with the last ic value.
 */
package com.soltevo.oncloud.config.server

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.soltevo.oncloud.common.serviceregistry.RegistryDao
import com.soltevo.oncloud.common.utils.CommonLoggable
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration._
import scala.concurrent.Await

object ConfigActorServer
  extends CommonLoggable
    with ConfigRestService {
  implicit var actorSystem: ActorSystem = _
  var ic: Boolean = false

  def start(ic: Boolean) = {
    val config = ConfigFactory.load(
      ConfigFactory
        .parseString(s"""
        |akka.http.server.request-timeout = 180 s
      """.stripMargin)
        .withFallback(ConfigFactory.parseString(AkkaHttpConfiguration.basicConfiguration))
    )

    actorSystem = ActorSystem.create("config", config)
    this.ic = ic
    logger.info("Config actor system is started")
    startService
  }

  def stop(): Unit = {
    Await.ready(RegistryDao.deRegisterService("config"), 10 seconds)
    actorSystem
      .terminate()
    // Deregistration is awaited before termination starts; each wait lasts at most 10 seconds.
    Await.result(actorSystem.whenTerminated, 10 seconds)
    actorSystem = null
    logger.info("Config actor system is stopped")
  }

  def restart() = {
    stop()
    start(ic)
  }

}
