/*
 * Lets a Future end an audit group when it completes, through an implicit extension that passes
 * the future to an AuditGroupFacade.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.RequestContext

import scala.concurrent.{ExecutionContext, Future}

/**
  * The implementation class of AuditGroupFacade.
  */
class AuditGroupFacadeImpl extends AuditGroupFacade

object AndThenAudit {
  /**
    * Implicit class for audit group end.
    *
    * @param f the future whose completion ends the audit group
    */
  implicit class AndThenAudit[T](val f: Future[T]) extends AnyVal {

    /**
     * Without a supplied context, a fresh RequestContext() is used, and the facade's future is
     * returned instead of f itself.
     */
    def andThenAudit(contextWorkingEnvironmentId: Option[String] = None, failureMessage: Option[Throwable => String] = None, requestContextOption: Option[RequestContext] = None)(implicit auditGroupFacade: AuditGroupFacade, ec: ExecutionContext): Future[T] = {
      auditGroupFacade.endFutureAuditGroup(
        requestContextOption.getOrElse(RequestContext()), f, contextWorkingEnvironmentId, failureMessage)
    }
  }

}
