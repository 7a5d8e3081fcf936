/*
 * Runs the AWS-specific checks made before an ONTAP Cloud system's license and instance type are
 * changed. getInstance looks up the system's instance by its stack id. Each validate method takes
 * that instance and either throws BadRequestException or returns a successful future. The checks
 * cover the current and requested types, encryption support, attached data capacity against the
 * license limit, and whether the requested instance type may run. The HA subclass drops the
 * same-as-current check and keeps the others.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.metadata.{InstanceTypeInfo, LicenseAndInstanceType}
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.workingenvironments.metadata.VsaWorkingEnvironmentMetadataOperations
import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2SimplicatorCapacity
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import scala.concurrent.Future

class AwsVsaChangeLicenseAndInstanceTypeValidationFlowExecutor(we: VsaWorkingEnvironment,
                                                               request: LicenseAndInstanceTypeModificationRequest)
  extends ChangeLicenseAndInstanceTypeValidationFlowExecutor(we, request) with AwsClient {

  override type VsaInstance = Instance

  /**
   * Implicit, so it is also in scope for any called method that takes an implicit
   * AuditGroupFacade.
   */
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val encryptionModule = EncryptionModule()

  lazy val vsaWorkingEnvironmentMetadataOperations = new VsaWorkingEnvironmentMetadataOperations

  /**
   * Only the first instance of the stack is used. If the stack has none, head throws inside map
   * and the returned future fails with NoSuchElementException.
   */
  override def getInstance: Future[Instance] =
    awsClient
      .instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId)
      .map(_.head)

  // Audit parameters

  override def addActionParametersToAuditGroup(instance: Instance): Future[String] = {
    // Records only the instance type in effect before the change.
    auditGroupFacade.addActionParametersToAuditGroup(

      Map("oldInstanceType" -> instance.instanceType)

    )
  }

  override def validateTargetLicenseAndInstanceTypesNotAsCurrent(instance: Instance,
                                                                 currentLicense: OntapLicenseType): Future[String] = {
    // Rejects only when both values match the request. For example, going from m5.xlarge to
    // m5.xlarge with a new license type passes.
    if (instance.instanceType == request.instanceType && currentLicense.`type` == request.licenseType)
      throw new BadRequestException("Requested instance and license types are the same as the current ones")
    futures.FSuccess()
  }

  override def validateEncryption(instance: Instance,
                                  targetInstanceType: InstanceTypeInfo): Future[String] = {
    // Fails only when the current instance is encrypted and the target type lacks encryption
    // support. Unencrypted systems may move to any type.
    if (encryptionModule.ontapEncryptedByInstance(instance) && !targetInstanceType.supportsEncryption)
      throw new BadRequestException(s"Cannot change the ONTAP Cloud instance type to ${request.instanceType} because ONTAP Cloud encryption is enabled on this system and encryption is not supported with the specified instance type.")

    futures.FSuccess()
  }

  override def validateCapacityLimit(instance: Instance,
                                     targetLicenseType: LicenseAndInstanceType): Future[String] = {
    for {
      // Adds up the sizes of volumes tagged "data::<name>". For example, volumes of 100, 200 and
      // 300 give 600.
      currentCapacity <- awsClient
                          .volumesByInstanceIdAndTag(we.awsCredentials, we.region, instance.instanceId, "Name" -> s"data::${we.name}")
                          .map(_.map(_.size).sum)
      // The throw runs inside the future's map, so it fails the future instead of escaping. A
      // total equal to the limit passes.
      _ = if (currentCapacity > targetLicenseType.capacityLimit)
            throw new BadRequestException("The current AWS capacity attached to this ONTAP Cloud system is higher than the maximum AWS storage allowed under the requested license.")

    } yield futures.Success
  }

  override def validateAllowedToRunInstance(instance: Instance): Future[String] =
    vsaWorkingEnvironmentMetadataOperations.allowedToRunInstance(
      we.awsCredentials,
      we.region,
      request.instanceType,
      instance.imageId,
      instance.subnetId
    )
}

class AwsHaChangeLicenseAndInstanceTypeValidationFlowExecutor(we: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest) extends AwsVsaChangeLicenseAndInstanceTypeValidationFlowExecutor(we, request) {
  /**
   * For HA pairs, asking for the current types is not rejected. All other checks are inherited.
   */
  override def validateTargetLicenseAndInstanceTypesNotAsCurrent(instance: Instance, currentLicense: OntapLicenseType): Future[String] = futures.FSuccess()
}
