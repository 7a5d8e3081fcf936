/*
 * Checks whether a managed working environment can switch to a requested instance type. It waits
 * for a status check, finds the license that offers the target type, builds a modification request
 * from it, and then runs a validation flow. It returns the request together with the status
 * result. The flow comes from an overridable method.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.ChangeLicenseAndInstanceTypeValidationFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future

class ManagedChangeInstanceTypeValidation extends BaseClient {

  /**
   * Created on first use, and shared by every call on this instance.
   */
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations

  protected def changeLicenseInstanceTypeValidationFlow(vsa: VsaWorkingEnvironment,
                                                        request: LicenseAndInstanceTypeModificationRequest,
                                                        statusValidator: Future[ValidationResult]): ChangeLicenseAndInstanceTypeValidationFlow = {
    VsaFlowFactory.vsaChangeInstanceTypeValidationFlow(vsa, request, statusValidator)
  }

  /**
   * By default the status check is an already completed ON result, so callers that skip it still
   * pass.
   */
  def validateChangeInstanceType(we: VsaWorkingEnvironment, instanceType: String, statusValidator: Future[ValidationResult] = Future.successful(ValidationResult(WorkingEnvironmentStatus.ON)))
  : Future[(LicenseAndInstanceTypeModificationRequest, ValidationResult)] = {

    // License lookup starts only after the status future succeeds; if that future fails, the whole
    // result fails.
    statusValidator.flatMap { validationResult =>
      for {
      // get valid instance types and licence types for this VSA
        licAndInstTypes <- vsaWorkingEnvironmentOperations.licenseAndInstanceTypes(we)

        // find the requested instance type in valid types
        license = licAndInstTypes.find(_.instanceTypes.exists(_.instanceType == instanceType)).getOrElse(throw new BadRequestException(s"Invalid target instance type: $instanceType"))

        // Built from the first license listing the type; when none does, the throw above fails the
        // returned future.
        request = LicenseAndInstanceTypeModificationRequest(instanceType, license.licenseType)

        // The flow's value is discarded; only its failure matters, and it fails the result.
        _ <- changeLicenseInstanceTypeValidationFlow(we, request, statusValidator).startFlow()
      } yield (request, validationResult)
    }
  }

}
