/*
 * Relays log entries sent by client browsers into server-side logging. Plain log requests are
 * formatted and written through the inherited logger at a level chosen for each entry. HTML log
 * requests are tagged with the session and sent as one message to the report actor, which is
 * looked up by path.
 */
package com.soltevo.oncloud.clientlog

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor
import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor.{ClientHtmlClientState, OccmHtmlClientLog}
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.rest.occm.model.{ClientHTMLLogRequest, ClientLogRequest}

import scala.concurrent.Future

class ClientLogsKeeper extends BaseClient {
    /**
     * Saves the logs received from the browsers in a global log file.
     *
     * @param logRequests Log messages sent by the client browser
     * @param sessionId Session ID of the client
     * @param ipAddress Client's IP address
     * @param userAgent Client's user agent identifier
     * @return A Future[Unit] completing once all messages have been logged
     */
    def saveClientLogs(logRequests: List[ClientLogRequest], sessionId: String, ipAddress: String, userAgent: String): Future[Unit] = {
        // All entries are logged inside one Future, in list order; a null level makes toUpperCase
        // throw, which fails the Future and skips the remaining entries.
        Future {
            logRequests foreach {
                req ⇒ decideLogLevel(req.level)(s"${req.time} [$sessionId : $ipAddress] ${req.message} - {$userAgent}")
            }
        }
    }

    def decideLogLevel(level: String): String ⇒ Unit = {
        // Matching is case-insensitive, so "warn" maps to warn; any other level, such as
        // "WARNING", is still logged at warn with the uppercased level prefixed.
        level.toUpperCase match {
            case "ERROR" ⇒ (msg: String) ⇒ logger.error(msg)
            case "WARN" ⇒ (msg: String) ⇒ logger.warn(msg)
            case "INFO" ⇒ (msg: String) ⇒ logger.info(msg)
            case "TRACE" ⇒ (msg: String) ⇒ logger.trace(msg)
            case "DEBUG" ⇒ (msg: String) ⇒ logger.debug(msg)
            case badLevel ⇒ (msg: String) ⇒ logger.warn(s"Could not map the following log level: $badLevel - $msg")
        }

    }

    def saveHTMLClientLogs(data: Seq[ClientHTMLLogRequest], session: String): Future[Unit] = {
        // Bounds how long resolveOne waits for the actor lookup.
        implicit val actionsTimeout = Timeout(30, TimeUnit.SECONDS)
        val logs: Seq[ClientHtmlClientState] = data.map(d ⇒ ClientHtmlClientState(session, d.state, d.mode, d.dwell, d.time))
        // failures to reach the report actor are ignored
        this.actorSystem.actorSelection(s"akka://oncloud/user/${WorkingEnvironmentReportActor.name}")
          .resolveOne()
          .map(ref ⇒ ref ! OccmHtmlClientLog(logs.toList))
          .recoverWith {
              // The returned Future therefore always succeeds, even when no report message was
              // sent.
              case _ ⇒ Future.successful(())
          }
    }
}
