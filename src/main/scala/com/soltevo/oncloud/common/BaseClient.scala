/*
 * Mixin giving clients the server's shared actor system and execution context as implicits, plus
 * an audit completion hook.
 */
package com.soltevo.oncloud.common

import akka.actor.ActorSystem
import com.soltevo.oncloud.akka.JettyAuditService
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.audit.{NoAuditService, OnCompletionHook}

import scala.concurrent.ExecutionContext

trait BaseClient extends Loggable {
  implicit val actorSystem: ActorSystem = OccmActorServer.actorSystem
  implicit val ec: ExecutionContext = OccmActorServer.ec

  /**
   * The hook is chosen per call from the request context's audit flag, falling back to a no-op
   * audit service when auditing is off.
   */
  def onCompletionHook: OnCompletionHook =
    if (requestContext.auditEnabled) new JettyAuditService
    else NoAuditService
}
