/*
 * Builds an AWS protocol client whose calls are reported to an audit service when the request
 * context has auditing enabled. The client takes an implicit ActorSystem and uses its dispatcher
 * as the execution context. awsClient creates a completion hook tied to a fresh OccmContext, and
 * that hook chains an audit-record post through AuditRestClient onto each call's future.
 */
package com.soltevo.oncloud.common

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, AuditActionStatus, status2String}
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import org.apache.log4j.{ LogManager, Logger }
import spray.json.JsValue

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

object ServiceUtils {

  /**
   * errorMessage defaults to null rather than an Option, so readers must null-check it.
   */
  case class ServiceAudit(requestId: String,
                          action: String,
                          isSuccess: Boolean,
                          requestParams: String,
                          errorMessage: String = null)

}

trait ServiceLoggable {
  /**
   * getClass is the runtime class, so each mixing class logs under its own name.
   */
  val logger: Logger = LogManager.getLogger(getClass)
}

class ServiceAwsClient(implicit val actorSystem: ActorSystem) extends ServiceLoggable {

  implicit val ec: ExecutionContext = actorSystem.dispatcher

  /**
   * The hook captures requestInfo, so every audit record carries that context's requestId and
   * obeys its audit flag.
   */
  private def onCompletionHook(requestInfo: OccmContext): OnCompletionHook {
    def doAudit(request: AddAuditGroupRecordRequest): Future[String]
  } = new OnCompletionHook {
    def doAudit(request: AddAuditGroupRecordRequest): Future[String] = {
      new AuditRestClient().addAuditRecord(request)(actorSystem, ec)
    }

    def onComplete[T](action: String, parameters: JsValue, destinationIdentifier: Option[(String, Any)], executionContext: ExecutionContext, actorSystem: ActorSystem): Future[T] => Future[T] = {
      _.andThenFuture {
        case Success(s) if requestInfo.auditEnabled =>
          doAudit(new AddAuditGroupRecordRequest(requestInfo.requestId,
            actionName = action,
            status = AuditActionStatus.Success,
            actionParameters = Option(OnCompletionHook.requestDescriptor(parameters, destinationIdentifier, "_result" -> s))))

        case Failure(f) if requestInfo.auditEnabled =>
          doAudit(new AddAuditGroupRecordRequest(requestInfo.requestId,
            actionName = action,
            status = AuditActionStatus.Failed,
            actionParameters = Option(OnCompletionHook.requestDescriptor(parameters, destinationIdentifier, "_failure" -> f.getMessage)),
            errorMessage = Option(f.getMessage)))

        // Reached when auditing is disabled, so no record is posted.
        case _ => FSuccess()
      }(executionContext)
    }
  }

  /**
   * Each call creates new contexts, one captured by the hook and one passed to AwsProtocol.
   */
  def awsClient() = AwsProtocol(actorSystem, ec, onCompletionHook(OccmContext()), false, OccmContext())

}
