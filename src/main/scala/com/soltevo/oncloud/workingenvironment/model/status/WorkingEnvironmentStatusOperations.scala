/*
 * Lets a mixing class ask the global statuses actor for a working environment's extended status,
 * returned as a Future.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import java.util.concurrent.TimeUnit

import akka.actor.ActorSelection
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.workingenvironment.actor.WorkingEnvironmentGlobalStatusesActor.IsWorkingEnvironmentExists

import scala.concurrent.Future

object WorkingEnvironmentStatusOperations {

  val WORKING_ENVIRONMENT_GLOBAL_STATUSES_SERVICE = "OnCloudWorkingEnvironmentGlobalStatuses"
}

trait WorkingEnvironmentStatusOperations extends BaseClient {
  import WorkingEnvironmentStatusOperations._
  implicit val statusesTimeout = Timeout(
    30, TimeUnit.SECONDS) // needed for `?` below
  lazy val statusesSelection: ActorSelection = actorSystem.actorSelection(
    s"akka://oncloud/user/$WORKING_ENVIRONMENT_GLOBAL_STATUSES_SERVICE")

  /**
    * Determine the state of the working environment
    */
  def globalStateOfWorkingEnvironment(workingEnvironmentPublicId: String)
    : Future[Option[WorkingEnvironmentStatusExtended]] = {
    // Both steps are bounded by the 30-second implicit timeout. resolveOne fails the future if no
    // actor is at the path, the ask fails on no reply, and mapTo fails on any other reply type, so
    // a None comes only from the actor itself.
    statusesSelection.resolveOne().flatMap(statusActor =>
      (statusActor ? IsWorkingEnvironmentExists(requestContext,
                                                workingEnvironmentPublicId))
        .mapTo[Option[WorkingEnvironmentStatusExtended]])
  }
}
