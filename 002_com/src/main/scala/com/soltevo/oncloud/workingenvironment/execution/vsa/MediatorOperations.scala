/*
 * Works on the mediator of an AWS HA pair: the instance of its own stack (named after the working
 * environment) that watches the two nodes. It starts and stops that instance, checks the status
 * the mediator reports, saves the mediator's configuration on the program's disk (one file per
 * working environment, replaced at each backup) and tells the mediator to update itself from the
 * newest update metadata the program serves from its ontap/mediator-update folder.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations}
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.mediator.Messages.{MediatorConnectionInfo, UpdateMediatorVersionRequest}
import com.soltevo.oncloud.simplicator.client.mediator.{MediatorStatusCode, MediatorStatusMessages}
import com.soltevo.oncloud.update.MediatorUpdateS3Operations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

object MediatorOperations {
  /**
   * Mediator packages are Debian packages (e.g. netappcloudontap-mediator-0.2.2-1.xz.deb).
   */
  val PACKAGE_EXTENSION = ".deb"

  def mediatorName(workingEnvironmentName: String): String = s"$workingEnvironmentName-mediator"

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

  def backupMediator(we: VsaWorkingEnvironment): Future[String] =
    for {
      info <- connectionInfo(we)
      configuration <- mediatorClient.describeMediatorConfiguration(info)
    } yield {
      backupDirectory.mkdirs()
      Files.write(new File(backupDirectory, s"${we.publicId}.backup").toPath, configuration.getBytes(StandardCharsets.UTF_8))
      logger.info(s"Mediator configuration of $we saved")
      Success()
    }

  /**
   * The newest metadata file (by modification time) in the program's mediator update folder names
   * the update; the mediator downloads it from the program's web server.
   */
  def updateMediator(we: VsaWorkingEnvironment): Future[String] = {
    val updateDirectory = new File(MEDIATOR_UPDATE_PREFIX)
    val metadataFiles = Option(updateDirectory.listFiles()).toSeq.flatten.filter(_.getName.endsWith(s".$METADATA_FILE_EXTENSION"))
    if (metadataFiles.isEmpty) Future.failed(new ResourceNotFoundException(s"No mediator update is available in $updateDirectory"))
    else {
      val version = metadataFiles.maxBy(_.lastModified()).getName.stripSuffix(s".$METADATA_FILE_EXTENSION")
      for {
        info <- connectionInfo(we)
        url <- generateUrl(version, MEDIATOR_UPDATE_PREFIX, METADATA_FILE_EXTENSION)
        result <- mediatorClient.updateMediatorVersion(info, UpdateMediatorVersionRequest(url))
      } yield result
    }
  }
}
