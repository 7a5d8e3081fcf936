/*
 * The audit of a request, as groups kept by the audit service (020): a group is opened when an
 * audited request or actor action starts, gets records and extra action parameters while it runs,
 * and is closed with the action's outcome. All writes go through AuditRestClient, keyed by the
 * request id of the RequestContext. Also lets a Future end an audit group when it completes,
 * through an implicit extension that passes the future to an AuditGroupFacade.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.audit.AuditGroupCreation
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.{BaseClient, RequestContext}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import argonaut.ArgonautShapeless._
import argonaut.SeqCodecJsons._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait AuditGroupFacade extends BaseClient with Persistence.DaoFactory {

  def auditRestClient: AuditRestClient = new AuditRestClient

  /**
   * Opens the group of the request the request names; a request built without a start date (0)
   * starts now. parentId ties the group to the request that spawned it.
   */
  def startAuditGroup(request: AddAuditGroupRequest, parentId: Option[String] = None): Future[Unit] = {
    val dated = if (request.date == 0) request.copy(date = System.currentTimeMillis()) else request
    auditRestClient.startAuditGroup(dated.copy(parentRequestId = parentId.orElse(request.parentRequestId))).map(_ => ())
  }

  /**
   * Closes the request's group with the outcome of f once f completes (Success, or Failed with the
   * failure's message, or failureMessage's text for it); the returned future holds f's result and
   * completes after the group was closed. contextWorkingEnvironmentId names the working
   * environment when the request context has none (a creation).
   */
  def endFutureAuditGroup[T](requestContext: RequestContext, f: Future[T], contextWorkingEnvironmentId: Option[String] = None,
                             failureMessage: Option[Throwable => String] = None): Future[T] = {
    val weId = requestContext.subjectWorkingEnvironment.map(_.publicId).orElse(contextWorkingEnvironmentId)
    f andThenFuture {
      case Success(_) =>
        closeAuditGroup(CloseAuditGroupRequest(requestContext.requestId, Some(AuditActionStatus.Success), weId, weId.flatMap(workingEnvironmentName)))
      case Failure(t) =>
        val message = failureMessage.fold(Option(t.getMessage).getOrElse(t.getClass.getSimpleName))(_(t))
        closeAuditGroup(CloseAuditGroupRequest(requestContext.requestId, Some(AuditActionStatus.Failed), weId, weId.flatMap(workingEnvironmentName),
          errorMessage = Some(message)))
    }
  }

  /**
   * Closes the request's group as succeeded, with params (as JSON) as its action parameters.
   */
  def endAuditGroup(requestContext: RequestContext, params: Option[Map[String, Any]] = None): Future[String] =
    closeAuditGroup(CloseAuditGroupRequest(requestContext.requestId, Some(AuditActionStatus.Success),
      actionParameters = params.map(JsonSupport.toJson(_)))).map(_.toString)

  private def closeAuditGroup(request: CloseAuditGroupRequest): Future[Int] =
    auditRestClient.endAuditGroup(request) andThen {
      case Failure(e) => logger.error(s"Failed to close audit group of request ${request.requestId}", e)
    }

  /**
   * Names the working environment of the current request's group once it is known (a creation
   * learns it while it runs).
   */
  def updateAuditGroup(requestContext: RequestContext, workingEnvironmentName: Option[String], workingEnvironmentId: Option[String]): Future[Int] =
    auditRestClient.updateAuditGroup(UpdateAuditGroupRequest(requestContext.requestId, workingEnvironmentId = workingEnvironmentId,
      workingEnvironmentName = workingEnvironmentName))

  def addRecord(request: AddAuditGroupRecordRequest): Future[String] = auditRestClient.addAuditRecord(request)

  /**
   * Adds the parameters (as JSON) to the action parameters of the current request's group.
   */
  def addActionParametersToAuditGroup(parameters: Map[String, String]): Future[String] =
    auditRestClient.addAuditGroupActionParameters(AddAuditActionParameters(requestContext.requestId, JsonSupport.toJson(parameters)))

  /**
   * Closes every group still in progress (before the server stops or its database is replaced).
   */
  def closeAllInProgressAuditGroup(): Future[String] = auditRestClient.closeAllInProgressAuditGroup()

  /**
   * The group of the request that created the working environment, which tells why a creation
   * failed.
   */
  def creationAuditGroupByPublicId(workingEnvironmentPublicId: String): Future[Option[AuditGroupSummary]] =
    auditRestClient.auditSummary(List("workingEnvironmentId" -> workingEnvironmentPublicId, "onlyGroup" -> "true")).map { groups =>
      groups.filter(g => AuditGroupCreation.WorkingEnvironmentCreationActions.contains(g.actionName)).sortBy(_.startDate).headOption
    }

  def workingEnvironmentName(workingEnvironmentId: String): Option[String] =
    makeVsaWorkingEnvironmentDao().getByPublicId(workingEnvironmentId).map(_.name)
      .orElse(makeOnPremWorkingEnvironmentDao().getByPublicId(workingEnvironmentId).map(_.name))

  def tenantName(tenantId: String): Option[String] = makeTenantDao().getByPublicId(tenantId).map(_.name)
}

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
