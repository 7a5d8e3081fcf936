/*
 * Sends an audit record through a REST client when a wrapped future completes, but only while the
 * request context has auditing enabled. onComplete returns a function that chains the audit call
 * onto a future with andThenFuture, tagging each record with the request id and action.
 */
package com.soltevo.oncloud.audit

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.common.audit.model._
import akka.actor.ActorSystem
import spray.json._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook.requestDescriptor

trait AuditService extends OnCompletionHook with Loggable {
  /**
   * Builds a new AuditRestClient on every call and returns its Future[String] unchanged.
   */
  def doAudit(request: AddAuditGroupRecordRequest)(implicit actorSystem: ActorSystem, ec: ExecutionContext): Future[String] = {
    new AuditRestClient().addAuditRecord(request)
  }

  def onComplete[T](action: String, parameters: JsValue, destinationIdentifier: Option[(String, Any)], executionContext: ExecutionContext, actorSystem: ActorSystem): Future[T] ⇒ Future[T] = { future ⇒
    // Makes the passed-in context implicit, so andThenFuture and doAudit run on the caller's
    // ExecutionContext.
    implicit val ec: ExecutionContext = executionContext
    future andThenFuture {
      // A success records the value under "_result" with status Success.
      case Success(s) if requestContext.auditEnabled ⇒
        doAudit(AddAuditGroupRecordRequest(requestId = requestContext.requestId,
          actionName = action,
          status = AuditActionStatus.Success,
          actionParameters = Option(requestDescriptor(parameters, destinationIdentifier, "_result" -> s))))(actorSystem, ec)
      // A failure records the exception message twice: under "_failure" in the descriptor and as
      // errorMessage.
      case Failure(f) if requestContext.auditEnabled ⇒
        doAudit(AddAuditGroupRecordRequest(requestId = requestContext.requestId,
          actionName = action,
          status = AuditActionStatus.Failed,
          actionParameters = Option(requestDescriptor(parameters, destinationIdentifier, "_failure" -> f.getMessage)),
          errorMessage = Option(f.getMessage)))(actorSystem, ec)
      // Reached whenever auditing is disabled, so no record is sent.
      case other ⇒
        FSuccess()
    }
  }
}
