/*
 * Deletes a working environment in three ordered stages: cloud-side cleanup chosen by its status,
 * local deletion, then removal of off-box configuration, each delegated to the executor. The
 * stages are chained futures, so a failure in one skips every later stage. Failures are logged and
 * rethrown. With localDelete set, cloud resources are never removed; only ON or DEGRADED
 * environments get their off-box state reset.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.DeleteFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._
import scala.concurrent.Future
import scala.util.control.NonFatal

class DeleteVsaFlow(protected val executor: DeleteFlowExecutor) extends BaseClient with Loggable {

  /**
   * keepInDB goes straight to executor.deleteLocally. The result is Success only when all three
   * stages complete.
   */
  def startFlow(
      weStatus: WorkingEnvironmentStatus,
      localDelete: Boolean,
      keepInDB: Boolean = false): Future[String] = {
    (for {
      _ <- deleteFromCloudByStatus(weStatus, localDelete)
      _ <- executor.deleteLocally(keepInDB)
      _ <- executor.deleteOffboxConfiguration()
    } yield Success) recover {
      // Rethrowing after logging keeps the returned future failed with the original exception, so
      // callers still see the error.
      case NonFatal(e) =>
        logger.error(s"Cannot delete working environment", e)
        throw e
    }
  }

  protected def deleteFromCloudByStatus(
      weStatus: WorkingEnvironmentStatus,
      localDelete: Boolean): Future[String] = {
    if(localDelete) {
      weStatus match {
        case ON =>
          executor.resetOffBox()
        case DEGRADED =>
          executor.resetOffBox()
        case _ =>
          FSuccess
      }
    } else weStatus match {
      case NOT_FOUND =>
        FSuccess
      case FAILED_TO_CREATE =>
        FSuccess
      case OFF => deleteFromCloud(weStatus)
      case ON => deleteFromCloud(weStatus)
      case STARTING => deleteFromCloud(weStatus)
      case STOPPING => deleteFromCloud(weStatus)
      case UPDATING => deleteFromCloud(weStatus)
      case FAILED => deleteFromCloud(weStatus)
      case DEGRADED => deleteFromCloud(weStatus)
      case _ =>
        Future.failed(new BadRequestException(s"Cannot delete working environment in status ${weStatus}"))
    }
  }

  protected def deleteFromCloud(vsaStatus: WorkingEnvironmentStatus): Future[String] =
    executor.fetchStackInfo().flatMap { vsaStackOption =>
      // When no stack info is found, nothing in the cloud is touched and this step succeeds.
      vsaStackOption.fold[Future[String]](FSuccess) { vsaStack =>
        for {
          // hasInstancesToDelete gates only the manifest lookup, IPA de-registration, encryption
          // handling and console log saving. The steps from termination protection onward always
          // run.
          hasInstancesToDelete <- executor.validateInstancesToDelete()
          securityGroupVersion <-
            if (hasInstancesToDelete) executor.securityGroupVersionFromManifest
            else Future.successful(None)
          externalSecurityGroup <- executor.externalSecurityGroup
          // This validation precedes every deletion, so its failure stops the flow with nothing
          // removed.
          _ <- executor.validateExternalSecurityGroupOnlyInUseByStack(securityGroupVersion)
          _ <-
            if (hasInstancesToDelete) {
              executor.deRegisterIPA(vsaStatus)
                .recoverWith { case NonFatal(e) =>
                logger.error("Problem de-registering from IPA", e)
                FSuccess
              }
            } else {
              FSuccess
            }
          // perform encryption cleanup only if instance exists
          _ <-
            if (hasInstancesToDelete) executor.handleEncryption(vsaStatus)
            else FSuccess
          //perform console log collection only if instances exist to be deleted
          _ <-
            if(hasInstancesToDelete) executor.attemptSaveConsoleLogs(vsaStack)
            else FSuccess
          _ <- executor.disableInstanceTerminationProtection()
          _ <- executor.deleteInstanceSnapshots()
          _ <- executor.deleteGroupedCloudResources()
          // The external group passed here was fetched before any resources were deleted.
          _ <- executor.deleteInternalCloudResources(externalSecurityGroup)
        } yield Success
      }
    }

  def deleteInternalCloudResources(externalSecurityGroup: Option[String]): Future[String] =
    executor.deleteInternalCloudResources(externalSecurityGroup)

  def externalSecurityGroup: Future[Option[String]] = executor.externalSecurityGroup
}
