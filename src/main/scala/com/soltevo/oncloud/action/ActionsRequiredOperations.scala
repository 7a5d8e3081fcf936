/*
 * Collects the actions required for VSA working environments, and the environment's extended
 * status decides which checks run. When the status is ON, the license is fetched first, and its
 * capacity limit drives the encryption and capacity checks on the non-root aggregates. License
 * expiry actions and, outside Azure, cloud sync actions are added after that. When the status is
 * DEGRADED, only the license expiry and cloud sync checks run, and OFF, STOPPING or STARTING run
 * only the expiry check. tenantActions runs this for every environment of a tenant and tags each
 * result with the environment's public id.
 */
package com.soltevo.oncloud.action

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.flow.executor.ActionRequiredExecutor
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * Built by tenantActions, one per working environment; actions can be empty when nothing is needed
 * or when the lookup failed.
 */
case class WorkingEnviornmentActionsRequired(publicId: String, actions: Seq[ActionRequired])

trait ActionsRequiredOperations extends Persistence.DaoFactory with Loggable with BaseClient {

  lazy val aggregateFlowDelegator = new AggregateFlowDelegator
  lazy val cloudSyncOperations = new AwsCloudSyncOperations

  /**
   * Looks up the status on its own through calculateStatus. Only INITIALIZING or ON calls the
   * delegator; any other status returns an empty Seq without contacting the environment. Root
   * aggregates are always dropped.
   */
  def aggregatesSafe(we: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] = {

    calculateStatus(we).map(_.status) flatMap {
      case WorkingEnvironmentStatus.INITIALIZING | WorkingEnvironmentStatus.ON =>
        aggregateFlowDelegator.aggregatesFlow(we) map {
          _ filter {
            !_.isRoot
          }
        }
      case _ =>
        Future successful Seq()
    }
  }

  /**
   * actionsRequired calls this once and shares the one executor across all of its license,
   * aggregate and expiry checks.
   */
  protected def executor(we: VsaWorkingEnvironment): ActionRequiredExecutor = {
    VsaFlowFactory.actionRequiredExecutorByWe(we)
  }

  def actionsRequired(we: VsaWorkingEnvironment,
                      weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[Seq[ActionRequired]] = {
    val actionRequiredExecutor = executor(we)

    // This is a function rather than a value, so the aggregate checks run only in the ON branch
    // and only after the license gives maxCapacity. An aggregate counts as restricted when its
    // state string equals the restricted AggregateState. The result lists encryption actions
    // before capacity actions.
    val aggregateActions = (maxCapacity: Capacity) => for {
      aggregates <- aggregatesSafe(we)

      // Checking for Restricted Aggregate Encryption state
      restrictedAggregateActions <- actionRequiredExecutor.encryptionActions(
        aggregates filter {
          _.state == Messages.AggregateState.restricted.toString
        }
      )
      _ = logger.info(s"restricted aggregates: $restrictedAggregateActions")

      // Checking for Aggregate Capacity limits
      capacityActions <- actionRequiredExecutor.capacityActions(maxCapacity, aggregates)
    } yield restrictedAggregateActions.toList ++: capacityActions

    (weStatusFuture flatMap {
      // The steps run one after another, and the list is ordered cloud sync, then license expiry,
      // then aggregate actions. Azure environments skip the cloud sync call.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        for {
          ontapLicense <- actionRequiredExecutor.licenseByVsaWe()
          actions <- aggregateActions(ontapLicense.capacityLimit)
          licenseExpiryAction <- actionRequiredExecutor.licenseExpiryAction(WorkingEnvironmentStatus.ON)
          cloudSyncLicenseAction <- if (we.isAzure) {
            Future successful Seq.empty
          } else {
            cloudSyncOperations.cloudSyncActionsRequired(we, WorkingEnvironmentStatus.ON)
          }
          actionRequiredList = cloudSyncLicenseAction ++: licenseExpiryAction ++: actions
          _ = if (actionRequiredList.nonEmpty) logger.info(s"Actions Required for $we: $actionRequiredList")
        } yield actionRequiredList
      // There is no license lookup and no aggregate check here, so capacity and encryption actions
      // are never reported for DEGRADED.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        for {
          licenseExpiryAction <- actionRequiredExecutor.licenseExpiryAction(WorkingEnvironmentStatus.DEGRADED)
          cloudSyncLicenseAction <- if (we.isAzure) {
            Future successful Seq.empty
          } else {
            cloudSyncOperations.cloudSyncActionsRequired(we, WorkingEnvironmentStatus.DEGRADED)
          }
          actionRequiredList = cloudSyncLicenseAction ++: licenseExpiryAction
          _ = if (actionRequiredList.nonEmpty) logger.info(s"Actions Required for $we: $actionRequiredList")
        } yield actionRequiredList
      // The matched status is bound so that the exact value reaches licenseExpiryAction.
      case WorkingEnvironmentStatusExtended(
             status @ (WorkingEnvironmentStatus.OFF | WorkingEnvironmentStatus.STOPPING | WorkingEnvironmentStatus.STARTING), _, _, _) =>
        actionRequiredExecutor.licenseExpiryAction(status) map { licenseExpiryAction =>
          if (licenseExpiryAction.nonEmpty) logger.info(s"Actions Required for $we: $licenseExpiryAction")
          licenseExpiryAction
        }
      // Any status not listed above is logged as a warning and gives an empty list.
      case WorkingEnvironmentStatusExtended(other, _, _, _) =>
        logger.warn(s"Cannot calculate Actions Required for $we with status '${other.toString}'. Skipping...")
        Future successful Seq.empty
    }) recover {
      case NonFatal(e) => logger.error(s"Error while getting Actions Required for $we", e)
        Seq.empty[ActionRequired]
    }
  }

  // Actions required of every working environment of the tenant
  def tenantActions(tenantId: String): Future[IndexedSeq[WorkingEnviornmentActionsRequired]] = {
    // A missing tenant throws before any Future is created, so the caller gets the exception
    // directly and not a failed Future.
    val tenant = makeTenantDao
      .getByPublicId(tenantId)
      .getOrElse(throw new ResourceNotFoundException("Could not find tenant with Id " + tenantId))
    // The futures for all environments run at once. Because actionsRequired recovers, one
    // environment failing does not fail the whole result.
    Future.traverse(tenant.vsaWorkingEnvironments.toIndexedSeq) { we =>
      actionsRequired(we, calculateStatus(we)) map { WorkingEnviornmentActionsRequired(we.publicId,_) }
    }
  }

  /**
   * The describer is called again each time this runs, so for one environment both actionsRequired
   * and aggregatesSafe trigger separate status lookups.
   */
  protected def calculateStatus(we: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    VsaFlowFactory.vsaDescriber(we).extendedStatusF
  }
}

class ActionsRequiredOperationsImpl extends ActionsRequiredOperations {
  /**
   * The concrete class supplies the implicit AuditGroupFacade in its own scope.
   */
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl
}
