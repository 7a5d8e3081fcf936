/*
 * Runs a one-shot actor that applies license serial numbers to a VSA working environment through
 * CloudSubscriptionOperations. An UpdateCloudSubscription message starts the update future through
 * execute, tagged with the environment's public id. Whatever the outcome, the actor logs it and
 * then stops itself.
 */
package com.soltevo.oncloud.subscription

import akka.actor.{Props, WorkingEnvResourceKeyType}
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import akka.actor.OccmActor
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import scala.util.{Failure, Success}
import scala.concurrent.Future

object UpdateCloudSubscriptionActor {
  def props(): Props = Props(new UpdateCloudSubscriptionActor)

  /**
   * Both fields go unchanged to the operations call and into the log lines.
   */
  case class UpdateCloudSubscription(vsa: VsaWorkingEnvironment, serialNumbers: Seq[String])

}

class UpdateCloudSubscriptionActor extends OccmActor with BaseClient {

  import UpdateCloudSubscriptionActor._

  val cloudSubscriptionOperations = new CloudSubscriptionOperations

  override def receive = {
    case UpdateCloudSubscription(vsa, serialNumbers) =>
      execute(requestContext, updateCloudSubscription(vsa, serialNumbers), "Update Cloud subscription",
        Map("workingEnvironmentId" -> vsa.publicId), Some(WorkingEnvResourceKeyType)).andThen {
        case Success(_) =>
          logger.info(s"Subscription Sync job successfully updated license/s on vsa working environment with name ${vsa.name} and id ${vsa.publicId}. Updated license/s: $serialNumbers")
          // The actor stops in both branches, only after the future completes, so each update
          // needs a new instance from props.
          context.stop(self)
        // Failures are logged at info level, not error, with the throwable attached.
        case Failure(f) =>
          logger.info(s"Subscription Sync job failed to update license/s on vsa working environment with name ${vsa.name} and id ${vsa.publicId}. Updated license/s: $serialNumbers", f)
          context.stop(self)
      }
    // any other message is silently ignored
    case _ =>
  }

  def updateCloudSubscription(vsa: VsaWorkingEnvironment, serialNumbers: Seq[String]): Future[Seq[String]] = {
    cloudSubscriptionOperations.updateCloudSubscription(vsa, serialNumbers)
  }
}
