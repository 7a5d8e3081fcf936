/*
 * Accepts browser-side log entries posted as JSON without authentication and hands them to a
 * ClientLogsKeeper along with the caller's servlet session id. Plain log entries are also tagged
 * with a client address and a user agent taken from the request, while HTML log entries carry only
 * the session id.
 */
package com.soltevo.oncloud.rest.occm

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context
import javax.ws.rs.Path

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.audit.AuditOptedOut
import com.soltevo.oncloud.clientlog.ClientLogsKeeper
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.occm.model.{ClientHTMLLogRequest, ClientLogRequest}

@Path("/occm/client-logs")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
class ClientLogsResource extends BaseResource {

  /**
   * There is one keeper per resource instance, and both endpoints share it.
   */
  val clientLogsKeeper = new ClientLogsKeeper

  @POST
  @Consumes(Array("application/json"))
  @AuditOptedOut
  @ExcludeAuthentication
  def saveClientLogs(@Suspended ar: AsyncResponse,
                     @Context req: HttpServletRequest, logRequests: Seq[ClientLogRequest]): Unit = {
    // read the request data before the runner is handed off
    val forwardedFor = req.getHeader("X-Forwarded-For")
    val remoteAddr = req.getRemoteAddr
    val userAgentHeader = req.getHeader("User-Agent")
    // Under the servlet API, getSession() creates a session when the request has none, so a
    // session id is always obtained here.
    val sessionId = req.getSession.getId

    sync(ar).run {
      // X-Forwarded-For takes precedence when present and is kept as the whole header string
      // without splitting. A missing header arrives as null and falls back to the socket's remote
      // address.
      val ip = Option(forwardedFor).getOrElse(remoteAddr)
      // A request without a User-Agent header is recorded with the literal value unknown.
      val userAgent = Option(userAgentHeader).getOrElse("unknown")
      clientLogsKeeper.saveClientLogs(logRequests.toList, sessionId, ip, userAgent)
    }.noContent()
  }

  @POST
  @Path("/html")
  @Consumes(Array("application/json"))
  @AuditOptedOut
  @ExcludeAuthentication
  def saveHTMLClientLogs(@Suspended ar: AsyncResponse,
                         @Context req: HttpServletRequest,logRequests:  Seq[ClientHTMLLogRequest]): Unit = {
    // Only the session id is read for HTML logs, so no address or user agent is passed to the
    // keeper.
    val sessionId = req.getSession.getId
    sync(ar).run {
      clientLogsKeeper.saveHTMLClientLogs(logRequests.toList, sessionId)
    }.noContent()
  }
}
