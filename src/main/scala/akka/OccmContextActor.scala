/*
 * Runs each actor message that carries an OccmContext inside that context and its matching logging
 * MDC, because the message may be processed on a different thread from the one that sent it. Other
 * messages are handled unchanged.
 */
package akka

import akka.actor.Actor
import com.soltevo.oncloud.common.utils.{OccmContext, OccmRoutes}

/**
  * Logging and occm context are using akka MDC. There is no guarantee that message processing and sending
  * messages from the same actor will be in the same thread. Therefore every actor message holds the logging and occm
  * context which is used in the around receive to populate the akka MDC with the relevant values.
  */
abstract class OccmActorContextMessage {
  val requestInfo: OccmContext
}

trait OccmContextActor extends Actor {

  override protected[akka] def aroundReceive(receive: Receive, msg: Any): Unit =
    msg match {
      case ctxMsg: OccmActorContextMessage =>
        // The context is set first and the MDC second, and the normal receive runs inside both.
        OccmContext.withOccmContext(ctxMsg.requestInfo) {
          OccmRoutes.withMDC(ctxMsg.requestInfo) {
            super.aroundReceive(receive, msg)
          }
        }
      // Messages that do not extend OccmActorContextMessage carry no context, so they get no
      // context or MDC set-up.
      case _ => super.aroundReceive(receive, msg)
    }

}
