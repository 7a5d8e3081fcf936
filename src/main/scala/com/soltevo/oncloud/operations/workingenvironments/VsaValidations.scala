/*
 * Validates a request to create a VSA working environment on AWS and, only if every check passes,
 * persists the new environment entity. The main entry point builds the entity, then chains local
 * checks, metadata and license lookups, and AWS queries (VPC, subnet, stacks, instance permission)
 * as futures in a fixed order, so the first failure ends the chain and nothing is saved. Each
 * check yields a future that is either a success marker or a failed future carrying a request
 * exception. Platform-license uniqueness is found by reading the parameters of CloudFormation
 * stacks behind every stored VSA environment.
 */
package com.soltevo.oncloud.operations.workingenvironments

import javax.persistence.EntityManager

import com.soltevo.oncloud.capacity.CapacityConstants._
import com.soltevo.oncloud.capacity.DiskSize
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.VsaMetadataReader
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.CLOUD_ONTAP_ENCRYPTION
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.CLOUD_ONTAP_SERIAL_NUMBER_TAG
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.aws.NoLicenseForProductException
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.rest.metadata.model.{OntapLicenseType, VsaMetadataRequest}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.vsa.{CreateVSAWorkingEnvironmentRequest, DataEncryptionType}
import com.soltevo.oncloud.rs.common.exception.{BadRequestException, NotAcceptableException}
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.modules.schedule.VsaSchedulesOperations
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future
import scala.util.Try

object VsaValidations {
  // Minimum number of available IPs the subnet must have
  val REQUIRED_IPS_FOR_VSA_SUBNET = 8

  /**
   * Tag keys a user may not set on the request's custom AWS tags; the list includes the
   * serial-number and encryption tag constants.
   */
  val illegalAwsTagKeys = Seq("Tool", "Type", "InstanceId", "Name", "WorkingEnvironment", "WorkingEnvironmentId", CLOUD_ONTAP_SERIAL_NUMBER_TAG, CLOUD_ONTAP_ENCRYPTION)
}

class VsaValidations extends Persistence.DaoFactory with AwsClient {

  /**
   * Lazy, so the reader and encryption module are created on first use rather than when the class
   * is built.
   */
  lazy val vsaMetadataReader: VsaMetadataReader = new VsaMetadataReader
  lazy val encryptionModule = EncryptionModule()
  val volumeOperations = new GeneralVolumeOperations
  import VsaValidations._

  /**
   * Validates then persists; the result pairs the saved environment with the ONTAP encryption info
   * from the encryption module, if any.
   */
  def createVsaWorkingEnvironmentValidation(request: CreateVSAWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[EncryptionModule.OntapEncryptionInfo])] = {

    // Read once, synchronously, and shared by the AWS checks (its credentials) and by the
    // transactional save below.
    val currentUser = makeUserDao.currentUser()

    // Builds the unsaved entity from the request; for example a name of "we1" gives the SVM name
    // "svm_we1", and the cluster credentials pair the fixed admin user name with the request's SVM
    // password.
    def createVsaWorkingEnvironmentEntity(workingEnvironmentRequest: CreateVSAWorkingEnvironmentRequest, tenant: Option[Tenant]): VsaWorkingEnvironment = {
      val workingEnvironment = new VsaWorkingEnvironment
      workingEnvironment.name = workingEnvironmentRequest.name
      workingEnvironment.tenant = tenant.orNull
      workingEnvironment.vpcId = workingEnvironmentRequest.vpcId
      val vsa = new Vsa(null, new ClusterCredentials(BasicVsaCreateFlowExecutor.ADMIN_USER_NAME, workingEnvironmentRequest.svmPassword), null)
      workingEnvironment.clusterAddress = vsa.clusterAddress
      workingEnvironment.clusterCredentials = vsa.clusterCredentials
      workingEnvironment.stackId = vsa.stackId
      workingEnvironment.region = workingEnvironmentRequest.region
      workingEnvironment.schedulesJson = VsaSchedulesOperations.DEFAULT_VSA_SCHEDULES_STRING
      workingEnvironment.ha = workingEnvironmentRequest.ha
      workingEnvironment
    }

    // Each rule throws at once, so only the first broken rule is reported; five tags are refused
    // for count before keys are checked, while four tags with a repeated key fail the uniqueness
    // rule.
    def validateUserDefinedTags(request: CreateVSAWorkingEnvironmentRequest) = {
      request.awsTags.foreach(tags => {
        if(tags.length > 4)
          throw new BadRequestException("User may not provide more than four custom AWS tags.")
        if(tags.map(_.tagKey).distinct.length != tags.length)
          throw new BadRequestException("All user defined AWS tags must have unique keys.")
        tags.foreach(tag => {
          if(illegalAwsTagKeys.contains(tag.tagKey._1))
            throw new BadRequestException(s"All user defined AWS tags may not contain the key: '${tag.tagKey}'")
        })
      })
    }

    // The name check, the optional user update and the entity save all run in one transaction, so
    // a duplicate name or a failed save leaves no partial record.
    def handleEntityOperations(vsaWorkingEnvironment: VsaWorkingEnvironment): VsaWorkingEnvironment = {
      inTransaction((em: EntityManager) => {
        val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao
        vsaWorkingEnvironmentDao.verifyNameNotExits(vsaWorkingEnvironment.name)

        vsaWorkingEnvironment.creatorUser = currentUser

        // Only users whose role name is exactly "Working Environment Admin" get the new
        // environment's public id added to their working environments, and that user is saved in
        // the same transaction.
        if (currentUser.getRole.getName == "Working Environment Admin") {
          currentUser.workingEnvironments.add(new UserWorkingEnvironment(vsaWorkingEnvironment.publicId, WorkingEnvironmentType.VSA.toString))
          makeUserDao.save(currentUser)
        }
        vsaWorkingEnvironmentDao.save(vsaWorkingEnvironment)
        vsaWorkingEnvironment
      })
    }

    // A null tenant id gives None, which the entity stores as a null tenant; the lookup and entity
    // build run synchronously before the future chain, so an exception here is thrown directly
    // rather than returned as a failed future.
    val tenant = Option(request.tenantId).map(makeTenantDao.tenantByPublicId)
    val workingEnvironment = createVsaWorkingEnvironmentEntity(request, tenant)

    // Steps run strictly one after another; the AMI id from the metadata check feeds the
    // run-instance permission check, and the entity is saved last, only after all checks succeed.
    for {
      _ <- Future.fromTry(Try(validateUserDefinedTags(request)))
      _ <- volumeOperations.validateExportPolicyInformation(request.volume.flatMap(x => x.exportPolicyInfo))
      _ <- Future.fromTry(Try(CommonValidator.validateSvmUserPassword(BasicVsaCreateFlowExecutor.ADMIN_USER_NAME, request.svmPassword)))
      amiId <- vsaMetadataReader.validateMetadataRequestAndFindAmiToUse(request.vsaMetadata, workingEnvironment.region)
      _ <- verifyDataEncryptionType(request)
      _ <- verifyValidDiskRequest(request)
      _ <- verifyVpcInRegion(request, currentUser.awsCredentials)
      _ <- verifyAllowedToRunInstance(request, currentUser.awsCredentials, amiId)
      _ <- verifyPlatformLicenseUnique(request.vsaMetadata.platformLicense)
      _ <- verifyStackDoesNotExist(currentUser.awsCredentials, workingEnvironment.region, workingEnvironment.name)
      _ <- verifyEnoughAvailableIpsExist(request, currentUser.awsCredentials)
      _ <- verifyDifferentFloatingIPs(request)
      _ <- verifyKeyPairExists(request, currentUser.awsCredentials, workingEnvironment.region)
      _ <- verifyIamRoleExists(request, currentUser.awsCredentials)
      ontapEncryptionInfo <- encryptionModule.validateOntapEncryptionCanBeSetup(request.ontapEncryptionParameters, request.vsaMetadata)
      we <- Future.fromTry(Try(handleEntityOperations(workingEnvironment)))
    } yield (we, ontapEncryptionInfo)
  }

  /**
   * Parses license type, EBS volume type and EBS size from the request, then checks the size
   * supports both; fails with a request exception naming the first problem.
   */
  def verifyValidDiskRequest(request: CreateVSAWorkingEnvironmentRequest): Future[String] = {
    def isValidCombination(disk: DiskSize, volumeType: VolumeType.Value, licenseType: OntapLicenseType): Future[String] = {
      if(!disk.isSupportedForLicenseType(licenseType))
        Future.failed(new BadRequestException(s"EBS volume size ${request.ebsVolumeSize} is not supported for license type ${licenseType.name}"))
      else if(!disk.isSupportedForVolumeType(volumeType))
        Future.failed(new BadRequestException(s"EBS volume size ${request.ebsVolumeSize} is not supported for EBS volume type $volumeType"))
      else
        FSuccess
    }

    // Started at once; an unknown license type becomes a failed future with an "Invalid license
    // type" message.
    val selectedLicenseTypeF =
      vsaMetadataReader.licenseType(request.vsaMetadata.licenseType)
        .map(_.getOrElse(throw new BadRequestException(s"Invalid license type: ${request.vsaMetadata.licenseType}")) )

    // Enumeration lookup by exact name throws for an unknown name, which is turned into a request
    // exception.
    val selectedDiskTypeF =
      try
        Future.successful(VolumeType.withName(request.ebsVolumeType))
      catch {
        case _: Throwable => Future.failed(new BadRequestException(s"Invalid EBS volume type: ${request.ebsVolumeType}"))
      }

    // The size must equal one entry of the supported EBS sizes exactly; no nearest size is chosen.
    val selectedDiskSizeF = supportedEbsDiskSizes.find(_.size == request.ebsVolumeSize)
      .fold[Future[DiskSize]](Future.failed(new BadRequestException(s"Invalid EBS volume size: ${request.ebsVolumeSize}")))(Future.successful)

    // Because the three futures were created before this chain, failures are reported in the order
    // license type, volume type, size, then the combination check, which tests license support
    // before volume-type support.
    for {
      selectedLicenseType <- selectedLicenseTypeF
      selectedDiskType <- selectedDiskTypeF
      selectedDiskSize <- selectedDiskSizeF
      _ <- isValidCombination(selectedDiskSize, selectedDiskType, selectedLicenseType)
    } yield Success
  }

  /**
   * Finds the CloudFormation stacks behind the given environments by querying AWS once per
   * distinct credentials-and-region pair.
   */
  protected def occmStacks(vsaWorkingEnvironments: Seq[VsaWorkingEnvironment]): Future[Seq[Stack]] = {

    // Lists instances tagged with a working environment id, then describes each one's stack from
    // its "aws:cloudformation:stack-id" tag, using an empty id when the tag is absent; lookups
    // that find no stack are dropped by the flatten.
    def stackPerRegion(credentialsWithRegion: AwsCredentialsWithRegion) =
      for {
        instances <- awsClient.instancesWithTagOfWorkingEnvironmentId(credentialsWithRegion.credentials, credentialsWithRegion.region)
        stack <- Future.traverse(instances)(instance =>
          awsClient.describeCloudFormationStack(credentialsWithRegion.credentials,
            credentialsWithRegion.region,
            instance.tags.getOrElse("aws:cloudformation:stack-id", ""))).map(_.flatten)
      } yield stack

    // distinct means three environments of which two share credentials and region cause only two
    // region queries.
    val regionAndCredentials = vsaWorkingEnvironments.map(we => AwsCredentialsWithRegion(we.awsCredentials, we.region)).distinct
    Future.traverse(regionAndCredentials)(stackPerRegion).map(_.flatten)
  }

  /**
   * No license, or an empty string, passes without any AWS call; otherwise every stored VSA
   * environment's stack is checked for the same platform-license parameter.
   */
  def verifyPlatformLicenseUnique(licenseOpt: Option[String]): Future[String] = {
    licenseOpt.fold[Future[String]](FSuccess)(platformLicense => {
      if(StringUtils.isEmpty(platformLicense)){
        FSuccess
      } else {
        val vsaWorkingEnvironments = makeVsaWorkingEnvironmentDao.getAll
        val stacksFuture = occmStacks(vsaWorkingEnvironments)
        // The first stack whose platform-license parameter equals the requested value fails the
        // check; stacks without that parameter compare as an empty string and never match a
        // non-empty license.
        stacksFuture.map(_.find(_.parameters.getOrElse(VsaMetadataReader.PLATFORM_LICENSE, "") == platformLicense))
          .map(_.fold[String](Success)(
            existingStack => throw new BadRequestException(s"Platform license is already used by Could Ontap ${existingStack.name}.")))
      }
    })
  }

  /**
   * Describes the stack named after the environment; only a returned stack whose name equals that
   * name exactly fails, and no stack means success.
   */
  def verifyStackDoesNotExist(awsCredentials: AwsCredentials, region: String, weName: String): Future[String] = {
    awsClient.describeCloudFormationStack(awsCredentials, region, weName).map(_.fold(Success)({
      stackFound => {
        if (stackFound.name == weName) {
          throw new BadRequestException(s"Stack $weName already exists.")
        } else {
          Success
        }
      }
    }))
  }

  /**
   * A null response fails with a generic no-license error, a response with no failure info
   * succeeds, and any failure info is carried into the exception.
   */
  def handleAllowedToRunInstanceResponse(response: AllowedToRunInstanceResponse): String = {
    Option(response).map(_.failureInfo) match {
      case Some(None) => Success
      case Some(Some(failureInfo)) => throw NoLicenseForProductException(failureInfo)
      case _ => throw NoLicenseForProductException("No license for product")
    }
  }

  /**
   * The instance type comes from the metadata request; AWS is asked whether that type, AMI and
   * subnet may be launched.
   */
  protected final def verifyAllowedToRunInstance(credentials: AwsCredentials, region: String, subnetId: String, vsaMetadataRequest: VsaMetadataRequest, amiId: String): Future[String] = {
    import vsaMetadataRequest._

    awsClient.allowedToRunInstance(credentials, region,
      AllowedToRunInstanceRequest(instanceType, amiId, subnetId))
      .map(handleAllowedToRunInstanceResponse)
  }

  /**
   * Takes region and subnet id from the create request and delegates to the general form.
   */
  def verifyAllowedToRunInstance(request: CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials, amiId: String): Future[String] = {
    import request._
    verifyAllowedToRunInstance(credentials, region, subnetId, request.vsaMetadata, amiId)
  }

  /**
   * Uses the fixed minimum of eight available IPs for the request's subnet.
   */
  def verifyEnoughAvailableIpsExist(request: CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials): Future[String] = {
    import request._
    verifyEnoughAvailableIpsExist(credentials,region, subnetId, REQUIRED_IPS_FOR_VSA_SUBNET)
  }

  /**
   * A missing subnet fails; otherwise the count must reach the minimum, so seven available IPs
   * against eight fails with "(7 < 8)" while exactly eight passes.
   */
  protected final def verifyEnoughAvailableIpsExist(awsCredentials: AwsCredentials, region: String, subnetId: String, requiredIPs: Int): Future[String] = {
    awsClient.describeSubnet(awsCredentials, region, subnetId)
      .map(_.fold(throw new BadRequestException(s"Subnet ${subnetId} does not exist")){subnet =>
        if (subnet.availableIps < requiredIPs) {
          throw new BadRequestException(s"Subnet ${subnet.subnetId} does not have enough available IPs (${subnet.availableIps} < ${requiredIPs})")
        }
        Success
      })
  }

  def verifyVpcInRegion(request:CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials):Future[String] = {
    import request._
    // The flag is true when no VPC in the region has the requested id; that case fails with a
    // not-acceptable exception instead of a bad-request one.
    awsClient.describeVpcs(credentials, region).map(vpcs => !vpcs.exists(_.vpcId == vpcId)).map(empty => {
      if(empty) throw new NotAcceptableException( s"""Requested VPC with id ${vpcId} does not exist in region ${region}""")
    }).map(_=>Success )
  }

  /**
   * Returns the parsed encryption type; the create flow uses this only as a pass-or-fail step.
   */
  def verifyDataEncryptionType(request:CreateVSAWorkingEnvironmentRequest): Future[DataEncryptionType.Value] = {
    // An unknown type name fails with a message naming the given value rather than the lookup
    // error.
    val dataTypeF = Future.fromTry(Try(DataEncryptionType.withName(request.dataEncryptionType))).recoverWith {
      case e: Throwable => Future.failed(new BadRequestException(s"${request.dataEncryptionType} is not supported"))
    }

    dataTypeF flatMap {
      // ONTAP encryption is refused when no ONTAP encryption parameters are supplied; every other
      // known type passes as is.
      case DataEncryptionType.ONTAP if request.ontapEncryptionParameters.isEmpty => Future.failed(new BadRequestException(s"ontapEncryptionParameters are not provided"))
      case t: DataEncryptionType.Value => Future.successful(t)
    }
  }

  def verifyDifferentFloatingIPs(request:CreateVSAWorkingEnvironmentRequest):Future[String] = {
    FSuccess
  }

  def verifyKeyPairExists(request:CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials, region: String): Future[String] = {
    FSuccess
  }

  def verifyIamRoleExists(request:CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials): Future[String] = {
    FSuccess
  }

}
