/*
 * Tracks, in memory, which working environments are in a transitional status, keyed by public id,
 * for callers that message this actor. The four change messages overwrite the entry, the remove
 * message drops it, and the lookup message sends back an Option of the current status. The actor
 * handles one message at a time, so the mutable map is touched only from receive. Nothing is
 * persisted.
 */
package com.soltevo.oncloud.workingenvironment.actor

import java.util.concurrent.TimeUnit

import akka.actor.{OccmActor, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironmentStatus => STATUS}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.collection.mutable

/**
  * Companion object of WorkingEnvironmentGlobalStatusesActor
  */
object WorkingEnvironmentGlobalStatusesActor {
  // factory support for actor creation
  def props(): Props = Props(new WorkingEnvironmentGlobalStatusesActor)

  // Actor's Messages
  case class IsWorkingEnvironmentExists(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage
  /**
   * The requestContext in these messages is carried but never read by the actor.
   */
  case class ChangeWEStatusToInitializing(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage
  case class ChangeWEStatusToDeleting(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage
  case class ChangeWEStatusToFailed(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage
  case class ChangeWEStatusToUpdating(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage
  case class RemoveCurrentWEStatus(override val requestContext: RequestContext, workingEnvironmentPublicId: String) extends OccmActorMessage

}

/**
  * Actor that holds the working environments in status of INITIALIZING, UPDATING, FAILED, DELETING.
  * There is no persistence here, whenever OCCM restarts we lost the data here.
  */
class WorkingEnvironmentGlobalStatusesActor extends OccmActor {
  import WorkingEnvironmentGlobalStatusesActor._

  implicit val statusesTimeout = Timeout(30, TimeUnit.SECONDS)
  /**
   * Holds one status per public id; a later change message replaces the earlier one, e.g.
   * INITIALIZING then FAILED leaves only FAILED.
   */
  val workingEnvironmentsAtCreationOrDeletion = mutable.HashMap.empty[String, WorkingEnvironmentStatusExtended]

  override def receive = {
    case IsWorkingEnvironmentExists(requestContext, workingEnvironmentPublicId) =>
      // Sends Some(status) if the id is present, otherwise None, to the sender using ask rather
      // than tell.
      sender ? workingEnvironmentsAtCreationOrDeletion.get(workingEnvironmentPublicId)
    case ChangeWEStatusToInitializing(requestContext, workingEnvironmentPublicId) =>
        workingEnvironmentsAtCreationOrDeletion += (workingEnvironmentPublicId -> STATUS.INITIALIZING)
    case ChangeWEStatusToDeleting(requestContext, workingEnvironmentPublicId) =>
      workingEnvironmentsAtCreationOrDeletion += (workingEnvironmentPublicId -> STATUS.DELETING)
    case ChangeWEStatusToFailed(requestContext, workingEnvironmentPublicId) =>
      workingEnvironmentsAtCreationOrDeletion += (workingEnvironmentPublicId -> STATUS.FAILED)
    case ChangeWEStatusToUpdating(requestContext, workingEnvironmentPublicId) =>
      workingEnvironmentsAtCreationOrDeletion += (workingEnvironmentPublicId -> STATUS.UPDATING)
    case RemoveCurrentWEStatus(requestContext, workingEnvironmentPublicId) =>
      // Removing an id that is not in the map leaves the map unchanged and raises no error.
      workingEnvironmentsAtCreationOrDeletion -= (workingEnvironmentPublicId)
    // any other message is silently ignored
    case _ =>
  }
}
