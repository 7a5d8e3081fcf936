/*
 * Audits each completed future by building a LoggingAudit from its outcome and passing it to
 * doAudit, which implementations supply.
 */
package com.soltevo.oncloud.simplicator.audit

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.audit.LoggingAuditService.LoggingAudit
import spray.json._

trait SimpleAuditService extends OnCompletionHook {

  protected def doAudit(loggingAudit: LoggingAudit): Unit

  override def onComplete[T](action: String, parameters: JsValue, destinationIdentifier: Option[(String, Any)], executionContext: ExecutionContext, actorSystem: ActorSystem): Future[T] => Future[T] = {
    (future: Future[T]) => future.andThen {
      case Success(s) => doAudit(LoggingAudit(action = action, status = true, description = OnCompletionHook.requestDescriptor(parameters, destinationIdentifier, ("_result", s))))
      // The exception message is recorded twice, as _failure and as errorDescription.
      case Failure(ex) => doAudit(LoggingAudit(action = action, status = false, description = OnCompletionHook.requestDescriptor(parameters, destinationIdentifier, ("_failure", ex.getMessage)), errorDescription = ex.getMessage))
    }(executionContext)
  }
}
