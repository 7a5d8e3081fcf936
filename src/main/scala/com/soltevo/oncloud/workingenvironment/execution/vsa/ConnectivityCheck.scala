/*
 * Probes a VSA working environment's connectivity by creating a probes stack, checking mandatory
 * ports against it, then deleting the stack. Implementers supply ProbesInfo and the create, check,
 * delete and rollback steps, and creation's ProbesInfo feeds both check and delete.
 * executeConnectivityCheckIfRequired decides whether to skip, then runs connectivityCheck in an
 * audit sub-group and rolls back on failure. Only unreachable mandatory ports fail the operation.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.audit.model.AuditActionStatus
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.utils.{OccmContext, SupportServicesConfig}
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.status2String
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.workingenvironment.execution.vsa.ConnectivityProbesOperations.{NoConnectivityToMandatoryPort, PortValidation}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.Failure

/**
  * Represents operations to be done for checking connectivity of a working environment
  */
trait ConnectivityCheck extends AwsClient {

  type ProbesInfo

  val workingEnvironment: VsaWorkingEnvironment
  val auditGroupFacade: AuditGroupFacade
  /**
   * Lazy, so it is built on first use in skipConnectivityCheck.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)

  /**
    * @param secGroupIdO Security Group Id to be used by connectivity probes
    * @return Future of ProbesInfo which will be needed in other methods
    */
  def createConnectivityProbesStack(secGroupIdO: Option[String]): Future[ProbesInfo]

  def checkConnectivity(probesInfo: ProbesInfo): Future[PortValidation]

  def deleteConnectivityProbesStack(probesInfo: ProbesInfo): Future[String]

  def rollback(error: Throwable, forceDelete: Boolean): Future[String]

  /**
   * Skips if the SKIP_CONNECTIVITY_CHECK config value is true or runningInIcCloud is true; both
   * lookups run in sequence, and a failure in either fails the result.
   */
  def skipConnectivityCheck: Future[Boolean] = {
    val configDao = new ConfigDao(actorSystem)
    for {
      skipFlag <- configDao.getBoolean(ConfigPaths.SKIP_CONNECTIVITY_CHECK)(OccmContext())
      inIc <- supportServicesConfig.runningInIcCloud
    } yield skipFlag || inIc
  }

  def connectivityCheck(secGroupIdO: Option[String]): Future[String] = {
    // None means the check could not be performed and is skipped
    val createStackAndPerformCheck = {
      for {
        _ ← auditGroupFacade.updateAuditGroup(requestContext, Some(workingEnvironment.name), Some(workingEnvironment.publicId))
        stackOutput ← createConnectivityProbesStack(secGroupIdO)
        mandatoryPortValidation ← checkConnectivity(stackOutput).recoverWith {
          case NonFatal(e) ⇒
            deleteConnectivityProbesStack(stackOutput).recover {
              case NonFatal(de) ⇒
                logger.warn(de.getMessage)
            } flatMap (_ ⇒ Future.failed[PortValidation](e))
        }
      } yield Option((stackOutput, mandatoryPortValidation))
    }.recoverWith {
      case NonFatal(e) =>
        logger.warn("Could not check connectivity for working environment, skipping", e)
        auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestId = requestContext.requestId,
          actionName = "Could not check connectivity for working environment", status = status2String(AuditActionStatus.Failed), errorMessage = Option(e.getMessage))) map (_ ⇒ None)
    }

    createStackAndPerformCheck.flatMap {
      case None =>
        FSuccess()
      case Some((stackOutput, mandatoryPortValidation)) =>
        // The stack is deleted before the port result is acted on; a deletion error is only logged
        // and never changes the outcome.
        deleteConnectivityProbesStack(stackOutput).recover {
          case NonFatal(e) ⇒
            logger.warn(e.getMessage)
        } flatMap {

          _ =>
            // The first branch gets the unreachable ports and fails with
            // NoConnectivityToMandatoryPort; two closed ports give a two-element list.
            mandatoryPortValidation.fold(
              ports => Future.failed(new NoConnectivityToMandatoryPort(ports.toList)),
              _ => FSuccess()
            ) map { _ => Success() }
        }
    }
  }

  def executeConnectivityCheck(secGroupIdO: Option[String], forceDelete: Boolean): Future[String] = {
    SubGroupAuditSupervisor.executeAsSubGroup(
      () => connectivityCheck(secGroupIdO),
      "Check Connectivity",
      Map("name" -> workingEnvironment.name, "tenantId" -> workingEnvironment.tenantId),
      true
    ) andThenFuture {
      // Only a failure triggers rollback, using the caller's forceDelete.
      case Failure(e) =>
        rollback(e, forceDelete)
    }
  }

  def executeConnectivityCheckIfRequired(secGroupIdO: Option[String], forceDelete: Boolean): Future[String] = {
    skipConnectivityCheck.flatMap(skip => {
      if (skip) {
        logger.info("Skipping connectivity check")
        FSuccess()
      } else executeConnectivityCheck(secGroupIdO, forceDelete)
    })
  }
}
