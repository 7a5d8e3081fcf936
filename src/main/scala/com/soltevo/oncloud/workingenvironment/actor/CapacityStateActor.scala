/*
 * Holds the capacity reservations of every working environment (public id -> VsaOngoingState) and
 * serves them one message at a time. FindAndReserve runs the sender's function on a copy of the
 * working environment's state and keeps the copy only if the function returns; its result, or the
 * exception it threw, goes back to the sender. Clean forgets the working environment's state. The
 * state lives in memory only, so a restart forgets every reservation.
 */
package com.soltevo.oncloud.workingenvironment.actor

import akka.actor.{Actor, Props, Status}
import com.soltevo.oncloud.futures.Success

import scala.collection.mutable
import scala.util.control.NonFatal

object CapacityStateActor {
  def props: Props = Props(new CapacityStateActor)

  case class FindAndReserve(weId: String, reserve: VsaOngoingState => Any)
  case class Clean(weId: String)
}

class CapacityStateActor extends Actor {

  import CapacityStateActor._

  val states = mutable.HashMap.empty[String, VsaOngoingState]

  override def receive = {
    case FindAndReserve(weId, reserve) =>
      val state = states.get(weId).fold(new VsaOngoingState)(_.copy)
      try {
        val result = reserve(state)
        states.update(weId, state)
        sender ! result
      } catch {
        case NonFatal(e) => sender ! Status.Failure(e)
      }
    case Clean(weId) =>
      states.remove(weId)
      sender ! Success()
  }
}
