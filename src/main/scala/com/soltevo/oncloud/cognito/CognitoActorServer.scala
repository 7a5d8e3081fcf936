/*
 * Starts, stops and restarts one actor system named "cognito", built from a configuration string,
 * and hands over to startService once it exists. The system lives in a shared mutable field, so
 * stop must follow a start.
 */
package com.soltevo.oncloud.cognito

import akka.actor.{ActorRef, ActorSelection, ActorSystem}
import akka.stream.ActorMaterializer
import com.soltevo.oncloud.common.configuration.AkkaHttpConfiguration
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.CommonLoggable
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}

object CognitoActorServer extends CommonLoggable with CognitoRestService {
  /**
   * Implicit so that code in scope which needs an ActorSystem picks up the current one.
   */
  implicit var actorSystem: ActorSystem = _
  var auditActor: ActorSelection = _
  implicit var materializer: ActorMaterializer = _
  implicit var ec: ExecutionContext = _
  var cognitoActor: ActorRef = _

  def start(): Future[Option[Registry]] = {
    val configString = AkkaHttpConfiguration.basicConfiguration
    val config = ConfigFactory.parseString(configString)
    actorSystem = ActorSystem.create("cognito",config)
    logger.info("Cognito actor system is started")
    startService()
  }

  def stop(): Unit = {
    // Deregistration runs and is awaited before termination.
    Await.ready(RegistryDao.deRegisterService("cognito").map(_ => ()), 10 seconds)
    actorSystem.terminate()
    // Blocks for at most 10 seconds.
    Await.result(actorSystem.whenTerminated, 10 seconds)
    actorSystem = null
    logger.info("Config actor system is stopped")
  }

  def restart(): Future[Option[Registry]] = {
    stop()
    start()
  }
}
