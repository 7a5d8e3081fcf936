/*
 * Works on the mediator of an AWS HA pair: the instance of its own stack (named after the working
 * environment) that watches the two nodes. It starts and stops that instance, checks the status
 * the mediator reports, saves the mediator's configuration on the program's disk (one file per
 * mediator, named after it, replaced at each backup) and tells the mediator to update itself from
 * the newest update the program serves from its ontap/mediator-update folder; at a create it has
 * the mediator make the iSCSI target the nodes use.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.config.metadata.ha.MediatorMetadataVersion
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations, AwsModule}
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.mediator.Messages.{CreateIscsiTargetRequest, MediatorConnectionInfo, UpdateMediatorVersionRequest}
import com.soltevo.oncloud.simplicator.client.mediator.{MediatorStatusCode, MediatorStatusMessages}
import com.soltevo.oncloud.update.MediatorUpdateS3Operations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

object MediatorOperations {
  /**
   * Mediator packages are Debian packages (e.g. mediator-0.2.2-1.xz.deb).
   */
  val PACKAGE_EXTENSION = ".deb"

  /**
   * The mediator's stack (and instance) name: the working environment's stack name
   * (AwsModule.vsaStackName) with -mediator.
   */
  def mediatorName(workingEnvironmentName: String): String = s"${AwsModule.vsaStackName(workingEnvironmentName)}-mediator"

  /**
   * Where the configuration backups of the mediators are kept, relative to the program's working
   * directory like its tmp and log folders.
   */
  lazy val backupDirectory: File = new File("mediator-backup")
}

class MediatorOperations extends AwsClient with MediatorClient with MediatorUpdateS3Operations {

  import MediatorOperations._

  lazy val instanceOperations = new AwsInstanceOperations

  def mediatorInstance(we: VsaWorkingEnvironment): Future[Instance] =
    awsClient.instancesByStackName(we.awsCredentials, we.region, mediatorName(we.name)).map {
      _.headOption.getOrElse(throw new ResourceNotFoundException(s"Mediator instance of $we was not found"))
    }

  private def connectionInfo(we: VsaWorkingEnvironment): Future[MediatorConnectionInfo] =
    mediatorInstance(we).map(instance => MediatorConnectionInfo(instance.privateIpAddress))

  def startMediator(we: VsaWorkingEnvironment): Future[String] =
    mediatorInstance(we).flatMap(instance => instanceOperations.startAmazonInstance(we.awsCredentials, we.region, instance.instanceId))

  def stopMediator(we: VsaWorkingEnvironment): Future[String] =
    mediatorInstance(we).flatMap(instance => instanceOperations.stopAmazonInstance(we.awsCredentials, we.region, instance.instanceId))

  /**
   * Fails with the mediator's own reason unless it reports that the system is up.
   */
  def validateMediatorStatus(we: VsaWorkingEnvironment): Future[String] =
    for {
      info <- connectionInfo(we)
      status <- mediatorClient.describeMediatorStatus(info)
    } yield {
      if (status.code != MediatorStatusCode.SYSTEM_UP)
        throw new RuntimeException(if (status.code == MediatorStatusCode.NO_STATUS) status.message else MediatorStatusMessages.message(status.code))
      Success()
    }

  /**
   * Has the mediator make the iSCSI target of this name that the nodes use: its iSCSI qualified name.
   */
  def createIscsiTarget(we: VsaWorkingEnvironment, targetName: String): Future[String] =
    for {
      info <- connectionInfo(we)
      target <- mediatorClient.createIscsiTarget(info, CreateIscsiTargetRequest(targetName))
    } yield target.iqn

  def backupMediator(we: VsaWorkingEnvironment): Future[String] =
    for {
      info <- connectionInfo(we)
      configuration <- mediatorClient.describeMediatorConfiguration(info)
    } yield {
      backupDirectory.mkdirs()
      Files.write(new File(backupDirectory, s"${mediatorName(we.name)}.backup").toPath, configuration.getBytes(StandardCharsets.UTF_8))
      logger.info(s"Mediator configuration of $we saved")
      Success()
    }

  /**
   * The newest mediator version the configuration service offers: its update metadata and the
   * package that names are downloaded into the program's mediator update folder (which the web
   * server serves), then the mediator is told to take the update from there and to install it.
   */
  def updateMediator(we: VsaWorkingEnvironment): Future[String] =
    for {
      versions <- configClient.mediatorVersions()
      newest = versions.sortBy(v => MediatorMetadataVersion.parse(v.mediatorVersion)).lastOption
        .getOrElse(throw new ResourceNotFoundException("No mediator update is available"))
      metadata <- configClient.downloadUpdateMediatorFile(newest.metadataFileName, getContent = true)
      _ <- configClient.downloadUpdateMediatorFile(
        UpdateMediatorMetadataParser.packageFileNameByMetadataFile(metadata.content.getOrElse(""), newest.metadataFileName), getContent = false)
      info <- connectionInfo(we)
      url <- generateUrl(newest.metadataFileName.stripSuffix(s".$METADATA_FILE_EXTENSION"), MEDIATOR_UPDATE_PREFIX, METADATA_FILE_EXTENSION)
      _ <- mediatorClient.updateMediatorVersion(info, UpdateMediatorVersionRequest(url))
      result <- mediatorClient.upgradeMediatorVersion(info, UpdateMediatorVersionRequest(url))
    } yield result
}
