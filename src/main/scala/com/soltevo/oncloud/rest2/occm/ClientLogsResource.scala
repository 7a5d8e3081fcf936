/*
 * Accepts batches of browser-side log entries over POST and hands them to a ClientLogsKeeper
 * together with the caller's session id, address and user agent. The endpoint skips authentication
 * and auditing, so any client can submit. The work runs inside sync(ar), and the call finishes
 * with noContent() and no body.
 */
package com.soltevo.oncloud.rest2.occm

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context
import javax.ws.rs.{Consumes, POST, Path, Produces}

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.audit.AuditOptedOut
import com.soltevo.oncloud.clientlog.ClientLogsKeeper
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.occm.model.ClientLogRequest

@Path(value = "/occm/client-logs")
@Consumes(value = Array("application/json"))
@Produces(value = Array("application/json"))
class ClientLogsResource extends BaseResource {
	/**
	 * One keeper is created per resource instance and is shared by every request that instance
	 * serves.
	 */
	val clientLogsKeeper = new ClientLogsKeeper

	@POST
	@Consumes(value = Array("application/json"))
	@AuditOptedOut
	@ExcludeAuthentication
	def saveClientLogs(@Suspended ar: AsyncResponse, @Context req: HttpServletRequest, logRequests: Seq[ClientLogRequest]): Unit = sync(ar) run {
		// The whole X-Forwarded-For value is passed on unparsed, so behind several proxies it can
		// be a comma-separated list. The socket address is used only when the header is absent.
		val ip = Option(req.getHeader("X-Forwarded-For")).getOrElse(req.getRemoteAddr)
		val userAgent = Option(req.getHeader("User-Agent")).getOrElse("unknown")
		clientLogsKeeper.saveClientLogs(logRequests.toList, req.getSession.getId, ip, userAgent)
	} noContent()
}
