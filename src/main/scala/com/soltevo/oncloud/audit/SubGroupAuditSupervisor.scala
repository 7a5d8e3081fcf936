/*
 * Runs an asynchronous action as an audited child request of the current one. executeAsSubGroup
 * resolves the supervisor actor by name and asks it with the action. The supervisor builds a child
 * RequestContext with a fresh request id, installs it for the thread and logging, starts the
 * action through execute and replies with the resulting future. A synchronous throw comes back as
 * Status.Failure, which fails the ask.
 */
package com.soltevo.oncloud.audit

import java.util.concurrent.TimeUnit

import akka.actor.{ActorRef, OccmActor, Props, ResourceKeyType, Status, actorRef2Scala}
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor.AuditSubgroupAction
import com.soltevo.oncloud.common.{BaseClient, OccmActorMessage, RequestContext}
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils.nextId

import scala.concurrent.Future
import scala.reflect.ClassTag
import scala.util.control.NonFatal

class SubGroupAuditSupervisor extends OccmActor {

  override def receive: Receive = {
    case AuditSubgroupAction(parentContext, actionName, func, params, standalone, keyType) =>
      // Standalone actions get no parent; otherwise the child is linked to the parent request
      val parentID = if (standalone) None else Some(parentContext.requestId)

      val childContext = parentContext.copy(
        requestId = nextId(),
        actionName = actionName,
        parentId = parentID
      )
      // Installed before func() is called so that the action starts under the child context rather
      // than the parent's.
      RequestContext.set(childContext)
      setMDC(RequestContext.copy)
      try {
        sender() ! execute[Any](childContext, func(), actionName, params, keyType)
      }
      catch {
        case NonFatal(e) => sender() ! Status.Failure(e)
      }
  }
}

object SubGroupAuditSupervisor extends BaseClient {
  val ACTOR_NAME = "SubGroupAuditSupervisor"

  def props() = Props(new SubGroupAuditSupervisor())

  case class AuditSubgroupAction[T](requestContext: RequestContext, actionName: String, f: () => Future[T], params: Map[String, String], standalone: Boolean, keyType : Option[ResourceKeyType]) extends OccmActorMessage

  /**
   * Bounds both the actor lookup and the ask reply. Because the reply is the action's future, the
   * action's own run time is not bounded by it.
   */
  implicit val actionsTimeout = Timeout(30, TimeUnit.SECONDS)

  /**
   * Resolved on first use and then kept. The supervisor must already be running under this name in
   * the oncloud actor system.
   */
  lazy val auditSubGroupActorFuture: Future[ActorRef] = actorSystem.actorSelection(s"akka://oncloud/user/$ACTOR_NAME").resolveOne(actionsTimeout.duration)

  def executeAsSubGroup[T](f: () => Future[T], actionName: String, params: Map[String, String], standAlone: Boolean = false,keyType: Option[ResourceKeyType] = None)(implicit tag: ClassTag[T]): Future[T] = {
    // The supervisor replies with the action's future itself, which is flattened here
    auditSubGroupActorFuture
      .flatMap(_ ? AuditSubgroupAction(requestContext, actionName, f, params, standAlone, keyType))
      .flatMap(r => r.asInstanceOf[Future[T]])
  }
}
