/*
 * Tries active-directory logins through an LDAP handler picked by the context's simulation flag,
 * and audits each outcome. A connectivity check tries one entry built from the request, while
 * authentication first loads all stored entries and then tries them. Both hand their Future to
 * audit.
 */
package com.soltevo.oncloud.server.ldap

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.activeDirectory.{ActiveDirectoryEntry, AuthenticateRequest, ConnectivityRequest}
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.common.audit.model.AuditActionStatus
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.server.dbOperations.DBHandler
import com.soltevo.oncloud.server.logging.ActiveDirectoryLoggable
import com.soltevo.oncloud.common.audit.model._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object ADHandler extends ActiveDirectoryLoggable{
  def checkConnectivity(request: ConnectivityRequest)(implicit context: OccmContext, ec: ExecutionContext, as:ActorSystem): Future[Unit] = {
    val handler = LDAPWrapperHandler(context.isSimulation)
    // The entry named check exists only for this call and is never stored.
    audit(handler.authenticateWithActiveDirectory(Seq(ActiveDirectoryEntry(host = request.host, port = request.port, name = "check")), request.user, request.password), "Check Connectivity With Active Directory")
  }

  def authenticate(request: AuthenticateRequest)(implicit context: OccmContext, ec: ExecutionContext, as:ActorSystem) = {
    // This yields the loaded entries, not the LDAP result, and a failed load or a failed login
    // fails the whole Future.
    audit(for {
      entries <- new DBHandler().get
      result <- LDAPWrapperHandler(context.isSimulation).authenticateWithActiveDirectory(entries, request.user, request.password)
    } yield entries, "Authenticate With Active Directory")
  }


  // Records the outcome of the action in the audit log when auditing is enabled
  private def audit[T](f: Future[T], actionName: String)(implicit context: OccmContext, ec: ExecutionContext, as: ActorSystem) = {
    def doAudit(request: AddAuditGroupRecordRequest) = {
      new AuditRestClient().addAuditRecord(request)
    }

    // andThen returns a Future with the original result, so the audit call's own Future, and any
    // error it raises, never changes what callers receive.
    f.andThen{
      case Success(value) if context.auditEnabled => doAudit(AddAuditGroupRecordRequest(context.requestId, actionName = actionName, status = AuditActionStatus.Success))
      case Failure(ex) if context.auditEnabled => doAudit(AddAuditGroupRecordRequest(context.requestId, actionName = actionName, status = AuditActionStatus.Failed, errorMessage = Option(ex.getMessage)))
      // This is reached only when auditing is off, and its value is discarded.
      case _ => Future.successful("")
    }
  }
}
