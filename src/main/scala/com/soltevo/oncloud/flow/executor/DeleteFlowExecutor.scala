/*
 * Holds the shared steps for deleting a VSA working environment, while the cloud-specific steps
 * are left abstract for each subclass. The shared steps cover auditing of encryption keys,
 * removing the stored record, and deleting or resetting the offbox backup configuration. Every
 * step returns a Future, so a subclass can chain the steps in whatever order its flow needs.
 */
package com.soltevo.oncloud.flow.executor

import spray.json._

import scala.concurrent.Future
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.DescribeVsaFlow
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

/**
  * Abstract class for Delete flow executor.
  */
abstract class DeleteFlowExecutor(we: VsaWorkingEnvironment) extends BaseClient with Persistence.DaoFactory with ZapiClient {

  /**
   * Each subclass supplies this type. fetchStackInfo produces it and attemptSaveConsoleLogs
   * consumes it.
   */
  type VsaStack

  /**
   * These are lazy, so each helper is only built the first time a step uses it.
   */
  lazy val encryptionModule = EncryptionModule()
  lazy val offboxBackup = new OffboxBackup()
  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val describeVsaFlow: DescribeVsaFlow = VsaFlowFactory.vsaDescriber(we)

  /**
   * ONTAP is queried only when the status is ON; otherwise, or when the environment is not
   * encrypted by the VSA WE, the result is success and no audit record is written.
   */
  def handleEncryption(weStatus: WorkingEnvironmentStatus): Future[String] =
    if (weStatus == WorkingEnvironmentStatus.ON) {
      encryptionModule.ontapEncryptedByVsaWe(we) flatMap {
        case true => auditManualKMDeletion()
        case false => FSuccess()
      }
    } else {
      FSuccess()
    }

  /**
   * Key ids are flattened across all managers and deduplicated, so [a,b] and [b,c] give "a, b, c";
   * manager IPs are joined without deduplication, and an empty manager list yields empty strings.
   */
  def auditManualKMDeletion(): Future[String] = {
    zapiClient.queryKeyManagers(we.zapiCredentials) flatMap { keyManagers =>
      auditGroupFacade.addRecord(new AddAuditGroupRecordRequest(
        requestContext.requestId,
        actionName = "Manually delete encryption key ids from the key managers",
        status = status2String(AuditActionStatus.Success),
        actionParameters = Option(JsObject(Map(
          "Encryption Key Ids" -> JsString(keyManagers.flatMap(_.keyIds).distinct.mkString(", ")),
          "Key Managers IPs" -> JsString(keyManagers.map(_.keyManagerIpAddress).mkString(", "))
        )).toString()))
      )
    }
  }

  def deRegisterIPA(weStatus: WorkingEnvironmentStatus): Future[String]

  def validateInstancesToDelete(): Future[Boolean]

  def validateExternalSecurityGroupOnlyInUseByStack(securityGroupVersion: Option[String]): Future[String]

  def fetchStackInfo(): Future[Option[VsaStack]]

  def attemptSaveConsoleLogs(stack: VsaStack): Future[String]

  def disableInstanceTerminationProtection(): Future[String]

  def deleteInstanceSnapshots(): Future[String]

  def deleteGroupedCloudResources(): Future[String]

  def deleteInternalCloudResources(externalSecurityGroup: Option[String]): Future[String]

  def securityGroupVersionFromManifest: Future[Option[String]]

  def externalSecurityGroup: Future[Option[String]]

  /**
   * When keepInDB is true the record is left in place; otherwise removal runs synchronously before
   * the already-completed Future is returned.
   */
  def deleteLocally(keepInDB: Boolean): Future[String] = {
    if (!keepInDB) {
      makeVsaWorkingEnvironmentDao().removeByPublicId(we.publicId)
    }

    FSuccess()
  }

  /**
   * The directory is chosen by both the environment name and its public id; deletion happens
   * before returning.
   */
  def deleteOffboxConfiguration(): Future[String] = {
    FileUtils.recursiveDelete(offboxBackup.occmOffboxConfigVsaDirectory(we.name, we.publicId))

    FSuccess()
  }

  /**
   * Delegates to configureOffboxBackup for this environment, handing it an already completed
   * Future of an empty string.
   */
  def resetOffBox(): Future[String] =
    offboxBackup.configureOffboxBackup(we, Future.successful(""))

}
