/*
 * Validates a request to change a working environment's license and instance type. Each check
 * returns a Future that fails when the request is invalid. Subclasses fix the VsaInstance type,
 * fetch it with getInstance and then pass it to the instance-based checks.
 * validateTargetLicenseType resolves the requested license from configuration, and its result must
 * feed validateTargetInstanceType. Checks that return FSuccess() keep that result unless a
 * subclass overrides them.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.{InstanceTypeInfo, LicenseAndInstanceType}
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

abstract class ChangeLicenseAndInstanceTypeValidationFlowExecutor(
  we                        : VsaWorkingEnvironment,
  request                   : LicenseAndInstanceTypeModificationRequest
) extends BaseClient with DaoFactory with ZapiClient {
  /**
   * Abstract type chosen by each subclass; every instance-based check takes the value that
   * getInstance produces.
   */
  type VsaInstance
  /**
   * Lazy, so the ConfigService is built for this working environment on first use and then shared
   * by the license lookups.
   */
  lazy val configService = ConfigService(we)

  def getInstance: Future[VsaInstance]

  def addActionParametersToAuditGroup(instance: VsaInstance): Future[String]

  def validateTargetLicenseAndInstanceTypesNotAsCurrent(instance: VsaInstance, currentLicense: OntapLicenseType): Future[String]

  def validateEncryption(instance: VsaInstance, targetInstanceType: InstanceTypeInfo): Future[String] = FSuccess()

  def validateCapacityLimit(instance: VsaInstance, targetLicenseType: LicenseAndInstanceType): Future[String]

  def validateAllowedToRunInstance(instance: VsaInstance): Future[String] = FSuccess()

  /**
   * The throw inside yield turns into a failed Future carrying BadRequestException. If several
   * entries share the license type, the first one wins.
   */
  def validateTargetLicenseType(): Future[LicenseAndInstanceType] = for {
    licenseAndInstances <- configService.licenseAndInstanceTypesForVsa()
  } yield licenseAndInstances find {
      _.licenseType == request.licenseType
    } getOrElse (
      throw new BadRequestException(s"${request.licenseType} is not a valid license for this ONTAP Cloud instance")
      )

  def getCurrentLicenseType: Future[OntapLicenseType] = configService.licenseByVsa()

  /**
   * Wrapping the lookup in Future makes a missing instance type a failed Future, not a thrown
   * call. For example, a license listing types A and B with a request for C fails with
   * BadRequestException.
   */
  def validateTargetInstanceType(targetLicense: LicenseAndInstanceType): Future[InstanceTypeInfo] = Future {
    targetLicense.instanceTypes.find {
      _.instanceType == request.instanceType
    }.getOrElse(throw new BadRequestException(
      s"Instance type ${request.instanceType} is not supported with the requested license."
    ))
  }

  def validateTargetInstanceTypeSupportsCurrentLifs(targetInstanceType: InstanceTypeInfo): Future[String] = FSuccess()

}
