/*
 * Runs automatic VSA capacity management cycles on request, allowing one at a time. A manual or
 * scheduled start launches doCapacityManagementCycle unless a cycle is already running. When the
 * returned future completes, whether it succeeded or failed, the actor sends itself a finish
 * message that clears the flag. The flag lives in the companion object, so isInCycle can report it
 * from outside.
 */
package com.soltevo.oncloud.modules.capacity

import akka.actor._
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory

import scala.util.{Failure, Success}

object AutoVsaCapacityManagerActor extends DaoFactory {

  def headlessRequestContextForAutoVsaCapacity = RequestContext.headless("Auto VSA Capacity Management", auditEnabled = false, isSched = true)

  def props() = Props(classOf[AutoVsaCapacityManagerActor])

  case class StartVsaCapacityManagementCycle(requestContext: RequestContext, isManual: Boolean = false) extends OccmActorMessage

  protected case class FinishVsaCapacityManagementCycle(requestContext: RequestContext) extends OccmActorMessage

  /**
   * Shared by every actor instance because it lives in the object.
   */
  protected var inCycle = false

  def isInCycle = inCycle

  val AUTO_VSA_CAPACITY_MANAGER_ACTOR = "AutoVsaCapacityManagerActor"

}

/**
 * The actor to handle request for automatic VSA capacity management.
 */
class AutoVsaCapacityManagerActor extends OccmActor with AutoVsaCapacityManager {

  import AutoVsaCapacityManagerActor._

  // a new actor instance always starts outside of a cycle
  inCycle = false

  override def receive: Actor.Receive = {
    case StartVsaCapacityManagementCycle(rc, isManual) =>
      val messageType = if (isManual) "manual" else "schedule"
      logger.debug(s"Got $messageType request for automatic VSA capacity management")
      // A start that arrives mid-cycle is dropped, not queued.
      if (inCycle) {
        logger.debug("Previous cycle has not finished yet, skipping...")
      } else {
        inCycle = true
        logger.debug("Cycle started")
        // The flag is cleared through a message to self, so it changes inside receive rather than
        // on a future callback thread.
        doCapacityManagementCycle() andThen {
          case Success(_) =>
            logger.debug("Cycle completed")
          case Failure(t) =>
            logger.error(s"Automatic VSA capacity management cycle failed", t)
        } onComplete (_ => self ! FinishVsaCapacityManagementCycle(rc))
      }
    case FinishVsaCapacityManagementCycle(_) =>
      inCycle = false
    case msg => logger.warn(s"Unknown message $msg received. Ignoring...")
  }
}
