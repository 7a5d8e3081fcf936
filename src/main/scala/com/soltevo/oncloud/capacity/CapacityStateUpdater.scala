/*
 * Reserves capacity on a working environment while an aggregate or volume action is being worked
 * out, so two actions running at once do not both count on the same disks, device names or new
 * aggregate name. The reservations of each working environment live in the capacity state actor
 * (one VsaOngoingState per public id). findAndReserve runs the caller's function on that state
 * inside the actor, one call at a time; the function's changes are kept only when it returns, so a
 * function that throws leaves the state as it was and fails the returned future. clean drops every
 * reservation of the working environment once its action has finished.
 */
package com.soltevo.oncloud.capacity

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.workingenvironment.actor.CapacityStateActor.{Clean, FindAndReserve}
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState

import scala.concurrent.{ExecutionContext, Future}

trait CapacityStateUpdater {

  def findAndReserve[T](weId: String)(reserve: VsaOngoingState => T): Future[T]

  def findAndReserve[T](weId: String, reserve: VsaOngoingState => T)(implicit separate: DummyImplicit): Future[T] = findAndReserve(weId)(reserve)

  def clean(weId: String): Future[String]
}

object CapacityStateUpdater {
  val CAPACITY_STATE_ACTOR_NAME = "capacityStateActor"
}

class CapacityStateUpdaterImpl(implicit actorSystem: ActorSystem) extends CapacityStateUpdater {

  def this(actorSystem: ActorSystem)(implicit separate: DummyImplicit) = this()(actorSystem)

  implicit val ec: ExecutionContext = actorSystem.dispatcher
  implicit val timeout: Timeout = Timeout(30, TimeUnit.SECONDS)

  private def capacityStateActor = actorSystem.actorSelection(actorSystem / CapacityStateUpdater.CAPACITY_STATE_ACTOR_NAME)

  def findAndReserve[T](weId: String)(reserve: VsaOngoingState => T): Future[T] =
    (capacityStateActor ? FindAndReserve(weId, reserve)).map(_.asInstanceOf[T])

  def clean(weId: String): Future[String] =
    (capacityStateActor ? Clean(weId)).mapTo[String]
}
