/*
 * Pushes status changes for a working environment, keyed by its public id, to the global statuses
 * actor as one-way messages. Each method pairs the id with the current request context and returns
 * at once, with no reply, so callers never learn whether the change was applied.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import java.util.concurrent.TimeUnit

import akka.actor.ActorSelection
import akka.util.Timeout
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.workingenvironment.actor.WorkingEnvironmentGlobalStatusesActor.{ChangeWEStatusToDeleting, ChangeWEStatusToFailed, ChangeWEStatusToInitializing, ChangeWEStatusToUpdating, RemoveCurrentWEStatus}

class VsaWorkingEnviromentStatusUpdater extends BaseClient {
  import WorkingEnvironmentStatusOperations._
  implicit val statusesTimeout = Timeout(
    30, TimeUnit.SECONDS)
  /**
   * Lazy, so the path is looked up in actorSystem only on the first send; the name comes from
   * WorkingEnvironmentStatusOperations, so both classes reach the same actor.
   */
  lazy val statusesSelection: ActorSelection = actorSystem.actorSelection(
    s"akka://oncloud/user/$WORKING_ENVIRONMENT_GLOBAL_STATUSES_SERVICE")

  def changeVsaStatusToInitializing(
      workingEnvironmentPublicId: String): Unit = {
    // Telling through a selection does not check that an actor exists at the path; if none does,
    // the message goes to dead letters and the caller is not told.
    statusesSelection ! ChangeWEStatusToInitializing(
      requestContext,
      workingEnvironmentPublicId)
  }

  def changeVsaStatusToDeleting(workingEnvironmentPublicId: String): Unit = {
    statusesSelection ! ChangeWEStatusToDeleting(requestContext,
                                                 workingEnvironmentPublicId)
  }

  def changeVsaStatusToFailed(workingEnvironmentPublicId: String): Unit = {
    statusesSelection ! ChangeWEStatusToFailed(requestContext,
                                               workingEnvironmentPublicId)
  }

  def changeVsaStatusToUpdating(workingEnvironmentPublicId: String): Unit = {
    statusesSelection ! ChangeWEStatusToUpdating(requestContext,
                                                 workingEnvironmentPublicId)
  }

  def removeCurrentVsaStatus(workingEnvironmentPublicId: String): Unit = {
    statusesSelection ! RemoveCurrentWEStatus(requestContext,
                                              workingEnvironmentPublicId)
  }
}
