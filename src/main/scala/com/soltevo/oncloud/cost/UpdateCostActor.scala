/*
 * Updates the stored AWS costs on a timer (server.TaskSchedulingActor sends UpdateCosts every
 * cost-update-interval): on UpdateCosts it has the cost facade read the cost reports of every user
 * who has a cost bucket, one user after the other; a user whose update fails is logged and the
 * next one is read.
 */
package com.soltevo.oncloud.cost

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.facade.{CostFacade, CostFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable

import scala.concurrent.Future
import scala.util.control.NonFatal

object UpdateCostActor {

  def props: Props = Props(new UpdateCostActor)

  case class UpdateCosts(override val requestContext: RequestContext) extends OccmActorMessage
}

class UpdateCostActor extends OccmActor with Persistence.DaoFactory with Loggable {
  import UpdateCostActor._

  def costFacade: CostFacade = new CostFacadeImpl

  override def receive: Receive = {
    case UpdateCosts(requestContext) =>
      implicit val ec = context.dispatcher
      val users = makeUserDao().getAll().filter(user => Option(user.s3Bucket).exists(_.nonEmpty))
      logger.info(s"Updating the costs of ${users.size} users with a cost bucket")
      serializeFutures(users) { user =>
        // each update starts under the message's context, also when it starts on another thread
        RequestContext.withRequestContext(requestContext) {
          Future.tryInFuture(costFacade.updateCosts(user)).flatMap(identity)
        }.recover {
          case NonFatal(e) =>
            logger.error(s"Updating the costs of $user failed", e)
            Nil
        }
      }
  }
}
