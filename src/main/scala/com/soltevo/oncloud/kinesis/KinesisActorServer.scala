/*
 * Keeps one "kinesis" actor system in a mutable field: start builds it and calls startService,
 * stop terminates it, and restart chains the two.
 */
package com.soltevo.oncloud.kinesis

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.CommonLoggable
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

object KinesisActorServer extends KinesisRestService with CommonLoggable {

  /**
   * Null before start and after stop.
   */
  implicit var actorSystem: ActorSystem = _

  def start(): Future[Option[Registry]] = {
    val config = ConfigFactory.parseString(AkkaHttpConfiguration.basicConfiguration)
    actorSystem = ActorSystem.create("kinesis", config)
    logger.info("Kinesis actor system is started")
    startService()
  }

  def stop(): Unit = {
    // remove the service from the registry, then terminate the actor system
    Await.ready(RegistryDao.deRegisterService("kinesis"), 10.seconds)
    actorSystem.terminate()
    // Waits at most 10 seconds; a slower shutdown makes Await throw a TimeoutException, which
    // skips the null reset.
    Await.result(actorSystem.whenTerminated, 10.seconds)
    actorSystem = null
    logger.info("Kinesis actor system is stopped")
  }

  def restart(): Future[Option[Registry]] = {
    stop()
    // A fresh system replaces the terminated one.
    start()
  }

}
