/*
 * Gives non-actor code Future-based access to AsupActor through ask. It uses the default timeout
 * from SettingsCache and the actor system's dispatcher.
 */
package com.soltevo.oncloud.asup.actor

import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.asup.actor.AsupActor.{DownloadAsup, SendAsup}
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.server.OccmServer
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

import scala.concurrent.{ExecutionContextExecutor, Future}

class AsupService {
  implicit lazy val akkaTimeout: Timeout = SettingsCache.defaultTimeout
  implicit lazy val ec: ExecutionContextExecutor = OccmServer.actorSystem.dispatcher

  /**
   * The actor is resolved once, on first use, and every later call shares that one lookup's
   * outcome, including a failure.
   */
  lazy val asupActor = OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/${AsupActor.ACTOR_NAME}").resolveOne

  def downloadAsup(ar: AsyncResponse, requestContext: RequestContext): Future[Response] = {
    // The ask reply is itself a Future[Response], so it is cast and flattened here.
    asupActor.flatMap(_ ? DownloadAsup(ar, requestContext)).flatMap(_.asInstanceOf[Future[Response]])
  }

  def sendOccmAsup(requestContext: RequestContext) = {
    asupActor.flatMap(_ ? SendAsup(requestContext)).flatMap(_.asInstanceOf[Future[Any]])
  }
}
