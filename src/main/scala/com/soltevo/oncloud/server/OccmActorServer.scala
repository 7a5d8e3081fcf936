/*
 * Holds one shared actor system built from the loaded configuration; start must run before ec or
 * stop is called.
 */
package com.soltevo.oncloud.server

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.ConfigFactory

import scala.concurrent.{Await, ExecutionContextExecutor}
import scala.concurrent.duration._

object OccmActorServer {

  var actorSystem: ActorSystem = _

  def ec: ExecutionContextExecutor = actorSystem.dispatcher

  def start(): ActorSystem = {
    actorSystem = ActorSystem.create("oncloud", ConfigFactory.load)
    actorSystem
  }

  def stop(): Unit = {
    actorSystem.terminate()
    // Waits at most one minute; on timeout this throws and the field stays set.
    Await.result(actorSystem.whenTerminated, 1 minutes)
    actorSystem = null
  }

}
