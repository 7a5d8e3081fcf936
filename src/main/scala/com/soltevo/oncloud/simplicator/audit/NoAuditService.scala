/*
 * Disables auditing: the returned function hands back the same future untouched, so no description
 * is built and nothing is recorded.
 */
package com.soltevo.oncloud.simplicator.audit

import scala.concurrent.{ExecutionContext, Future}
import akka.actor.ActorSystem
import spray.json._

object NoAuditService extends OnCompletionHook {
  override def onComplete[T](action: String, parameters: JsValue, destinationIdentifier: Option[(String, Any)], executionContext: ExecutionContext, actorSystem: ActorSystem): (Future[T]) => Future[T] = (future) => future
}
