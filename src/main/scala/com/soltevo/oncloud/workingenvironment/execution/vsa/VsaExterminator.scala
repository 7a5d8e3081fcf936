/*
 * Tears down VSA working environments after failures and records encryption keys that operators
 * must remove by hand. The rollback entry point, deleteVsaOnRollback, reads a config flag and
 * marks the task as deleting. It then checks for a CloudFormation stack and runs either the full
 * delete flow or an internal-resource delete. On success it removes the record or flags it as
 * failed to create. Implementations supply awsModule, encryptionModule and auditGroupFacade, and
 * configDao is built lazily from actorSystem.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.{DeleteVsaFlow, SupportRegistrationFlow}
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.ExternalProtocols
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentialsWithRegion
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import spray.json.{JsObject, JsString}

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

trait VsaExterminator extends ExternalProtocols
  with DaoFactory
  with Loggable {
  /**
   * Created per instance of the trait, so each implementing object holds its own registry.
   */
  val taskRegistry = new TaskRegistry

  val awsModule: AwsModule

  val encryptionModule: EncryptionModule

  val auditGroupFacade: AuditGroupFacade

  lazy val configDao = new ConfigDao(actorSystem)

  /**
    * Audits the keys if encrypted.
    *
    * @param vsaWorkingEnvironment
    * the working environment
    * @return the future
    */
  def auditKeysIfEncrypted(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = {
    // Only an encrypted ONTAP queries key managers and writes a successful audit record; key ids
    // from all managers are deduplicated and joined with ", ". Both branches map to
    // futures.Success, so callers cannot tell whether a record was written.
    encryptionModule.ontapEncryptedByVsaWe(vsaWorkingEnvironment) flatMap { encrypted =>
      (if (encrypted) {
        zapiClient.queryKeyManagers(vsaWorkingEnvironment.zapiCredentials) flatMap { keyManagers =>
          auditGroupFacade.addRecord(AddAuditGroupRecordRequest(
            requestId = requestContext.requestId, actionName = "Manually delete encryption key ids from the key managers",
            status = status2String(AuditActionStatus.Success),
            actionParameters = Option(JsObject("Encryption Key Ids" -> JsString(keyManagers.flatMap(_.keyIds).distinct.mkString(", ")),
              "Key Managers IPs" -> JsString(keyManagers.map(_.keyManagerIpAddress).mkString(", "))).toString)))
        }
      } else {
        futures.FSuccess
      }) map { s =>
        futures.Success
      }
    }
  }

  /**
   * With forceDelete the record is removed by public id outright; otherwise the DAO chooses
   * between removing it and setting the failed-to-create flag. DAO exceptions are captured in the
   * Try instead of thrown.
   */
  def removeWeOrSetFailedToCreateFlag(workingEnvironmentId: String, forceDelete: Boolean): Try[Unit] =
    Try {
      if (forceDelete) {
        makeVsaWorkingEnvironmentDao().removeByPublicId(workingEnvironmentId)
      } else {
        makeVsaWorkingEnvironmentDao().removeWeOrSetFailedToCreateFlag(workingEnvironmentId)
      }
    }

  /**
    * Executes delete of the internal cloud resources of the working environment.
    * The external security group is only looked up when the working environment has a stack id.
    *
    * @return
    * the future
    */
  def deleteInternalCloudResources(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = {
    val flow: DeleteVsaFlow = VsaFlowFactory.vsaDeleter(vsaWorkingEnvironment)
    // Option turns a null stackId into None, so no external security group lookup is made and None
    // is passed on to the deletion.
    val externalSecurityGroup = Option(vsaWorkingEnvironment.stackId).fold(Future.successful(Option.empty[String]))(_ => flow.externalSecurityGroup)

    // The lookup must finish first because its result is the deletion's argument; the deletion's
    // own response is discarded.
    for {
      sg <- externalSecurityGroup
      resp <- flow.deleteInternalCloudResources(sg)
    } yield futures.Success
  }

  /**
    * Execute rollback on failures using a flow
    *
    * @param vsaWorkingEnvironment
    * the working environment
    * @param forceDelete
    * the force delete
    * @return the future
    */
  def executeDeleteVsaFlow(vsaWorkingEnvironment: VsaWorkingEnvironment, forceDelete: Boolean): Future[String] =
    // keepInDB holds only when the request came from OCCM and forceDelete is false; fromOccm=true
    // with forceDelete=true gives keepInDB=false.
    VsaFlowFactory.vsaDeleter(vsaWorkingEnvironment).startFlow(WorkingEnvironmentStatus.FAILED, localDelete = false, keepInDB = requestContext.fromOccm && !forceDelete)

  def deleteHaVsaOnRollback(vsaWorkingEnvironment: VsaWorkingEnvironment, awsCredentials: AwsCredentialsWithRegion, stackId: Option[String], forceDelete: Boolean = false): Future[Success.type] =
    deleteVsaOnRollback(vsaWorkingEnvironment, awsCredentials, stackId, forceDelete)

  /**
    * Handles the rollback on vsa failures based on the config value
    *
    * @param vsaWorkingEnvironment the working environment info
    * @param forceDelete           the force delete
    * @return the future
    */
  def deleteVsaOnRollback(vsaWorkingEnvironment: VsaWorkingEnvironment, awsCredentials: AwsCredentialsWithRegion, stackId: Option[String], forceDelete: Boolean = false): Future[Success.type] = {

    /**
      * Perform rollback on working environment and set the failed to create flag accordingly.
      *
      * @return the future
      */
    def rollBackAndSetFailedToCreateFlag: Future[String] = {
      logger.info(s"Removing working environment ${vsaWorkingEnvironment.name} after failure")

      // Without a given stackId the stack is looked up by the name derived from the working
      // environment name.
      val stackOrName = stackId.getOrElse(AwsModule.vsaStackName(vsaWorkingEnvironment.name))

      // Status goes to DELETING before any cloud call. If no stack is found, only internal cloud
      // resources are deleted; an existing stack runs the full delete flow with status FAILED.
      val externalRollback = taskRegistry.update(requestContext, Some(vsaWorkingEnvironment), Some(WorkingEnvironmentStatusExtended.toExtended(WorkingEnvironmentStatus.DELETING))) flatMap { _ =>
        awsClient.describeCloudFormationStack(awsCredentials.credentials, awsCredentials.region, stackOrName) flatMap { stackOption =>
          stackOption.fold(deleteInternalCloudResources(vsaWorkingEnvironment))(_ => executeDeleteVsaFlow(vsaWorkingEnvironment, forceDelete)) map { s =>
            futures.Success
          }
        }
      }

      // andThen adds side effects without changing the result. The Try from
      // removeWeOrSetFailedToCreateFlag is dropped, so a DAO failure there never fails the
      // returned future, while a rollback failure is logged and still reaches the caller.
      externalRollback andThen {
        case Success(b) =>
          logger.info(s"Deleted working environment ${vsaWorkingEnvironment.name}")
          removeWeOrSetFailedToCreateFlag(vsaWorkingEnvironment.publicId, forceDelete)
        case Failure(t) =>
          logger.error(s"Could not delete working environment ${vsaWorkingEnvironment.name}", t)
      }
    }

    // When COT_ROLLBACK_ENABLED is false the call succeeds without touching cloud resources or the
    // record.
    configDao.getBoolean(ConfigPaths.COT_ROLLBACK_ENABLED).flatMap { cotRollbackEnabled =>
      (if (cotRollbackEnabled) {
        rollBackAndSetFailedToCreateFlag
      } else {
        logger.info(s"Rollback of working environment ${vsaWorkingEnvironment.name} after failure is disabled")
        futures.FSuccess
      }) map { s => Success }
    }
  }

  def vsaSupportRegistration(we: VsaWorkingEnvironment): SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(we)
}

object VsaExterminator {
  //Stack Resources TagKeys
  val STACK_ID_TAG_KEY = "aws:cloudformation:stack-id"
}
