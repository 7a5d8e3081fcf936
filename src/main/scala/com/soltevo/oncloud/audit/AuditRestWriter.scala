/*
 * Opens the audit group of an audited REST call (bound by AuditBinding), after InjectionFilter has
 * set the request's RequestContext: the action, the caller, the tenant and working environment it
 * acts on, the method and URI, and the call's path and query parameters (and a creation's request)
 * as action parameters. The group is closed by BaseResource with the action's outcome, or, for a
 * method that answers directly (no AsyncResponse, e.g. login and logout), here with the answer's
 * status, or, for a call refused before BaseResource takes it (validation, permission, not found),
 * by the exception mapper with the refusal. The filter waits for the audit service to take the
 * group, so the closing write cannot overtake it; a failing audit service is logged and does not
 * stop the call.
 */
package com.soltevo.oncloud.audit

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit
import javax.annotation.Priority
import javax.ws.rs.container._
import javax.ws.rs.core.Context

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.security.RestFilterOrder
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import org.apache.commons.io.IOUtils
import org.jboss.resteasy.spi.{HttpRequest, ResteasyProviderFactory}

import scala.collection.JavaConversions._
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.util.Try
import scala.util.control.NonFatal

@Priority(RestFilterOrder.AUDIT_REQUEST_FILTER)
class AuditRestWriter extends ContainerRequestFilter with ContainerResponseFilter with Loggable {

  @Context var resourceInfo: ResourceInfo = _

  def auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  override def filter(ctx: ContainerRequestContext): Unit = {
    val rc = requestContext
    if (rc.auditEnabled) {
      try {
        val facade = auditGroupFacade
        val request = AuditRestWriter.auditGroupRequest(rc, ctx, methodPath)
        val named = request.copy(tenantName = request.tenantId.flatMap(facade.tenantName))
        Await.result(facade.startAuditGroup(named, rc.parentId), AuditRestWriter.StartTimeout)
        if (answersAsync.contains(true)) ctx.setProperty(AuditRestWriter.GroupOpen, true)
      } catch {
        case NonFatal(e) => logger.error(s"Failed to open the audit group of ${rc.actionName} (request ${rc.requestId})", e)
      }
    }
  }

  override def filter(ctx: ContainerRequestContext, response: ContainerResponseContext): Unit = {
    val rc = requestContext
    if (rc.auditEnabled && answersAsync.contains(false)) {
      val outcome = if (response.getStatus < 400) Future.successful(())
        else Future.failed(new RuntimeException(s"${response.getStatus} ${response.getStatusInfo.getReasonPhrase}"))
      auditGroupFacade.endFutureAuditGroup(rc, outcome)
    }
  }

  /** Whether the called resource method answers through an AsyncResponse (none when no method was matched). */
  private def answersAsync: Option[Boolean] =
    Option(resourceInfo).map(_.getResourceMethod.getParameterTypes.contains(classOf[AsyncResponse]))

  private def methodPath: Option[String] = Option(resourceInfo).flatMap { info =>
    val classPath = Option(info.getResourceClass.getAnnotation(classOf[javax.ws.rs.Path])).map(_.value)
    val methodPath = Option(info.getResourceMethod.getAnnotation(classOf[javax.ws.rs.Path])).map(_.value)
    if (classPath.isEmpty && methodPath.isEmpty) None else Some((classPath ++ methodPath).mkString)
  }
}

object AuditRestWriter {

  val StartTimeout = Duration(10, TimeUnit.SECONDS)

  /**
   * Request property of an audited call that answers through an AsyncResponse, until BaseResource
   * takes the closing of its group.
   */
  val GroupOpen = "auditGroupOpen"

  private def currentRequest = Option(ResteasyProviderFactory.getContextData(classOf[HttpRequest]))

  /** BaseResource closes the current call's group from here on. */
  def groupTaken(): Unit = currentRequest.foreach(_.removeAttribute(GroupOpen))

  /**
   * The group of a call refused before BaseResource took it ends as Failed with the refusal's message.
   */
  def closeRefused(e: Throwable): Unit = currentRequest.filter(_.getAttribute(GroupOpen) != null).foreach { request =>
    request.removeAttribute(GroupOpen)
    new AuditGroupFacadeImpl().endFutureAuditGroup(RequestContext(), Future.failed(e))
  }

  /**
   * The group of the call; the tenant's name is looked up by the caller.
   */
  def auditGroupRequest(rc: RequestContext, ctx: ContainerRequestContext, methodPath: Option[String]): AddAuditGroupRequest = {
    val user = rc.callerInfo.user
    val we = rc.subjectWorkingEnvironment
    val uriInfo = ctx.getUriInfo
    val parameters = (uriInfo.getPathParameters.toMap ++ uriInfo.getQueryParameters.toMap).map { case (k, v) => k -> v.mkString(",") } ++
      (if (AuditGroupCreation.WorkingEnvironmentCreationActions.contains(rc.actionName)) creationRequest(ctx) else Map.empty)
    AddAuditGroupRequest(
      requestId = rc.requestId,
      parentRequestId = rc.parentId,
      date = System.currentTimeMillis(),
      actionName = rc.actionName,
      status = AuditActionStatus.Received,
      methodPath = methodPath.map(path => s"${ctx.getMethod} $path"),
      requestUri = Some(uriInfo.getRequestUri.toString),
      version = OccmVersion.currentVersion.toString,
      userId = rc.callerInfo.userPublicId,
      userName = Some(rc.callerInfo.name),
      tenantId = we.map(_.tenantId).orElse(user.flatMap(u => Option(u.getTenantPublicId))),
      tenantName = None,
      workingEnvironmentId = we.map(_.publicId),
      workingEnvironmentName = we.map(_.name),
      actionParameters = if (parameters.isEmpty) None else Some(JsonSupport.toJson(parameters)),
      errorMessage = None,
      endDate = None)
  }

  /**
   * The body of a creation, put back for the resource: its group tells the parameters the working
   * environment was created with (create-request-parameters); the password stays out of the audit log.
   */
  private def creationRequest(ctx: ContainerRequestContext): Map[String, Any] = {
    val body = IOUtils.toByteArray(ctx.getEntityStream)
    ctx.setEntityStream(new ByteArrayInputStream(body))
    Try(JsonSupport.fromJson(new String(body, UTF_8), classOf[Map[String, Any]])).getOrElse(Map.empty[String, Any]) - "svmPassword"
  }

  /**
   * Whether the current request is one an audit group was opened for (an audited call); such a
   * call is answered directly rather than through the queue of polled answers.
   */
  def isCreationActionRequest(): Boolean = RequestContext().auditEnabled
}
