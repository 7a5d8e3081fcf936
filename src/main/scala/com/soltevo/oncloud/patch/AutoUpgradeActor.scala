/*
 * Runs the automatic upgrade when it receives an Upgrade message, using a fresh request id with
 * auditing on; the companion object supplies the message, Props and actor name.
 */
package com.soltevo.oncloud.patch

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.common.RequestContext

class AutoUpgradeActor extends OccmActor with Loggable with DaoFactory {

  implicit val ec = context.dispatcher

  /**
   * Lazy, so the handler is built only when the first message arrives.
   */
  lazy val automaticUpgradeHandler = new AutomaticUpgradeHandler
  def receive: Receive = {
    case AutoUpgradeActor.Upgrade(requestContext) => {
      logger.info("received upgrade command")
      // The copy keeps the caller's other fields, while the action name is read from the original
      // context.
      val newContext = requestContext.copy(requestId = RandomUtils.nextId(), auditEnabled = true)
      execute(newContext, automaticUpgradeHandler.upgradeOccm(), actionName = requestContext.actionName)
    }
  }
}

object AutoUpgradeActor {

  case class Upgrade(requestContext: RequestContext) extends OccmActorMessage

  def props(): Props = Props(classOf[AutoUpgradeActor])

  def name: String = "AutoUpgradeActor"
}
