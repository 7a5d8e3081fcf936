/*
 * Drives a system-image update of a working environment's cluster: it validates the request,
 * fetches and checksums an image from S3 into a local directory, pushes it to each node, sets it
 * as default, reboots and confirms the change. Every step returns a Future, and the steps are
 * meant to be chained by a caller, with getNodes supplying the nodes that downloadUnpack and
 * setDefaultImage act on. Cluster calls go through zapiClient with the working environment's
 * credentials. Stop, start and describe flows are built once per instance from the same working
 * environment.
 */
package com.soltevo.oncloud.flow.executor

import java.io.File
import java.nio.file.Paths

import akka.actor.DownloadFileResourceKeyType

import com.soltevo.oncloud.audit.SubGroupAuditSupervisor.executeAsSubGroup
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths.ONTAP_UPGRADE_NUMBER_OF_IMAGES_IN_OCCM
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties.ontapImageDirectory
import com.soltevo.oncloud.common.properties.OCCMProperties.ontapImageDirectoryPrefix
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.facade.AuditGroupFacadeImpl
import com.soltevo.oncloud.facade.TenantFacade
import com.soltevo.oncloud.facade.TenantFacadeImpl
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.metadata.BaseS3FileReader
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.metadata.TxtFileExtension
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageRequest
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType.UpdateSystemImageType
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.{ Messages => zapiModel }
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.calculateChecksum
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.keepSpecificNumOfFiles
import com.soltevo.oncloud.update.CloudOntapUpdateS3Operations
import com.soltevo.oncloud.update.EligibilityResponseType.EligibilityResponseType
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.apache.commons.io.FileUtils.moveFile

import scala.concurrent.Future
import scala.util.{ Failure, Try }
import scala.util.control.NonFatal

class UpdateOntapCloudBaseExecutor(val we: VsaWorkingEnvironment) extends CloudOntapUpdateS3Operations
    with Persistence.DaoFactory {

  import com.soltevo.oncloud.config.OCCMContextImplicit._

  /**
   * Built eagerly from we, so each executor instance reuses the same stopper, starter and
   * describer flows for its whole life.
   */
  val vsaStopper = VsaFlowFactory.vsaStopper(we)
  val vsaStarter = VsaFlowFactory.vsaStarter(we)
  val vsaDescriber = VsaFlowFactory.vsaDescriber(we)
  /**
   * String names of the accepted update types, matched against request.updateType by
   * updateValidation before the name is turned into an enum value.
   */
  val systemImageTypeList = Seq(UpdateSystemImageType.EXTERNAL_FILE.toString, UpdateSystemImageType.OCCM_PROVIDED.toString, UpdateSystemImageType.LOCAL_IMAGE.toString)

  /**
   * Created only on first use, so paths that never touch subscriptions, checksums, audit or
   * tenants never build these helpers.
   */
  lazy val cloudSubscriptionOperations = new CloudSubscriptionOperations()
  lazy val txtS3Reader = new BaseS3FileReader()(new AwsCognitoProvider(), s3Folder) with TxtFileExtension
  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()
  lazy val ipaOperations = new IpaOperations()
  lazy val tenantFacade: TenantFacade = new TenantFacadeImpl()

  /**
   * Resolves straight away with FSuccess and does no work here.
   */
  def updateExternalResources(): Future[String] = FSuccess

  def metadataVersion(version: String): MetadataVersion = MetadataVersion.parse(version)

  /**
   * Only OCCM_PROVIDED requests are checked, since only they carry a version in updateParameter. A
   * parse error thrown by toVersion inside the for-comprehension becomes a failed future, so it is
   * also rewrapped as a "Failed validating Nss Keys" BadRequestException.
   */
  def validateNssIfNeeded(request: UpdateSystemImageRequest): Future[String] = {
    if (UpdateSystemImageType.OCCM_PROVIDED.toString.equals(request.updateType)) {
      val validateF = for {
        fromVersion <- currentClusterVersion
        is83to84andByol <- is83to84orAboveAndByol(fromVersion, toVersion(request))
        validate <- if (is83to84andByol) validateNss else FSuccess
      } yield Success
      validateF.recoverWith {
        case NonFatal(e) =>
          throw new BadRequestException(s"Failed validating Nss Keys: ${e.getMessage}")
      }
    } else {
      FSuccess
    }
  }

  /**
   * Unsupported type names fail with BadRequestException before any cluster call. Accepted ones
   * run the Nss check and then yield the matching enum value.
   */
  def updateValidation(request: UpdateSystemImageRequest): Future[UpdateSystemImageType] = {
    if (systemImageTypeList contains request.updateType) {
      validateNssIfNeeded(request).map { _ =>
        UpdateSystemImageType.withName(request.updateType)
      }
    } else {
      Future.failed(new BadRequestException(s"${request.updateType} is not supported"))
    }
  }

  def getNodes: Future[Seq[HaNode]] = {
    zapiClient.describeNodes(we.zapiCredentials).map { clusterNodes =>
      // Only clusterNode is filled in, and setDefaultImage and downloadUnpack read only that
      // field.
      clusterNodes.map(HaNode(null, _))
    }
  }

  /**
   * Stops the system, then starts it again only after the stop flow succeeds. The rebootParams
   * list is not read.
   */
  def reboot(takeSnapshots: Boolean)(rebootParams: Seq[HaNode]): Future[String] = {
    vsaStopper.startFlow(takeSnapshots, stopInternalInstances = false).flatMap { _ =>
      vsaStarter.startFlow()
    }
  }

  def currentSystemImage: Future[zapiModel.SystemImageResponse] = {
    zapiClient.describeSystemImages(we.zapiCredentials).map { images =>
      // Falls back to the first listed image when none is flagged current.
      images.find(_.isCurrent).fold(images.head)(current => current)
    }
  }

  def currentClusterVersion: Future[zapiModel.OntapVersion] = zapiClient.describeOntapVersion(we.zapiCredentials)

  /**
   * Waits for the cluster to report active, then re-reads the current image and compares its name
   * with the one taken before the update. A matching name means the reboot did not switch images
   * and the future fails. If the cluster never becomes active, it fails with the reboot error
   * instead.
   */
  def validateUpdateSuccess(previousSystemImage: zapiModel.SystemImageResponse): Future[String] = {
    val CLUSTER_INITIALIZING_SLEEP = 10
    Workflow.monitorTrue(
      zapiClient.describeClusterActive(we.zapiCredentials).map(_.isActive),
      CLUSTER_INITIALIZING_SLEEP
    )(actorSystem).flatMap { clusterAvailable =>
        if (clusterAvailable) {
          zapiClient.describeSystemImages(we.zapiCredentials).map { images =>
            images.find(_.isCurrent).fold(images.head)(current => current)
          }
        } else {
          Future.failed(new SimplicatorException("The ONTAP Cloud system did not reboot during the upgrade process. Contact NetApp technical support, who can assist in recovering the system."))
        }
      }.map { newVsaOntapImage =>
        if (previousSystemImage.image == newVsaOntapImage.image) {
          throw new SimplicatorException("The ONTAP Cloud system was not updated with the selected image during the upgrade process. Retry the upgrade.")
        } else {
          Success
        }
      }
  }

  /**
   * Looks for a checksum text file whose name yields this version. If none exists, validation is
   * skipped and the result is true. Otherwise it downloads txtPrefix + version, for example
   * txtPrefix + "9.1", and compares its trimmed content with the checksum computed from the local
   * file.
   */
  def validateChecksum(imageFile: File, version: String): Future[Boolean] = {
    logger.info("Validating checksum")
    val checksumFilesF = txtS3Reader.filterFiles(txtPrefix)
    val checksum_notExists_? = checksumFilesF.map(files =>
      !files.map(file =>
        (extractVersion(file, txtS3Reader.fileExtension, txtPrefix), file))
        .exists(_._1 == version))
    checksum_notExists_?.flatMap { notExists =>
      // A missing checksum file counts as valid, so the image is still moved into place.
      if (notExists) {
        Future.successful(true)
      } else {
        txtS3Reader.downloadFileContent(txtPrefix + version).map { checkSumVal =>
          logger.info(calculateChecksum(imageFile))
          val downloadedFileChecksum = calculateChecksum(imageFile)
          logger.info(s"Checksum data from S3 is: $checkSumVal")
          logger.info(s"Checksum data from the image downloaded is: $downloadedFileChecksum")
          // Trimming drops trailing whitespace and newlines from the stored file, so a text file
          // ending in "\n" still matches.
          downloadedFileChecksum == checkSumVal.trim.stripLineEnd
        }
      }
    }
  }

  /**
   * Builds the URL from the image directory prefix and the tgz reader's extension, the same name
   * layout used by imageExists and downloadImageFromS3.
   */
  def generateUrlForImage(imageVersion: String): Future[String] = {
    generateUrl(imageVersion, ontapImageDirectoryPrefix, tgzS3Reader.fileExtension)
  }

  /**
   * Sends the request to all nodes at once. Any single failure fails the whole future, and
   * otherwise it resolves to Success.
   */
  def setDefaultImage(nodes: Seq[HaNode], imageName: String): Future[String] = {
    Future.traverse(nodes) {
      case node =>
        zapiClient.setDefaultImage(
          we.zapiCredentials,
          zapiModel.SetDefaultImageRequest(
            nodeName = node.clusterNode.nodeName,
            imageName
          )
        )
    }.map(_ => Success)
  }

  /**
   * Starts download and unpack on every node in parallel, then polls each node's job status until
   * runStatus is "Exited". The final exitStatus and exitMessage are mapped to specific errors, and
   * any node's error fails the whole result.
   */
  def downloadUnpack(nodes: Seq[HaNode], path: String): Future[String] = {
    Future.traverse(nodes) { node =>
      val downloadUnpackSystemImageStatusF = zapiClient.downloadUnpackSystemImage(
        we.zapiCredentials,
        zapiModel.DownloadUnpackSystemImageRequest(
          nodeName = node.clusterNode.nodeName,
          url = path
        )
      ).flatMap { initialCallResponse =>
          // poll until the download/unpack job has exited
          Workflow.monitor(
            zapiClient.downloadUnpackSystemImageStatus(we.zapiCredentials, node.clusterNode.nodeName).map { response =>
              // Returning None keeps Workflow.monitor polling, while Some ends the wait with that
              // response.
              if (response != null && "Exited".equals(response.runStatus)) {
                Some(response)
              } else {
                None
              }
            }
          )(actorSystem).map { res => res }
        }
      downloadUnpackSystemImageStatusF.map { response =>
        if (response != null && "Success".equals(response.exitStatus)) {
          Success
        } else if (response != null && "Failed".equals(response.exitStatus) &&
          response.exitMessage.replaceAll("\\s+", " ").trim.contains("Capability check failed")) {
          throw new SimplicatorException("Capability checks failed when updating ONTAP Cloud image. " +
            "Verify ONTAP Cloud version and then try again")
        } else if (response != null && "Failed".equals(response.exitStatus) &&
          response.exitMessage.replaceAll("\\s+", " ").trim.contains("Not found in archive")) {
          throw new SimplicatorException("The ONTAP Cloud image url supplied is invalid and could not be downloaded. " +
            "Try again with a different url. If you are still experiencing issues, contact technical support")
        } else if (response != null && "Failed".equals(response.exitStatus) &&
          response.exitMessage.replaceAll("\\s+", " ").trim.contains("Timeout was reached")) {
          throw new SimplicatorException("Timeout reached when trying to download the file. " +
            "Try again with a different url. If you are still experiencing issues, contact technical support")
        } else if (response != null && "Failed".equals(response.exitStatus) &&
          response.exitMessage.replaceAll("\\s+", " ").trim.contains("Unrecognized archive format")) {
          throw new SimplicatorException("The ONTAP Cloud image might be corrupted. " +
            "Verify that you chose the correct image or try again with a different image. " +
            "If you are still experiencing issues, contact technical support")
        } else {
          // Covers every other outcome, including a null response or an unrecognised failure
          // message.
          throw new SimplicatorException("Unable to copy the image from OnCommand Cloud Manager to the ONTAP Cloud system. " +
            "Verify network connectivity between Cloud Manager and ONTAP Cloud and then try again.")
        }
      }
    }.map(_ => Success)
  }

  /**
   * Keeps one fewer file than the configured limit to leave room for the image about to be
   * downloaded. With a setting of 3, two files stay and the new download brings the total back to
   * 3.
   */
  def removeExcessImageFiles(): Future[Unit] = {

    new ConfigDao(actorSystem).getInt(ONTAP_UPGRADE_NUMBER_OF_IMAGES_IN_OCCM).map { numOfImagesAllowed =>
      keepSpecificNumOfFiles(ontapImageDirectory, numOfImagesAllowed - 1)
    }
  }

  def eligibilityChecksPayGoBYOL(): Future[EligibilityResponseType] = {
    vsaDescriber.eligibilityChecksPayGoBYOL()
  }

  /**
   * Checks for the file name that downloadAndMove writes, version.extension inside
   * ontapImageDirectory.
   */
  def imageExists(imageVersion: String): Boolean = {
    val deploymentDir = ontapImageDirectory
    val imageFile = new File(s"${deploymentDir}/${imageVersion}.${tgzS3Reader.fileExtension}")
    imageFile.exists()
  }

  /**
   * Prunes old images, downloads from S3, verifies the checksum and only then moves the file into
   * the image directory. A bad checksum throws, so the file is never moved. The whole chain runs
   * as an audited sub-group keyed as a download resource.
   */
  def downloadImageFromS3(imageVersion: String): Future[Unit] = {
    val fileName = imagePrefix + imageVersion

    def downloadAndMove(imageFile: File): Unit = {
      // The target name matches what imageExists looks for, so later calls find this image.
      val newPath = Paths.get(s"${ontapImageDirectory.getAbsolutePath}/${imageVersion}.${tgzS3Reader.fileExtension}")
      moveFile(imageFile, newPath.toFile)
    }

    def downloadF: Future[Unit] = {
      for {
        removeExcessFiles <- removeExcessImageFiles()
        imageFileFromS3 <- tgzS3Reader.downloadFile(fileName)
        validChecksum <- validateChecksum(imageFileFromS3, imageVersion)
      } yield {
        if (validChecksum) {
          downloadAndMove(imageFileFromS3)
        } else {
          throw new IllegalStateException("Checksum validation of downloaded ONTAP Cloud image failed")
        }
      }
    }
    executeAsSubGroup(() => downloadF,
      "Download Image File From S3",
      Map("fileName" -> fileName),
      keyType = Some(DownloadFileResourceKeyType))
  }

  /**
   * Records fromVersion, toVersion and fromImage on the audit group and returns the from and to
   * versions. fromVersion is the version of the local image flagged current. toVersion is absent
   * for EXTERNAL_FILE, the parameter itself for OCCM_PROVIDED, and looked up by image name for
   * LOCAL_IMAGE. An unknown updateType makes withName throw.
   */
  def updateAudit(updateType: String, updateParameter: String): Future[(Option[String], Option[String])] = {
    // If updateType == OCCM_PROVIDED, updateParameter = version
    // If updateType == LOCAL_IMAGE, updateParameter = name
    // If updateType == EXTERNAL_FILE, updateParameter = url

    val localImagesResult = vsaDescriber.describeOntapLocalImages()

    def addActionParameters(toVersionF: Option[String]) = {
      // Both lookups read the same single describe call started above, so the local images are
      // fetched only once.
      val fromVersionF = localImagesResult.map(_.filter(_.isCurrent).map(_.version).headOption)
      val fromImageF = localImagesResult.map(_.filter(_.isCurrent).map(_.name).headOption)
      for {
        fromVersion <- fromVersionF
        fromImage <- fromImageF
        toVersion = toVersionF
      } yield {
        // Missing values are recorded as empty strings, and the result of this call is not
        // awaited.
        auditGroupFacade.addActionParametersToAuditGroup(
          Map("fromVersion" -> s"${fromVersion.getOrElse("")}",
            "toVersion" -> s"${toVersion.getOrElse("")}",
            "fromImage" -> s"${fromImage.getOrElse("")}"))
        (fromVersion, toVersion)
      }
    }

    UpdateSystemImageType.withName(updateType) match {
      case UpdateSystemImageType.EXTERNAL_FILE => addActionParameters(None)
      case UpdateSystemImageType.OCCM_PROVIDED => addActionParameters(Option(updateParameter))
      case UpdateSystemImageType.LOCAL_IMAGE => {
        // If no local image has that name, toVersion stays None.
        val toVersionF = localImagesResult.map(_.filter(_.name == updateParameter).map(_.version).headOption)
        toVersionF.flatMap(version => addActionParameters(version))
      }
    }
  }

  /**
   * Refreshes the cloud subscription with every node's serial number only when the upgrade crosses
   * to 8.4 or above on BYOL. Non-fatal failures are logged and swallowed, so the caller always
   * gets Success in those cases.
   */
  def updateSubscriptionIfNeeded(oldVersion: zapiModel.OntapVersion, newVersion: zapiModel.OntapVersion): Future[String] = {
    val is83to84andByolF = is83to84orAboveAndByol(oldVersion, newVersion)
    is83to84andByolF.flatMap { needUpdate =>
      if (needUpdate) {
        for {
          systemInfos <- zapiClient.describeSystemInfo(we.zapiCredentials)
          serialNumbers = systemInfos.map(_.serialNumber)
          updateResponse <- cloudSubscriptionOperations.updateCloudSubscription(we, serialNumbers)
        } yield ()
      } else {
        FSuccess
      }
    }
      .recover {
        case NonFatal(e) =>
          logger.info(s"Failed to update cloud subscription for working environment: ${we.name}. Reason: ${e.getMessage}")
      }
      .map(_ => Success)
  }

  /**
   * Fails the future with a BadRequestException that names the working environment's public id and
   * the given reason.
   */
  def failWithEligibilityResponse(eligibilityType: String): Future[Nothing] = {
    Future.failed(new BadRequestException(s"Working Environment ${we.publicId} didn't passed eligibility checks because $eligibilityType"))
  }

  /**
   * True only when the old version is below 8.4.0, the new one is at least 8.4.0 and the system is
   * BYOL. For example, 8.3.2 to 9.1.0 on BYOL gives true, and 8.4.0 to 9.1.0 gives false.
   */
  def is83to84orAboveAndByol(oldVersion: zapiModel.OntapVersion, newVersion: zapiModel.OntapVersion): Future[Boolean] = {
    val ontapVersion84 = zapiModel.OntapVersion(8, 4, 0)
    for {
      isByol <- vsaDescriber.isByol
    } yield (oldVersion < ontapVersion84 && newVersion >= ontapVersion84 && isByol)
  }

  /**
   * Parses updateParameter as a version and pads a missing third component with 0, so "9.1"
   * becomes (9, 1, 0). A parse failure is logged and rethrown as BadRequestException.
   */
  private def toVersion(request: UpdateSystemImageRequest): zapiModel.OntapVersion = {
    Try(metadataVersion(request.updateParameter).version) match {
      case Failure(e) =>
        logger.error(s"Could not resolve ONTAP version, ${e.getMessage}")
        throw new BadRequestException("Could not resolve ONTAP version.")
      case scala.util.Success(obr) =>
        val minor = if (obr.size == 3) obr(2) else 0
        zapiModel.OntapVersion(obr.head, obr(1), minor)
    }
  }

  /**
   * An invalid tenant fails with the reason reported by the tenant check.
   */
  private def validateNss(): Future[String] = {
    tenantFacade.validateNssForExistingTenant(we.tenantId).map { validateTenant =>
      if (validateTenant.isValid) Success else throw new BadRequestException(validateTenant.reason.get)
    }
  }

}
