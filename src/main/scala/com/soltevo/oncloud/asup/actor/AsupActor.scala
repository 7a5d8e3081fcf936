/*
 * Runs ASUP work on one actor that hands scheduled sends, user sends and downloads to a lazily
 * built AsupExecutor and replies to the message's sender. For SendAsup and DownloadAsup the reply
 * is the executor's Future itself, not its eventual value, so askers must unwrap it.
 */
package com.soltevo.oncloud.asup.actor

import akka.actor.{ActorRef, OccmActor, Props}
import com.soltevo.oncloud.asup.actor.AsupActor.{DownloadAsup, ScheduledAsup, SendAsup}
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.logging.Loggable
import javax.ws.rs.container.AsyncResponse

object AsupActor {
  val ACTOR_NAME = "AsupActor"

  def props(): Props = Props(classOf[AsupActor])

  case class ScheduledAsup(requestContext: RequestContext) extends OccmActorMessage

  case class SendAsup(requestContext: RequestContext) extends OccmActorMessage

  case class DownloadAsup(ar: AsyncResponse, requestContext: RequestContext) extends OccmActorMessage

}

class AsupActor extends OccmActor with Loggable {

  lazy val asupExecutor = new AsupExecutor
  implicit val ec = context.system.dispatcher

  override def receive = {
    // sender() is read here, while the message is handled, because it must not be read inside the
    // later Future callback.
    case ScheduledAsup(requestContext) => sendScheduled(requestContext, sender())
    case SendAsup(requestContext) => sender() ! asupExecutor.send(requestContext, true)
    case DownloadAsup(ar, requestContext) => sender() ! asupExecutor.download(ar, requestContext)
    case _ => logger.warn("Unknown message received. Ignoring")
  }

  /**
   * No reply is sent until load() yields a config, whose url goes into the map passed to execute.
   */
  def sendScheduled(requestContext: RequestContext, replyTo: ActorRef) = {
    asupExecutor.asupUtility.load().map(asupConfig =>
      replyTo ! execute(requestContext, asupExecutor.send(requestContext, triggeredByUser = false), "Send Asup",
        Map("url" -> asupConfig.url)))
  }
}
