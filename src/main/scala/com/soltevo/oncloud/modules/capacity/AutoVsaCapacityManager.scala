/*
 * Runs automatic capacity management for VSA working environments and, in the companion object,
 * filters the actions required that it manages out of a list. One cycle reads a configuration flag
 * and then processes every VSA. For each VSA it works out the status, gets the actions required
 * and keeps those that have a registered handler that reports it can handle them now. It then
 * handles them one at a time, each in its own request context and audit subgroup. After each
 * action it fetches the list again, so every step sees the state the last handler left.
 */
package com.soltevo.oncloud.modules.capacity

import akka.actor.WorkingEnvResourceKeyType
import com.soltevo.oncloud.action.{ActionsRequiredOperationsImpl, ActionsRequiredOperations}
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.rest.VsaCaptainValidatorFactory
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.common.utils.option._

import scala.concurrent.Future
import scala.reflect.ClassTag
import scala.util.{Failure, Success => TrySuccess}

object AutoVsaCapacityManager extends Persistence.DaoFactory with Loggable {

  /**
   * The cause defaults to null, which RuntimeException accepts as meaning no cause. Handlers throw
   * this to report an expected refusal, which handleVsaActionRequiredInNewAuditGroup logs before
   * passing it on as a failure.
   */
  case class CannotHandleException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

  // Handlers of the action required types that can be managed automatically, keyed by action type.
  val HANDLERS = Map[String, ActionRequiredHandler](
    ActionRequiredType.NeedsMoreDisks.toString -> new NeedsMoreDisksHandler(),
    ActionRequiredType.ShouldBeRemoved.toString-> new ShouldBeRemovedHandler(),
    ActionRequiredType.MoreDisksNeededButDiskLimitExceeded.toString -> new MoreDisksNeededButDiskLimitExceededHandler()
  )

  def filterOutAutoManagedActionsRequired(actionsRequired: Seq[ActionRequired], autoVsaCapacityManagementEnabled: Boolean): Seq[ActionRequired] = {
    // While in a management cycle or when auto management is enabled, drop the actions that a handler manages,
    // keeping those without a handler and those the handler only reviews.
    if (AutoVsaCapacityManagerActor.isInCycle || autoVsaCapacityManagementEnabled) {
      // An action with no handler is kept (fold's default is true). An action with a handler is
      // kept only if that handler says it is review-only. For example, a NeedsMoreDisks action is
      // dropped unless its handler's isReviewOnly returns true for it.
      actionsRequired.filter(ar => HANDLERS.get(ar.actionType).fold(true)(_.isReviewOnly(ar)))
    } else {
      actionsRequired
    }
  }

}

/**
 * Implementation of the auto VSA capacity management logic.
 */
trait AutoVsaCapacityManager extends BaseClient with Persistence.DaoFactory {
  lazy val configDao: ConfigDao = new ConfigDao(actorSystem)

  /**
   * The same shared map as the companion object, so filtering and handling always agree on which
   * action types are managed.
   */
  val handlers = AutoVsaCapacityManager.HANDLERS

  lazy val actionsRequiredOperations: ActionsRequiredOperations = new ActionsRequiredOperationsImpl

  /**
   * This function performs a single cycle of the auto VSA capacity management logic
   */
  protected def doCapacityManagementCycle(): Future[String] = {
    for {
      // The flag is read on every cycle, so a change takes effect on the next cycle without a
      // restart.
      autoVsaCapacityEnabled <- configDao.getBoolean(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED)
      _ = if (!autoVsaCapacityEnabled) logger.debug(s"Automatic VSA capacity management is currently disabled, skipping...")
      // Future.traverse starts the handling of every VSA at once rather than one after another.
      // The cycle's future fails if any single VSA's future fails.
      _ <- if (autoVsaCapacityEnabled) Future.traverse(makeVsaWorkingEnvironmentDao().getAll())(vsa => handleVsaActionsRequired(vsa)) // Handle the actions required for all VSAs
           else FSuccess()
    } yield Success
  }

  /**
   * Handles the Required Actions on a single VSA by calling manageableActionsRequiredForVsa
   *  in a loop
   * @param vsa VSA For which the required actions should be handled
   * @param failedActions Manageable actions required that already failed to handle and should be skipped by this method
   */
  protected def handleVsaActionsRequired(vsa: VsaWorkingEnvironment, failedActions: Seq[ActionRequired] = Seq()): Future[String] = {
    // The list is fetched again on every pass, so the actions reflect what earlier handlers
    // changed. The recursion ends when every remaining action is in failedActions.
    manageableActionsRequiredForVsa(vsa) flatMap { actionsRequired =>
      // Example: if A and B are pending and A fails, failedActions becomes [A]. The next pass
      // handles B. The pass after that sees [A] minus [A], which is empty, so it stops.
      val unhandledActions = actionsRequired diff failedActions
      if (unhandledActions.isEmpty) {
        logger.info(s"No manageable actions required for $vsa")
        FSuccess()
      } else {
        val action = unhandledActions.head
        logger.info(s"Handling action $action")
        handleVsaActionRequiredInNewAuditGroup(vsa, action) flatMap { result =>
          logger.debug(s"Handling of $action for $vsa completed")
          handleVsaActionsRequired(vsa, failedActions) // Handle the next action
        } recoverWith { case t =>
          logger.warn(s"Handling of $action for $vsa failed", t)
          // The failed action is added to the exclusions so it is not tried again for this VSA in
          // this cycle, which keeps a failure from repeating forever.
          handleVsaActionsRequired(vsa, failedActions :+ action) // Exclude the failed actions from the list of manageable actions required
        }
      }
    }
  }

  protected def executeAsSubGroup[T: ClassTag](f: () => Future[T], actionName: String,
                                               params: Map[String, String]): Future[T] = {
    SubGroupAuditSupervisor.executeAsSubGroup(f, actionName, params, standAlone = false, keyType = Some(WorkingEnvResourceKeyType))
  }

  protected def handleVsaActionRequiredInNewAuditGroup(vsa: VsaWorkingEnvironment, actionRequired: ActionRequired): Future[String] = {
    RequestContext.withNewRequestContextFromBase(requestContext, cacheEnabled = false, auditEnabled = true) {
      // The map lookup throws if no handler exists. The actions passed in here come from
      // manageableActionsRequiredForVsa, which keeps only action types that have a handler.
      val handler = handlers(actionRequired.actionType)

      executeAsSubGroup(() => handler.handle(vsa, actionRequired),
        handler.auditActionName, handler.auditParams(vsa, actionRequired)) recover {
        // A CannotHandleException is logged and passed on as a failure, so the action is
        // added to failedActions in the caller.
        case e : AutoVsaCapacityManager.CannotHandleException =>
          logger.warn(s"Handling of $actionRequired for $vsa failed. ${e.getMessage}")
          throw e
      }
    }
  }

  protected def calculateStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    VsaCaptainValidatorFactory.create(Seq(), vsa).statusExtended()
  }

  protected def manageableActionsRequiredForVsa(vsa: VsaWorkingEnvironment): Future[Seq[ActionRequired]] = {
    // The status future is computed once and shared, both for logging and as input to
    // actionsRequired. onComplete only logs the outcome, and a failure still reaches the
    // for-comprehension through statusF.
    val statusF = calculateStatus(vsa)
    statusF.onComplete {
      case TrySuccess(es) =>
        logger.info(s"$vsa status is: ${es.status}")
      case Failure(t) =>
        logger.warn(s"$vsa status calculation failed", t)
    }
    for {
      allActionsRequired <- actionsRequiredOperations.actionsRequired(vsa, statusF)
      // Pairs each action with its handler and drops action types that have no handler.
      actionsRequiredAndHandlers = allActionsRequired flatMap (a => handlers.get(a.actionType) map (a -> _))
      handleableActionRequiredOpts <- Future.traverse(actionsRequiredAndHandlers) {
        // We want to filter out currently unhandleable action required from the list
        // by converting them into None with same order of options and non options which has handleable action required.
        actionReqAndHandler =>
          actionReqAndHandler match {
            case (action, handler) =>
              // Each check maps to an Option in the same order as the input, and the final flatten
              // removes the actions that cannot be handled right now.
              handler.isCurrentlyHandleable(vsa, action).map(_.option(action))
      }}
    } yield handleableActionRequiredOpts.flatten
  }
}
