/*
 * What a spray-can HTTP client of the simplicator works with: the actor system that runs the
 * host connectors (and whose configuration carries the spray.can client settings) and the
 * execution context of the request pipelines. The class that mixes in a spray client supplies both.
 */
package com.soltevo.oncloud.simplicator.common.utils

import akka.actor.ActorSystem

import scala.concurrent.ExecutionContext

trait SprayHttpSettings {
  implicit val actorSystem: ActorSystem
  implicit val ec: ExecutionContext
}
