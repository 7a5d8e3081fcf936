/*
 * Checks a request to create an AWS ONTAP Cloud working environment before anything is
 * provisioned. The companion object holds the structural request type, the subnet IP requirement
 * and the AWS tag checks. The class fills the validate hooks of BaseCreateVsaValidatorExecutor
 * with AWS checks, each returning a Future that yields Success or fails with BadRequestException.
 * Most checks call awsClient with the current user's credentials and the request's region, and
 * license and metadata checks go through ConfigService. The AMI id from validateMetadata feeds
 * validateAllowedToRunInstance, and the runningInIcCloud Future is shared by the license and
 * key-pair checks.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud
import com.soltevo.oncloud.capacity.{CapacityConstants, DiskSize}
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.{ConfigClient, ConfigService}
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsModule}
import com.soltevo.oncloud.operations.workingenvironments.metadata.VsaWorkingEnvironmentMetadataOperations
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.metadata.model._
import com.soltevo.oncloud.rest.validation.PatternValidators.{VsaSvmPassword, WorkingEnvironmentName}
import com.soltevo.oncloud.rest.vsa.{AwsTag, VsaVolumeOnNewVsaCreateRequest, _}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironmentType._
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Holds what the AWS validator needs without an instance: the request shape, the IP count a new
 * subnet must offer, and the tag rules, which are reusable on their own.
 */
object AwsCreateVsaValidatorExecutor {

  /**
   * A structural type, so any request class with these vals can be validated without a common
   * trait; Scala reads structural members through reflection.
   */
  type AwsCommonCreationRequestType = {
    val name: WorkingEnvironmentName
    val svmPassword: VsaSvmPassword
    val vpcId: String
    val region: String
    val tenantId: String
    val subnetId: String
    val volume: Option[VsaVolumeOnNewVsaCreateRequest]
    val ebsVolumeType: String
    val ebsVolumeSize: Capacity
    val vsaMetadata: VsaMetadataRequest
    val ontapEncryptionParameters: Option[OntapEncryption]
    val awsEncryptionParameters: Option[AwsEncryption]
    val dataEncryptionType: String
    val awsTags: Option[Seq[AwsTag]]
    val securityGroupId: Option[String]
    val clusterKeyPairName: Option[String]
    val failedToCreateWorkingEnvironmentId: Option[String]
  }

  /**
   * The minimum available IP count a subnet needs, compared with >= in
   * verifyEnoughAvailableIpsExist.
   */
  val REQUIRED_IPS_FOR_VSA_SUBNET = 8

  /**
   * Checks run in order, and only the first failing rule is reported: too many tags, then
   * duplicate keys, then reserved keys. For example, three tags where two share a key pass the
   * count check under the default limit and fail on uniqueness.
   */
  def validateAwsTags(tags: Seq[AwsTag], maxNumOfTags: Int = BaseCreateVsaValidatorExecutor.MAX_USER_TAGS): Try[String] = {
    Try {
      // A key is reserved when its value, with its first character capitalized, is in
      // TagUtils.outTags, so a key differing only in first-letter case is caught too.
      val illegalTagKeys = tags.filter(tag => TagUtils.outTags.contains(tag.tagKey._1.capitalize)).map(_.tagKey)
      if (tags.size > maxNumOfTags) {
        throw new BadRequestException(s"User may not provide more than $maxNumOfTags custom AWS tags.")
      } else if (tags.map(_.tagKey).distinct.length != tags.length) {
        throw new BadRequestException("All user defined AWS tags must have unique keys.")
      } else if (illegalTagKeys.nonEmpty) {
        throw new BadRequestException("All user defined AWS tags may not contain the keys: '" + illegalTagKeys.mkString(", ") + "'")
      }
      // Reaching this line means every rule passed; any throw above becomes a Failure of the Try.
      Success
    }
  }

}

import AwsCreateVsaValidatorExecutor._
/**
 * Implements the AWS validation hooks for one request; awsClient comes from the AwsClient mixin,
 * while currentUser and workingEnvironment come from the base class.
 */
class AwsCreateVsaValidatorExecutor(request: AwsCreateVsaValidatorExecutor.AwsCommonCreationRequestType) extends BaseCreateVsaValidatorExecutor(request) with AwsClient {

  /**
   * Also passed to parseLicense, so the license is parsed as an AWS one.
   */
  override val weType = AWS

  // The metadata is the AMI id found by validateMetadata and passed to validateAllowedToRunInstance
  override type MetadataType = String

  override def nameFromRequest(): String = request.name

  override def networkIdFromRequest(): String = request.vpcId

  /**
   * No tags means nothing to check; otherwise the Try result of validateAwsTags is turned into a
   * Future.
   */
  override def validateUserDefinedTags(): Future[String] = {
    request.awsTags.fold(FSuccess[String]())(tags => tryToFuture(validateAwsTags(tags)))
  }

  def licenseType(licenseType: String): Future[OntapLicenseType] = configService.getLicenseType(licenseType)

  /**
   * Reports an unknown license type, volume type or size before checking whether the chosen size
   * suits the license and the volume type.
   */
  override def validateValidDiskRequest(): Future[String] = {
    // If the disk request is invalid then we except
    def isValidCombination(disk: DiskSize,
                           volumeType: oncloud.simplicator.client.aws.Messages.VolumeType.Value,
                           licenseType: OntapLicenseType): Future[String] = {
      // The license check runs before the volume type check, so a size unsupported by both gets
      // the license message.
      if (!disk.isSupportedForLicenseType(licenseType)) {
        Future.failed(new BadRequestException(s"EBS volume size ${request.ebsVolumeSize} is not supported for license type ${licenseType.name}"))
      } else if (!disk.isSupportedForVolumeType(volumeType)) {
        Future.failed(new BadRequestException(s"EBS volume size ${request.ebsVolumeSize} is not supported for EBS volume type $volumeType"))
      } else FSuccess
    }

    // The three lookups start here; the for-comprehension below reports their failures in this
    // order: license, volume type, size.
    val selectedLicenseTypeF = licenseType(request.vsaMetadata.licenseType)
    // Enumeration.withName throws on an unknown name; the try turns that into a failed Future with
    // a readable message.
    val selectedDiskTypeF = try {
      Future.successful(VolumeType.withName(request.ebsVolumeType))
    } catch {
      case NonFatal(e) =>
        Future.failed(new BadRequestException(s"Invalid EBS volume type: ${request.ebsVolumeType}"))
    }
    // The size must exactly equal one of the supported EBS disk sizes; there is no rounding to the
    // nearest one.
    val selectedDiskSizeF = CapacityConstants.supportedEbsDiskSizes.find(_.size == request.ebsVolumeSize).fold {
      Future.failed[DiskSize](new BadRequestException(s"Invalid EBS volume size: ${request.ebsVolumeSize}"))
    } { volumeSize =>
      Future.successful(volumeSize)
    }

    for (selectedLicenseType <- selectedLicenseTypeF; selectedDiskType <- selectedDiskTypeF;
         selectedDiskSize <- selectedDiskSizeF; valid <- isValidCombination(selectedDiskSize, selectedDiskType, selectedLicenseType)) yield Success
  }

  /**
   * First looks up the VPC; only when it exists are all subnets described through Future.traverse.
   * A subnet that is missing or belongs to another VPC fails the whole check with the same
   * message.
   */
  protected def validateVpcAndSubnets(vpcId: String, subnetsIds: Seq[String]): Future[String] = {
    def errorMessage(subnetId: String) = s"Subnet with id $subnetId not found in VPC $vpcId"
    // describeVpcById yields an Option; throwing inside map turns None into a failed Future.
    awsClient.describeVpcById(currentUser.awsCredentials, request.region, request.vpcId) map {
      _.getOrElse(throw new BadRequestException(s"VPC with id $vpcId not found in region ${request.region}"))
    } flatMap {
      _ =>
        Future.traverse(subnetsIds) { sub =>
          awsClient.describeSubnet(currentUser.awsCredentials, request.region, sub).map {
            _.fold(throw new BadRequestException(errorMessage(sub))) { s =>
              if (s.vpcId != vpcId) throw new BadRequestException(errorMessage(sub))
            }
          }
        } map {
          _ => Success
        }
    }
  }

  /**
   * A new instance uses a single subnet, so the general method is given a one-element list.
   */
  override def validateVpcAndSubnet(): Future[String] = validateVpcAndSubnets(request.vpcId, Seq(request.subnetId))

  /**
   * Yields the AMI id that validateAllowedToRunInstance receives later.
   */
  override def validateMetadata(): Future[MetadataType] = configService.validateMetadataRequestAndFindAmiToUse(request.vsaMetadata, workingEnvironment.region)

  override def validateAllowedToRunInstance(metadata: MetadataType): Future[String] = {
    vsaWorkingEnvironmentMetadataOperations.allowedToRunInstance(currentUser.awsCredentials, request.region,
      request.vsaMetadata.instanceType, metadata, request.subnetId)
  }

  /**
   * The CloudFormation stack name is derived from the working environment name, so a reused name
   * fails here.
   */
  override def validateProviderResourcesDoNotExist(): Future[String] = {
    (verifyStackDoesNotExist(AwsModule.vsaStackName(workingEnvironment.name))) map (_ => Success)
  }

  override def validateEnoughAvailableIpsExist(): Future[String] = {
    (verifyEnoughAvailableIpsExist(currentUser.awsCredentials, request.region, request.subnetId, REQUIRED_IPS_FOR_VSA_SUBNET))
  }

  /**
   * An empty license value passes without any lookups. Otherwise it loads every VSA working
   * environment except Azure ones, fetches their stacks and fails if any stack's licenseType
   * parameter equals the value. Stacks without that parameter compare as an empty string, which
   * never equals a non-empty value.
   */
  def validateLicenseNotUsed(licenseType: String, licenseValue: String, licenseTypeForErrorMessage: String): Future[String] = {
    if (StringUtils.isNotEmpty(licenseValue)) {
      val vsaWorkingEnvironments = makeVsaWorkingEnvironmentDao().getAll().filterNot(_.isAzure)
      val stacksFuture = occmStacks(vsaWorkingEnvironments)
      (stacksFuture map {
        _.find(_.parameters.getOrElse(licenseType, "") == licenseValue)
      } map {
        _.fold(Success) { stack =>
          throw new BadRequestException(
            s"""$licenseTypeForErrorMessage '$licenseValue' is already used by ONTAP Cloud ${stack.name}.""")
        }
      })
    } else FSuccess
  }

  // Returns true if the ontap version is 8.3.2 or above
  def is832OntapVersionAndAbove(ontapVersion: String): Boolean = {
    // Versions containing ".A.A." count as new enough without being parsed.
    if (ontapVersion.contains(".A.A.")) true
    else {
      // At least two parsed parts are needed; a missing third part counts as 0. Example: "9.1"
      // becomes (9,1,0), which is >= (8,3,2); "8.3" becomes (8,3,0), which is below.
      val ontapRequestedVersion = MetadataVersion.parse(ontapVersion).version
      val minor = if (ontapRequestedVersion.size == 3) ontapRequestedVersion(2) else 0
      new OntapVersion(ontapRequestedVersion.head, ontapRequestedVersion(1), minor) >= new OntapVersion(8, 3, 2)
    }
  }

  /**
   * Only rejects unneeded values for non-BYOL licenses: before 8.3.2 a platform license must be
   * absent, and from 8.3.2 a platform serial number must be absent. The license check comes first,
   * so it is the one reported when both apply.
   */
  override def validatePlatformLicenseRequired(): Future[String] = {
    val is832AndAbove = is832OntapVersionAndAbove(request.vsaMetadata.ontapVersion)
    isByolLicense(request.vsaMetadata.licenseType) flatMap { isByol =>
      for {
        _ <- if (!isByol && !is832AndAbove && request.vsaMetadata.platformLicense.nonEmpty)
          Future.failed(new BadRequestException(s"License ${request.vsaMetadata.licenseType} doesn't require platform license"))
        else FSuccess
        _ <- if (!isByol && is832AndAbove && request.vsaMetadata.platformSerialNumber.nonEmpty)
          Future.failed(new BadRequestException(s"License ${request.vsaMetadata.licenseType} doesn't require platform serial number"))
        else FSuccess
      } yield Success
    }
  }

  /**
   * When a platform license is given, only it is checked and any serial number is ignored;
   * otherwise the serial number is checked. Neither present means success.
   */
  override def validatePlatformLicenseNotInUse(): Future[String] = {
    request.vsaMetadata.platformLicense.fold {
      request.vsaMetadata.platformSerialNumber.fold(FSuccess[String]()) { licenseValue =>
        validateLicenseNotUsed(AwsModule.PLATFORM_SERIAL_NUMBER, licenseValue._1, "Platform serial number")
      }
    } { licenseValue =>
      validateLicenseNotUsed(AwsModule.PLATFORM_LICENSE, licenseValue._1, "Platform license")
    }
  }

  /**
   * A license that fails to parse gives a failed Future. A None serial never contains the parsed
   * serial, so it always gets the mismatch error.
   */
  def validateProvidedLicenseSerial(license: String, serialO: Option[String]): Future[String] = {
    for {
      providedLicense <- tryToFuture(cloudSubscriptionOperations.parseLicense(license, weType))
    } yield {
      if (!serialO.contains(providedLicense.serialNumber)) throw new BadRequestException("Provided license's serial number does not match request's platform serial number")
      else Success
    }
  }

  /**
   * For BYOL, requires a serial number from 8.3.2 on and a platform license before it, and
   * requires a provided license in IC cloud. From 8.3.2, a provided license's serial must match
   * the request's serial, which the first step has already made present.
   */
  override def validatePlatformLicenseExistsIfRequired(): Future[String] = {
    val is832AndAbove = is832OntapVersionAndAbove(request.vsaMetadata.ontapVersion)
    isByolLicense(request.vsaMetadata.licenseType) flatMap { isByol =>
      for {
        _ <- if (isByol && is832AndAbove && request.vsaMetadata.platformSerialNumber.isEmpty)
          Future.failed(new BadRequestException(s"Platform serial number is required for license ${request.vsaMetadata.licenseType}"))
        else FSuccess
        _ <- if (isByol && !is832AndAbove && request.vsaMetadata.platformLicense.isEmpty)
          Future.failed(new BadRequestException(s"Platform license is required for license ${request.vsaMetadata.licenseType}"))
        else FSuccess
        // Awaited only after both version checks pass; the underlying Future is shared through the
        // lazy val.
        inIcCloud <- runningInIcCloud
        _ <- if (inIcCloud && isByol && request.vsaMetadata.providedLicense.isEmpty)
          Future.failed(new BadRequestException(s"Providing a license is required for license ${request.vsaMetadata.licenseType} in IC cloud"))
        else FSuccess
        serialO = request.vsaMetadata.platformSerialNumber.map(_._1)
        _ <- if (isByol && is832AndAbove) request.vsaMetadata.providedLicense.fold(FSuccess[String]())(validateProvidedLicenseSerial(_, serialO))
        else FSuccess
      } yield Success
    }
  }

  /**
    * Validates the data encryption type and, for ONTAP encryption, that it can be set up
    */
  override def validateEncryption(): Future[Option[OntapEncryptionInfo]] = {
    // These checks throw directly instead of returning a failed Future, so the caller gets the
    // exception from the call itself.
    if ((request.dataEncryptionType != "AWS") && (request.dataEncryptionType != "NONE") && (request.dataEncryptionType != "ONTAP")) {
      throw new BadRequestException("Encryption type allowed values are ONTAP, NONE, AWS")
    } else if (request.dataEncryptionType == "ONTAP" && request.ontapEncryptionParameters.isEmpty) {
      throw new BadRequestException("Missing ONTAP encryption parameters")
    }

    if (request.dataEncryptionType == "ONTAP") {
      encryptionModule.validateOntapEncryptionCanBeSetup(request.ontapEncryptionParameters, request.vsaMetadata)
    } else {
      Future.successful(None)
    }
  }

  /**
   * With no AWS encryption parameters it passes. Otherwise the key must be listed in the region
   * with a matching id and an Enabled state; a disabled key with the right id still fails.
   */
  def validateAwsEncryptionKeyExists(): Future[String] = {
    request.awsEncryptionParameters.fold[Future[String]](FSuccess) { awsEncryption =>
      awsClient.describeEncryptionKeys(currentUser.awsCredentials, request.region) flatMap { allKeys =>
        (allKeys.exists(k => (k.keyId == awsEncryption.kmsKeyId) && (k.status == EncryptionKeyState.Enabled)) match {
          case true => FSuccess
          case false => Future.failed(new BadRequestException(s"A valid KMS key with id ${request.awsEncryptionParameters.get.kmsKeyId} not found in region ${request.region}"))
        }) map (_ => Success)
      }
    }
  }

  /**
   * In IC cloud a key pair name is required; whenever a name is given it must match, exactly, one
   * of the region's key pairs.
   */
  override def validateKeyPairExists(): Future[String] = {
    def awsCredentials = currentUser.awsCredentials

    for {
      inIcCloud <- runningInIcCloud
      _ <- if (inIcCloud && request.clusterKeyPairName.isEmpty)
        Future.failed(new BadRequestException(s"Providing a key pair is required in IC cloud"))
      else FSuccess
      _ <- if (request.clusterKeyPairName.isDefined) {
        awsClient.describeKeyPairs(awsCredentials, request.region) map { keyPairs =>
          keyPairs.find(_.name == request.clusterKeyPairName.get)
            .map(keyPair => Success).getOrElse(throw new BadRequestException(s"KeyPair ${request.clusterKeyPairName.get} does not exist"))
        }
      } else FSuccess
    } yield Success
  }

  /**
   * Has no failover checks and always succeeds.
   */
  override def validateFailoverMode(): Future[String] = FSuccess

  /**
   * Collects the CloudFormation stacks behind every known VSA instance, so license values can be
   * compared with stack parameters. Credentials and region pairs are deduplicated, each pair's
   * tagged instances are listed, and each instance's stack id tag is resolved to a stack; missing
   * stacks are dropped by flatten.
   */
  protected def occmStacks(vsaWorkingEnvironments: Seq[VsaWorkingEnvironment]): Future[Seq[Stack]] = {
    val regionAndCredentials = vsaWorkingEnvironments.map(we => new AwsCredentialsWithRegion(we.awsCredentials, we.region)).distinct

    def grabStack(instance: Instance, credentialsWithRegion: AwsCredentialsWithRegion): Future[Option[Stack]] = {
      awsClient.describeCloudFormationStack(credentialsWithRegion.credentials, credentialsWithRegion.region, instance.tags.getOrElse("aws:cloudformation:stack-id", ""))
    }

    def fetchGroupedStack(credentialsWithRegion: AwsCredentialsWithRegion, instances: Seq[Instance]) = {
      serializeFutures(instances) {
        instance => grabStack(instance, credentialsWithRegion)
      } map {
        _.flatten
      }
    }

    def stackPerRegion(credentialsWithRegion: AwsCredentialsWithRegion) =
      awsClient.instancesWithTagOfWorkingEnvironmentId(credentialsWithRegion.credentials, credentialsWithRegion.region)
        .recover {
          // A region or key that cannot be listed is logged and treated as having no instances, so
          // one bad account does not fail the whole license check.
          case NonFatal(e) =>
            logger.error(s"Could not describe instances using AWS Key ${credentialsWithRegion.credentials.accessKey} for region ${credentialsWithRegion.region} since: ${e.getMessage}", e)
            Seq()
        }
        .map { instances =>
          (instances, instances.grouped(2))
        } flatMap { case (instances, grouping) =>
        // Instances are handed to serializeFutures in groups of two, and each group's stacks are
        // flattened into one list per region.
        serializeFutures(grouping.toSeq) { instances =>
          fetchGroupedStack(credentialsWithRegion, instances)
        } map {
          _.flatten
        }
      }

    serializeFutures(regionAndCredentials)(stackPerRegion) map {
      _.flatten
    }
  }

  /**
   * Example: a subnet with 5 available IPs and 8 required fails with "(5 < 8)"; a missing subnet
   * gets its own message.
   */
  protected def verifyEnoughAvailableIpsExist(awsCredentials: AwsCredentials, region: String, subnetId: String, requiredIPs: Int): Future[String] = {
    awsClient.describeSubnet(awsCredentials, region, subnetId) map {
      _.fold(throw new BadRequestException(s"Subnet $subnetId does not exist")) {
        case subnet if subnet.availableIps >= requiredIPs =>
          Success
        case subnet =>
          throw new BadRequestException(s"Subnet ${subnet.subnetId} (${subnet.cidrBlock}) does not have enough available IPs (${subnet.availableIps} < $requiredIPs)")
      }
    }
  }

  protected def verifyStackDoesNotExist(stackName: String): Future[String] = {
    (awsClient.describeCloudFormationStack(currentUser.awsCredentials, request.region, stackName)) map {
      // Only a stack whose name equals stackName exactly counts as already existing.
      case Some(stackFound) if stackFound.name == stackName =>
        throw new BadRequestException(s"Stack $stackName already exists.")
      case _ => Success
    }
  }

  override def isBYOL = ConfigService.requireLicense(request.vsaMetadata.licenseType)

  /**
   * Lazy, so the lookup starts on first use and the same Future serves both IC cloud checks.
   */
  override lazy val runningInIcCloud: Future[Boolean] = supportServicesConfig.runningInIcCloud

  /**
   * Lazy vals are created on first use; supportServicesConfig needs awsClient from the AwsClient
   * mixin.
   */
  lazy val configService = ConfigService
  lazy val encryptionModule = EncryptionModule()
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)
  lazy val cloudSubscriptionOperations = new CloudSubscriptionOperations()
  lazy val awsConfigClient = new ConfigClient()
  lazy val vsaWorkingEnvironmentMetadataOperations = new VsaWorkingEnvironmentMetadataOperations()
}
