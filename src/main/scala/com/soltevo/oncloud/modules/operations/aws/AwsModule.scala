/*
 * Builds the parameter map for an ONTAP stack template and launches that stack on AWS.
 * stackParameters first resolves the AMI, license mode and capacity string through the config
 * service and looks up the VPC, one after another. It then merges fixed keys with optional groups
 * chosen by the template's declared parameters, the ONTAP version and the environment mode.
 * createVsaStack fetches the template for the requested version, builds the parameters, creates
 * the stack, records its id on the working environment, tags the stack's instances and finally
 * waits on instance monitoring.
 */
package com.soltevo.oncloud.modules.operations.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.manifest.AwsTemplateType.AwsOntapTemplateType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.VsaMetadataReader
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.modules.operations.aws.AwsModule._
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import spray.json.lenses.JsonLenses._
import spray.json.{JsObject, _}
import spray.json.DefaultJsonProtocol._

import scala.concurrent.duration._
import scala.concurrent.Future

/**
 * Collaborators are lazy, so each is constructed only on first use.
 */
class AwsModule extends AwsClient with Loggable {

  lazy val awsStackOperations = new AwsStackOperations

  lazy val vpcOperations = new VpcOperations

  lazy val awsOperations: AwsOperations = new AwsOperations

  lazy val instanceUtils = new AwsInstanceOperations

  lazy val configService = ConfigService

  lazy val vsaMetadataReader = new VsaMetadataReader

  lazy val awsCognitoProvider = new AwsCognitoProvider

  /**
   * Lists the objects of a bucket under a folder with the installation's Cognito credentials.
   */
  def fetchS3ObjectInfo(bucketName: String, folder: String): Future[Seq[S3ObjectInfo]] =
    awsCognitoProvider.createCredentials().flatMap { creds =>
      awsClient.describeS3ObjectsWithPrefix(creds, S3BucketWithPrefix(bucketName, folder))
    }

  def validateMetadataRequestAndFindAmiToUse(vsaMetadata: VsaMetadataRequest, region: String): Future[String] = {
    configService.validateMetadataRequestAndFindAmiToUse(vsaMetadata, region)
  }

  def isByolLicense(licenseType: String): Future[Boolean] = configService.requireLicense(licenseType)

  def capacityStringForLicenseType(licenseType: String): Future[String] = configService.capacityStringFor(licenseType)

  def awsTemplate(ontapVersion: String) = configService.configClient.awsTemplate(ontapVersion, AwsOntapTemplateType)

  /**
   * The two keys are added only when the template's Parameters section declares both of them; if
   * either is absent the result is empty, so neither value is sent.
   */
  def optionalParameters(template: String, capacityLimit: String, licenseType: String): Map[String, String] = {
    val parameters = template.parseJson.extract[JsObject]('Parameters)
    if (parameters.fields.isDefinedAt(CAPACITY_LIMIT) && parameters.fields.isDefinedAt(LICENSE_TYPE)) {
      Map(CAPACITY_LIMIT -> capacityLimit, LICENSE_TYPE -> licenseType)
    } else {
      Map.empty
    }
  }

  /**
   * Returns true only when the parsed version orders strictly before ONTAP-8.3.2.T1 (compare gives
   * -1). An equal or later version returns false, which makes stackParameters send a serial number
   * instead.
   */
  def usePlatformLicense(ontapVersion: String): Boolean = {
    // versions containing ".A.A." always use the platform serial number
    if (ontapVersion.contains(".A.A.")) return false
    val ontapRequestedVersion = MetadataVersion.parse(ontapVersion)
    val ontapBaseSerialNumberVersion = MetadataVersion.parse("ONTAP-8.3.2.T1")
    MetadataVersion.MetadataVersionOrdering.compare(ontapRequestedVersion, ontapBaseSerialNumberVersion) == -1
  }

  def publicKeyParameters(publicKeyO: Option[String]): Map[String, String] = {
    publicKeyO.fold[Map[String, String]](Map.empty)(k => Map(LOGIN_KEY -> k))
  }

  /**
   * Boot media is forced to gp2 only for ONTAP 9.1 and later outside production. The mode name is
   * lowercased first, so "Production" or "PRODUCTION" also count as production.
   */
  def testingDiskOptions(ontapVersion: String): Map[String, String] = {
    if (is91OntapVersionAndAbove(ontapVersion) && OCCMProperties.envModeFromPrefs.toString.toLowerCase != "production") {
      Map(BOOT_MEDIA -> "gp2")
    } else {
      Map.empty
    }
  }

  /**
   * Needs at least two numeric components. A missing third one counts as 0, so [9,1] becomes 9.1.0
   * and passes, while [9,0,5] fails. Any size other than three also uses 0 for the third, so
   * [9,1,2,3] compares as 9.1.0.
   */
  def is91OntapVersionAndAbove(ontapVersion: String): Boolean = {
    val ontapRequestedVersion = MetadataVersion.parse(ontapVersion).version
    OntapVersion(ontapRequestedVersion.head, ontapRequestedVersion(1), if (ontapRequestedVersion.size == 3) ontapRequestedVersion(2) else 0) >=
      OntapVersion(9, 1, 0)
  }

  def stackParameters(credentials: com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials,
                      request: CreateVSAWorkingEnvironmentRequest,
                      workingEnvironment: VsaWorkingEnvironment,
                      template: String,
                      customSecurityGroupId: Option[String] = None):
  Future[Map[String, String]]
  = {
    val vsaMetadata = request.vsaMetadata
    val vsaLicenseType = vsaMetadata.licenseType
    // Each step starts only after the previous future completes, and a failure stops the chain. A
    // VPC lookup returning None fails the result with BadRequestException.
    for {
      ami <- validateMetadataRequestAndFindAmiToUse(vsaMetadata, workingEnvironment.region)
      isByol <- isByolLicense(vsaLicenseType)
      capacityLimit <- capacityStringForLicenseType(vsaLicenseType)
      vpc <- awsClient.describeVpcById(credentials, request.region, request.vpcId) map (_.getOrElse(throw new BadRequestException(s"VPC with id ${request.vpcId} does not exist.")))
      tenancyParameter = instanceTenancy(vpc, request.instanceTenancy)
    } yield {
      // The boolean passed to license matches the branch, true for the platform-license key and
      // false for the serial-number key.
      val platformLicenseOrSerialNumber: Map[String, String] = if (usePlatformLicense(vsaMetadata.ontapVersion))
        Map(PLATFORM_LICENSE -> vsaMetadata.license(isByol, true))
      else
        Map(PLATFORM_SERIAL_NUMBER -> vsaMetadata.license(isByol, false))
      // Later maps override earlier ones on duplicate keys, and tenancy is added last. The
      // security group becomes an empty string when absent, and EncryptRoot is "true" only when
      // the encryption type is exactly "AWS".
      Map(
        AMI -> ami,
        INSTANCE_TYPE -> vsaMetadata.instanceType,
        SUBNET_ID -> request.subnetId,
        VPC_ID -> request.vpcId,
        CUSTOMER_SECURITY_GROUP -> customSecurityGroupId.getOrElse(""),
        INSTANCE_NAME -> workingEnvironment.name,
        ALLOCATE_PUBLIC_IP -> "false",
        ENCRYPT_ROOT -> (request.dataEncryptionType == "AWS").toString
      ) ++ platformLicenseOrSerialNumber ++ optionalParameters(template, capacityLimit, vsaLicenseType) ++ testingDiskOptions(request.vsaMetadata.ontapVersion) ++ publicKeyParameters(request.clusterKeyPairName) + (TENANCY -> tenancyParameter)
    }
  }

  def createVsaStack(request: CreateVSAWorkingEnvironmentRequest,
                     stackName: String,
                     awsCredentials: AwsCredentialsWithRegion,
                     workingEnvironment: VsaWorkingEnvironment,
                     customSecurityGroupId: Option[String] = None): Future[(Stack, Seq[String])] = for {
    template <- awsTemplate(request.vsaMetadata.ontapVersion)
    parameters <- stackParameters(awsCredentials.credentials, request, workingEnvironment, template, customSecurityGroupId)
    // Rollback is disabled and creation is bounded at 15 minutes.
    stack <- awsStackOperations.createStackWithEvents(awsCredentials.credentials, awsCredentials.region, stackName, template, parameters,
      disableRollback = true, timeout = Some(15 minutes))()
    // Mutates the working environment as a side effect. Because it runs before tagging and
    // monitoring, the stack id stays recorded even if those later steps fail.
    _ = workingEnvironment.stackId = stack.id
    // Instance ids are the values of the map returned by stackInstances; its keys are dropped.
    instanceIds = instanceUtils.stackInstances(stack).values.toSeq
    // Request tags are merged with resource tags converted to the new format, and on a shared key
    // the resource tag wins because it is on the right of ++.
    _ <- awsClient.createTags(awsCredentials.credentials, awsCredentials.region, CreateTagsRequest(instanceIds,
      VsaWorkingEnvironmentOperations.toTagsMap(request.awsTags) ++ TagUtils.toNewFormat(VsaWorkingEnvironmentOperations.resourceTags(workingEnvironment))))
    _ <- instanceUtils.monitorStackInstances(stack, awsCredentials.credentials, awsCredentials.region)
  } yield (stack, instanceIds)

  def privateIpOfOccm(): Future[String] = {
    // Falls back to the configured private IP when no identity data is returned.
    awsClient.describeIdentityData.map(idO => idO.fold(OCCMProperties.occmPrivateIp)(_.privateIp))
  }

  /**
   * A dedicated VPC always yields "dedicated". A request for default tenancy there is only logged,
   * not rejected. Otherwise the requested value is used, or default when none is given.
   */
  def instanceTenancy(vpc: Vpc, requestInstanceTenancy: Option[String]) = {
    if (vpc.tenancy == Tenancy.dedicated) {
      if (requestInstanceTenancy.contains(Tenancy.default.toString)) {
        logger.info(s"Tenancy of VPC ${vpc.vpcId} is 'dedicated', therefore instance tenancy must also be 'dedicated'")
      }
      Tenancy.dedicated.toString
    } else {
      requestInstanceTenancy.getOrElse(Tenancy.default).toString
    }
  }
}

object AwsModule {

  def apply()(implicit actorSystem: ActorSystem): AwsModule = new AwsModule

  /**
   * Replaces every underscore with a hyphen, e.g. "we_one_2" becomes "we-one-2".
   */
  def vsaStackName(workingEnvironmentName: String): String = {
    workingEnvironmentName.replace("_", "-")
  }

  case class CognitoActionNames(actionName: String, vsaName: String)

  /**
   * Keys of the stack template's parameters, used in the map built by stackParameters.
   */
  val AMI = "AMI"
  val INSTANCE_TYPE = "InstanceType"
  val SUBNET_ID = "SubnetId"
  val VPC_ID = "VpcId"
  val KEY_PAIR = "KeyPair"
  val CUSTOMER_SECURITY_GROUP = "CustomSecurityGroup"
  val INSTANCE_NAME = "InstanceName"
  val PLATFORM_LICENSE = "PlatformLicense"
  val PLATFORM_SERIAL_NUMBER = "PlatformSerialNumber"
  val ALLOCATE_PUBLIC_IP = "AllocatePublicIP"
  val ENCRYPT_ROOT = "EncryptRoot"
  val CAPACITY_LIMIT = "CapacityLimit"
  val LICENSE_TYPE = "LicenseType"
  val VERSION = "Version"

  val BOOT_MEDIA = "BootMediaType"
  // log in to the cluster
  val LOGIN_KEY = "KeyPair"

  val TENANCY = "Tenancy"
}
