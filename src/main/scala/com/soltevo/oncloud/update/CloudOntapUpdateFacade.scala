/*
 * Finds the Cloud ONTAP images a working environment can upgrade to, checks whether it is
 * eligible, and runs the upgrade itself. updateValidation parses the requested type. updateAction
 * then hands the matching strategy to startUpdate, which marks the environment as updating, runs
 * the strategy and records an audit action when it ends. The strategies are: an external file
 * through downloadUnpack, an S3-hosted version through updateFromS3, or a local image through
 * setDefaultImage. Each runs inside updateProcess: reboot with snapshots, change the image, reboot
 * without snapshots, confirm the image changed, then reboot with snapshots. Steps are chained with
 * flatMap, so each waits for the one before, and a failure skips every later step.
 * CloudOntapUpdateFacadeImpl supplies the AWS module and the action recorder.
 */
package com.soltevo.oncloud.update

import java.io.File
import java.nio.file.Paths

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.metadata.{BaseS3FileReader, MetadataVersion, TxtFileExtension}
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.vsa.{UpdateSystemImageRequest, UpdateSystemImageType}
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType._
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaAuthenticateResponse
import com.soltevo.oncloud.simplicator.client.ipa.{Messages => IpaMessages}
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.common.OCCMProperties
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.VsaWorkingEnviromentStatusUpdater
import com.soltevo.oncloud.logging.Loggable
import org.apache.commons.io.{FileUtils => ApacheFileUtils}

import scala.concurrent.Future
import scala.math.Ordering.Implicits._
import scala.util.Try

/*
 * Cloud ONTAP update operations
 */
trait CloudOntapUpdateFacade extends CloudOntapUpdateS3Operations with Loggable{

  /**
   * Has no default; the implementing class must supply it. startUpdate uses it to record each
   * finished update, whether it succeeded or failed.
   */
  val actionRecorder: ActionRecorder

  /**
   * The collaborators here are lazy, so each is created on first access and a subclass can
   * override it.
   */
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations

  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val vsaStatusOperations = new VsaWorkingEnviromentStatusUpdater

  lazy val txtS3Reader = new BaseS3FileReader with TxtFileExtension

  lazy val ipaOperations = new IpaOperations

  /**
    * get all available OnCommand Cloud Manager provided updated images that could
    * be applied to the specified working environment
    */
  def occmProvidedCloudOntapUpgradeVersions(we: VsaWorkingEnvironment): Future[Seq[OntapUpdateImageMetadata]] = {
    // Both ZAPI version calls start at once; the short version feeds the metadata lookup and the
    // full version feeds the final filter.
    val vsaCloudOntapVersionF = zapiClient.describeOntapVersion(we.zapiCredentials)
    val vsaFullCloudOntapVersionF = zapiClient.describeOntapFullVersion(we.zapiCredentials)
    val vsaVersionGenerationPrefixF = vsaCloudOntapVersionF.map(version => version.generation)
    // For a version with generation 9 and major 5, this builds the lookup prefix "9.5".
    val vsaVersionGenerationMajorPrefixF = vsaCloudOntapVersionF.map(version => s"${version.generation}.${version.major}")
    // A None from the lookup becomes an empty list, and only the metadata half of each pair is
    // kept.
    val metadatasAvailableForGenerationMajorF = vsaVersionGenerationMajorPrefixF
      .flatMap(vsaVersion => cloudOntapVersionsAvailable(vsaVersion))
      .map(_.getOrElse(Seq()).map { case (metadata, _) => metadata })
    // Narrows the prefix lookup further, keeping only images whose first version number equals the
    // environment's generation.
    val metadatasFilteredBySameGenerationF = vsaVersionGenerationPrefixF.flatMap { vsaVersionGenerationPrefix =>
      metadatasAvailableForGenerationMajorF.map { metadatasAvailableForGenerationMajor =>
        keepSameGenerationVersions(metadatasAvailableForGenerationMajor, vsaVersionGenerationPrefix)
      }
    }
    // Keeps only images newer than the running full version, ordered newest first.
    val upgradeVersions = vsaFullCloudOntapVersionF.flatMap { vsaFullCloudOntapVersion =>
      metadatasFilteredBySameGenerationF.map { metadatasFilteredBySameGeneration =>
        sortedFilteredVersions(vsaFullCloudOntapVersion, metadatasFilteredBySameGeneration)
      }
    }
    logger.info(s"upgraded versions for vsa $we:")
    // Logs the list as one message once the future completes; the returned future is the unlogged
    // original.
    upgradeVersions.map(logger.info)
    upgradeVersions
  }

  /**
   * Perform eligibility checks for PAYGO and BYOL to determine if current system is qualified for upgrade.
   * When a platform license exists, only the license expiration is checked; otherwise the NSS
   * credentials and the registration status are checked.
   */
  def eligibilityChecksPayGoBYOL(we: VsaWorkingEnvironment): Future[EligibilityResponseType.Value] = {
    // The stack-parameters future is created once and reused, so the license flag and the later
    // expiry check come from the same call.
    val stackParameters = awsClient.stackParameters(we)
    stackParameters.map(_.platformLicenseExists).flatMap { licenseExists =>
      // With a platform license, only expiry is checked, with no grace period and the environment
      // treated as ON; NSS and registration are skipped.
      if (licenseExists)
        stackParameters.flatMap { params =>
          ipaOperations.isLicenseExpiredNoGrace(we, WorkingEnvironmentStatus.ON, params.platformLicenseExists).map { isExpired =>
            if (isExpired) EligibilityResponseType.LICENSE_EXPIRED else EligibilityResponseType.VALID
          }
        }
      else eligibilityChecksNSSAndStatus(we)
    }
  }

  /**
    * Validate the tenant's NSS credentials, then check the registration status of the system.
    */
  protected def eligibilityChecksNSSAndStatus(vsa: VsaWorkingEnvironment): Future[EligibilityResponseType.Value] = {
    // NSS keys come from the environment's tenant; the outcome feeds the registration check below.
    val nssValidation = ipaOperations.validateNssKeys(vsa.tenant.nssUsername, vsa.tenant.nssPassword)
      .map {
        case response: IpaAuthenticateResponse
          // A successful authentication with blank first name, last name and company is treated as
          // a missing NSS account.
          if response.firstName == "" && response.lastName == "" && response.companyName == "" =>
          EligibilityResponseType.NSS_NOT_EXISTS
        case _ => EligibilityResponseType.VALID
      }
      .recover {
        // Cases are tried in order, so an exception that matches an earlier case never reaches a
        // later one. Any other exception leaves the future failed.
        case _: BadRequestException => EligibilityResponseType.NSS_NOT_EXISTS
        case _: SimplicatorAuthenticationException => EligibilityResponseType.NSS_NOT_VALID
        case _: SimplicatorException => EligibilityResponseType.IPA_PROBLEM
      }
    // Registration is queried only when the NSS check came back VALID; any other result is
    // returned as is.
    nssValidation.flatMap {
      case EligibilityResponseType.VALID => eligibilityChecksRegistrationStatus(vsa)
      case eligibility => Future.successful(eligibility)
    }
  }

  /**
    * Map the registration status of the system to an eligibility result.
    */
  protected def eligibilityChecksRegistrationStatus(vsa: VsaWorkingEnvironment): Future[EligibilityResponseType.Value] = {
    // Any status value not listed below fails the future with a MatchError.
    ipaOperations.status(vsa, WorkingEnvironmentStatus.ON)
      .map(_.status)
      .map {
        case IpaMessages.registered => EligibilityResponseType.VALID
        case IpaMessages.`not-registered` | IpaMessages.deregistered | IpaMessages.`in-progress` =>
          EligibilityResponseType.NOT_REGISTERED
        case IpaMessages.`not-available` => EligibilityResponseType.IPA_PROBLEM
      }
  }

  /**
   * get local available images for update
   */
  def localImages(we: VsaWorkingEnvironment): Future[Seq[UpdateLocalImage]] = {
    // Copies only the image name, version and current flag from each ZAPI system image.
    zapiClient.describeSystemImages(we.zapiCredentials).map(_.map { image =>
      UpdateLocalImage(image.image, image.version, image.isCurrent)
    })
  }

  /**
    * Download the image of the specified version from S3 (unless already present locally), validate its checksum,
    * and start the update process
    */
  def updateFromS3(imageVersion: String)(vsa: VsaWorkingEnvironment): Future[String] = {
    // The image work happens only for a VALID result; every other result becomes a
    // BadRequestException.
    eligibilityChecksPayGoBYOL(vsa).flatMap {
      case EligibilityResponseType.VALID =>
        val deploymentDir = OCCMProperties.ontapImageDirectory
        val deploymentDirPrefix = OCCMProperties.ontapImageDirectoryPrefix
        // The image is stored as "<version>.<extension>" in the image directory; a rejected
        // version throws here and fails the returned future.
        val imageFile = imageFileIn(deploymentDir, imageVersion, tgzS3Reader.fileExtension)
        val fileExists_? = imageFile.exists()
        val result =
          // An image already on disk is reused as is; no download or checksum check is done.
          if (fileExists_?) {
            generateUrlAndUpdateProcess(vsa, imageVersion, deploymentDirPrefix, tgzS3Reader.fileExtension)
          } else {
            // Old images are pruned before the download, so the new file fits within the
            // configured limit.
            removeExcessImageFiles()
            // The S3 key is the image prefix followed directly by the version string.
            val imageFileFromS3 = tgzS3Reader.downloadFile(s"$imagePrefix$imageVersion")
            val validChecksumF = validateChecksum(imageFileFromS3, imageVersion)
            validChecksumF.flatMap { validChecksum =>
              if (validChecksum) {
                val newPath = imageFile.toPath
                // The downloaded file is moved into the image directory before the URL is built,
                // so the URL points at that file.
                imageFileFromS3
                  .map(image => ApacheFileUtils.moveFile(image, newPath.toFile))
                  .flatMap(_ => generateUrlAndUpdateProcess(vsa, imageVersion, deploymentDirPrefix, tgzS3Reader.fileExtension))
              } else {
                // Throwing inside flatMap fails the future, so a bad checksum stops the update
                // before any reboot.
                throw new IllegalStateException(s"Checksum validation of downloaded Cloud ONTAP image failed")
              }
            }
          }
        result
      case eligibility =>
        // The message includes the eligibility value, e.g. NSS_NOT_VALID, so the caller sees why
        // the update was refused.
        Future.failed(new BadRequestException(s"Working Environment ${vsa.publicId} didn't passed eligibility checks because $eligibility"))
    }
  }

  /**
    * Resolve the image file of the specified version inside the image directory
    */
  private def imageFileIn(dir: File, imageVersion: String, extension: String): File = {
    // Both paths are normalized so "." and ".." parts are resolved before the containment check.
    val base = dir.getAbsoluteFile.toPath.normalize
    val target = base.resolve(s"$imageVersion.$extension").normalize
    // A version such as "../../x" normalizes outside the image directory and is rejected, as is
    // any target equal to the directory itself.
    if (!target.startsWith(base) || target == base)
      throw new BadRequestException(s"$imageVersion is not a valid image version")
    target.toFile
  }

  /**
    * perform update according to different strategies--> get image file --> unpack
    * --> set default image --> validate success --> reboot
    */
  protected def startUpdate(we: VsaWorkingEnvironment)(updateAuditF: Future[(Option[String], Option[String])])
                           (updateProcessOrFromS3: (VsaWorkingEnvironment) => Future[String]): Future[String] = {
    val zapiCredentials = we.zapiCredentials
    // The version is read before anything changes, both to record the old version and as a gate:
    // if it fails, the status is never changed.
    val versionF = zapiClient.describeOntapFullVersion(zapiCredentials)
    val resultF = versionF.flatMap { _ =>
      vsaStatusOperations.changeVsaStatusToUpdating(we.publicId)
      // The updating status is cleared once the strategy completes, whether it succeeded or
      // failed.
      updateProcessOrFromS3(we).andThen { case _ => vsaStatusOperations.removeCurrentVsaStatus(we.publicId) }
    }
    // record the update action once it finished, whatever its outcome
    resultF.andThen { case result =>
      // Recording waits for the audit parameters and the old version; if either fails, nothing is
      // recorded. The update's exception, if any, is passed as an Option.
      updateAuditF.flatMap { _ =>
        versionF.map { oldOntapVersion =>
          actionRecorder.updateCloudOntap(zapiCredentials, we.name, we.publicId, oldOntapVersion.version, result.failed.toOption)
        }
      }
    }
    // andThen does not change the outcome, so callers get the strategy's own result and never wait
    // for recording.
    resultF
  }

  /**
    * Reboot, download or set the software image, reboot again, validate the new image and reboot with snapshots
    */
  protected def updateProcess(downloadOrSetImage: (Future[SystemImageResponse], VsaWorkingEnvironment) => Future[String])
                             (vsa: VsaWorkingEnvironment): Future[String] = {
    // The first reboot takes snapshots before the image is touched.
    val rebootF = reboot(vsa, true)
    val updateProcessF = rebootF.flatMap { _ =>
      // Read after the first reboot and before the change; the same future both orders the image
      // step and gives the baseline for the success check.
      val previousSystemImageF = currentSystemImageF(vsa.zapiCredentials)
      val downloadOrSetImageF = downloadOrSetImage(previousSystemImageF, vsa)
      val secondRebootF = rebootAfterUpdate(downloadOrSetImageF, vsa)
      // Each step takes the previous future, so the steps run strictly in this order.
      val validateOntapVersionF = validateUpdateSuccess(secondRebootF, vsa.zapiCredentials, previousSystemImageF)
      updateCompletion(validateOntapVersionF, vsa)
    }
    updateProcessF
  }

  /**
   * validate the requested update type once the working environment validation completed
   */
  def updateValidation(we: VsaWorkingEnvironment, validationFuture: Future[ValidationResult], request: UpdateSystemImageRequest): Future[UpdateSystemImageType] = {
    // withName throws for an unknown name; Try plus recoverWith turn that into a failed
    // BadRequestException.
    val updateTypeF = Future.fromTry(Try(UpdateSystemImageType.withName(request.updateType))).recoverWith {
      case _ => Future.failed(new BadRequestException(s"${request.updateType} is not supported"))
    }
    // Waits for validation to finish; a failed validation fails the result, but the
    // ValidationResult value itself is not inspected.
    validationFuture.flatMap(result => updateTypeF.map(updateType => updateType))
  }

  /**
   * execute the different update actions according to different update type
   */
  def updateAction(we: VsaWorkingEnvironment, updateType: UpdateSystemImageType, updateParameter: String): Future[String] = {
    // updateAudit is called before the match, so the audit lookups start alongside the update. The
    // match picks a strategy function; it does not run it.
    startUpdate(we)(updateAudit(we, updateType, updateParameter)) {
      updateType match {
        // The parameter means a different thing per type: a download path, a version to fetch from
        // S3, or a local image name.
        case EXTERNAL_FILE => updateProcess(downloadUnpack(updateParameter))
        case OCCM_PROVIDED => updateFromS3(updateParameter)
        case LOCAL_IMAGE => updateProcess(setDefaultImage(updateParameter))
      }
    }
  }

  /**
   * do audit when do update to VSA system
   */
  def updateAudit(we: VsaWorkingEnvironment, updateType: UpdateSystemImageType, updateParameter: String): Future[(Option[String], Option[String])] = {
    // The local-image lookup is started once and shared by every branch below.
    val localImagesResult = localImages(we)

    def addActionParameters(localImages: Future[Seq[UpdateLocalImage]], toVersionF: Option[String]) = {
      // Takes the first image flagged current; with none, the version and image name are recorded
      // as empty strings.
      val fromVersionF = localImages.map(_.filter(_.isCurrent).map(_.version).headOption)
      val fromImageF = localImages.map(_.filter(_.isCurrent).map(_.name).headOption)
      fromVersionF.flatMap { fromVersion =>
        fromImageF.map(fromImage => (fromImage, toVersionF)).map { case (fromImage, toVersion) =>
          // The audit-group call's result is not awaited; the future resolves to the (fromVersion,
          // toVersion) pair.
          auditGroupFacade.addActionParametersToAuditGroup(Map(
            "fromVersion" -> fromVersion.getOrElse(""),
            "toVersion" -> toVersion.getOrElse(""),
            "fromImage" -> fromImage.getOrElse("")))
          (fromVersion, toVersion)
        }
      }
    }

    updateType match {
      // An external file's target version is unknown before the update, so toVersion is None.
      case EXTERNAL_FILE => addActionParameters(localImagesResult, None)
      case OCCM_PROVIDED => addActionParameters(localImagesResult, Option(updateParameter))
      case LOCAL_IMAGE =>
        // A local image's target version is looked up by image name; no match leaves it None.
        val toVersionF = localImagesResult.map(_.filter(_.name == updateParameter).map(_.version).headOption)
        toVersionF.flatMap(addActionParameters(localImagesResult, _))
    }
  }

  /**
    * Clean up image files in the image folder before downloading a new one,
    * keeping one less than the configured number of images
    */
  def removeExcessImageFiles(): Unit = {
    val numOfImagesAllowed = ConfigFactory.load.getInt("occm.ontap-upgrade.numOfImagesInOCCM")
    // A configured limit of 3 passes 2 to the cleanup, leaving one slot for the image about to be
    // added.
    FileUtils.keepSpecificNumOfFiles(OCCMProperties.ontapImageDirectory, numOfImagesAllowed - 1)
  }

  /**
   * Generate a URL for the specified version image and start the update process with it
   */
  def generateUrlAndUpdateProcess(vsa: VsaWorkingEnvironment, version: String, prefix: String, extension: String): Future[String] = {
    // The generated location is used as the download path, so this takes the same route as an
    // external-file update.
    generateUrl(version, prefix, extension).flatMap(path => updateProcess(downloadUnpack(path))(vsa))
  }

  /**
   * stop and start the working environment
   */
  def reboot(vsaWorkingEnvironment: VsaWorkingEnvironment, takeSnapshots: Boolean): Future[String] = {
    // Start is requested only after stop succeeds; a failed stop skips the start.
    vsaWorkingEnvironmentOperations.stop(vsaWorkingEnvironment, takeSnapshots)
      .flatMap(_ => vsaWorkingEnvironmentOperations.start(vsaWorkingEnvironment))
  }

  /**
    * Retrieve the current system image info, or the first image if none is marked current
    */
  def currentSystemImageF(creds: ZapiCredentials): Future[SystemImageResponse] = {
    // An empty image list makes head throw, which fails the future with NoSuchElementException.
    zapiClient.describeSystemImages(creds).map(images => images.find(_.isCurrent).fold(images.head)(current => current))
  }

  /**
    * Download software image from the specified path and unpack it
    * @param path location of the image to download
    */
  def downloadUnpack(path: String)(previousFuture: Future[SystemImageResponse], vsa: VsaWorkingEnvironment): Future[String] = {
    // The download waits for the previous-image future, so the baseline image is always captured
    // first.
    val downloadUnpackSystemImageVsaF = previousFuture.flatMap { _ =>
      zapiClient.downloadUnpackSystemImage(vsa.zapiCredentials, DownloadUnpackSystemImageRequest(vsa.name, path))
    }
    val downloadUnpackSystemImageStatusF = downloadUnpackSystemImageVsaF.flatMap { _ =>
      // The polled status yields Some only once runStatus is "Exited"; any other run status yields
      // None.
      Workflow.monitor(zapiClient.downloadUnpackSystemImageStatus(vsa.zapiCredentials, vsa.name).map {
        case response: DownloadUnpackSystemImageStatusResponse if response.runStatus == "Exited" => Some(response)
        case _ => None
      })
    }
    downloadUnpackSystemImageStatusF.map {
      // Exit messages have whitespace runs collapsed before matching, so "Capability\n  check
      // failed" still matches the capability case.
      case response: DownloadUnpackSystemImageStatusResponse if response.exitStatus == "Success" => Success
      case response: DownloadUnpackSystemImageStatusResponse
        if response.exitStatus == "Failed" && response.exitMessage.replaceAll("\\s+", " ").trim.contains("Capability check failed") =>
        throw new SimplicatorException("Capability checks failed when updating Cloud ONTAP image. Verify Cloud ONTAP version and then try again")
      case response: DownloadUnpackSystemImageStatusResponse
        if response.exitStatus == "Failed" && response.exitMessage.replaceAll("\\s+", " ").trim.contains("Unrecognized archive format") =>
        throw new SimplicatorException("The Cloud ONTAP image might be corrupted. Verify that you chose the correct image or try again with a different image. If you are still experiencing issues, contact technical support")
      // Every other outcome, including failures with an unrecognized message, gets the
      // connectivity error.
      case _ =>
        throw new SimplicatorException("Unable to copy the image from OnCommand Cloud Manager to the Cloud ONTAP system. Verify network connectivity between Cloud Manager and Cloud ONTAP and then try again.")
    }
  }

  /**
    * Set the specified image as default boot image
    */
  def setDefaultImage(imageName: String)(previousFuture: Future[SystemImageResponse], vsa: VsaWorkingEnvironment): Future[String] = {
    // The default image is set only after the previous image has been captured.
    previousFuture.flatMap(_ => zapiClient.setDefaultImage(vsa.zapiCredentials, SetDefaultImageRequest(vsa.name, imageName)))
  }

  /**
    * Validate whether image file's checksum is correct; succeeds with true when no checksum file exists for the version
    */
  def validateChecksum(imageFile: Future[File], version: String): Future[Boolean] = {
    logger.info("Validating checksum")
    // Lists checksum files and pulls a version from each name to see whether one exists for the
    // requested version.
    val checksumFilesF = txtS3Reader.filterFiles(txtPrefix)
    val checksum_notExists_? = checksumFilesF.map { files =>
      !files.map(f => (extractVersion(f, txtS3Reader.fileExtension, txtPrefix), f)).exists(_._1 == version)
    }
    checksum_notExists_?.flatMap { notExists =>
      // With no checksum file for the version, the image is accepted without comparison.
      if (notExists) Future.successful(true)
      else txtS3Reader.downloadFileContent(s"$txtPrefix$version").flatMap { checkSumVal =>
        val downloadedFileChecksumF = imageFile.map { file =>
          logger.info(FileUtils.calculateChecksum(file))
          FileUtils.calculateChecksum(file)
        }
        logger.info(s"Checksum data from S3 is: $checkSumVal")
        downloadedFileChecksumF.map { fileChecksum =>
          logger.info(s"Checksum data from the image downloaded is: $fileChecksum")
          // The S3 value is trimmed and its line ending stripped, so "abc123\n" matches a computed
          // "abc123".
          fileChecksum == checkSumVal.trim.stripLineEnd
        }
      }
    }
  }

  /**
    * Validate whether update successful by comparing current image with previous image
    */
  def validateUpdateSuccess(previousFuture: Future[String], creds: ZapiCredentials,
                            previousSystemImageF: Future[SystemImageResponse]): Future[String] = {
    val clusterAvailableF = previousFuture.flatMap { _ =>
      // Polls the cluster for active state only after the second reboot has finished.
      Workflow.monitorTrue(zapiClient.describeClusterActive(creds).map(_.isActive), 10)
    }
    val newVsaOntapVersionF = clusterAvailableF.flatMap { clusterAvailable =>
      // A cluster that never becomes active fails the update before the images are compared.
      if (clusterAvailable) currentSystemImageF(creds)
      else Future.failed(new SimplicatorException("The Cloud ONTAP system did not reboot during the upgrade process. Contact Acme technical support, who can assist in recovering the system."))
    }
    previousSystemImageF.flatMap { previousVersion =>
      newVsaOntapVersionF.flatMap { newVersion =>
        // The same image name before and after means the new image did not take effect, even
        // though every step succeeded.
        if (previousVersion.image == newVersion.image)
          Future.failed(new SimplicatorException("The Cloud ONTAP system was not updated with the selected image during the upgrade process. Retry the upgrade."))
        else FSuccess
      }
    }
  }

  /**
    * Reboot VSA after update
    */
  def rebootAfterUpdate(previousFuture: Future[String], vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = {
    // This reboot skips snapshots, unlike the first and last reboots of the process.
    previousFuture.flatMap(_ => reboot(vsaWorkingEnvironment, false))
  }

  /**
    * Reboot VSA with snapshots once the update was validated
    */
  def updateCompletion(validateOntapVersionF: Future[String], vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = {
    // The final reboot takes snapshots only after the new image has been confirmed.
    validateOntapVersionF.flatMap(_ => reboot(vsaWorkingEnvironment, true))
  }

  /**
    * Keep versions newer than the current version, sorted from newest to oldest
    */
  def sortedFilteredVersions(currentOntapFullVersion: OntapFullVersion, versionsMetadata: Seq[OntapUpdateImageMetadata]): Seq[OntapUpdateImageMetadata] = {
    // The running version is parsed without a template, and candidates are compared on their
    // template-free tuples.
    val parsedCurrentOntapFullVersion = MetadataVersion.parseVersionOnlyNoTemplate(currentOntapFullVersion.version)
    val versions = versionsMetadata.map(metadata => (MetadataVersion.parse(metadata.imageVersion), metadata))
    val filteredVersions = versions.filter { case (parsedVersion, _) =>
      // Strictly greater, so the running version is excluded: current 9.5 with candidates 9.4,
      // 9.6, 9.7 keeps 9.6 and 9.7.
      parsedVersion.asTupleNoTemplate > parsedCurrentOntapFullVersion.asTupleNoTemplate
    }
    // Sorted ascending by MetadataVersionOrdering, then reversed, so the example above returns 9.7
    // before 9.6.
    filteredVersions
      .sortBy { case (parsedVersion, _) => parsedVersion }(MetadataVersion.MetadataVersionOrdering)
      .map { case (_, metadata) => metadata }
      .reverse
  }

  /**
    * Only keep versions whose generation version is equal to the input generation version
    */
  def keepSameGenerationVersions(versionsMetadata: Seq[OntapUpdateImageMetadata], currentGenerationVersion: Int): Seq[OntapUpdateImageMetadata] = {
    val metadataParsedVersions = versionsMetadata.map(versionMetadata => (MetadataVersion.parse(versionMetadata.imageVersion), versionMetadata))
    val filtered = metadataParsedVersions.filter { case (metadataVersion, _) =>
      // Compares only the first version component; for example, a parsed version starting with 9
      // passes for generation 9.
      metadataVersion.version.head == currentGenerationVersion
    }
    filtered.map { case (_, ontapUpdateImageMetadata) => ontapUpdateImageMetadata }
  }

}

/*
 * default implementation
 */
class CloudOntapUpdateFacadeImpl extends CloudOntapUpdateFacade{
  /**
   * Supplies the concrete AWS module and action recorder; every other collaborator keeps the
   * trait's lazy default.
   */
  override lazy val awsModule = AwsModule()
  override lazy val actionRecorder = ActionRecorder()
}
