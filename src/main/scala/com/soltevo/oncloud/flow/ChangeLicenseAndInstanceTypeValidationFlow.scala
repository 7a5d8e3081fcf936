/*
 * Runs the checks for changing an instance's license and instance type as one chain of futures,
 * with each check done by the executor. Each step starts only after the one before it succeeds,
 * and the first failed future fails the whole result.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.ChangeLicenseAndInstanceTypeValidationFlowExecutor
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult

import scala.concurrent.Future

class ChangeLicenseAndInstanceTypeValidationFlow(executor: ChangeLicenseAndInstanceTypeValidationFlowExecutor,
                                                 statusValidator: Future[ValidationResult])
  extends BaseClient {
  def startFlow(): Future[ValidationResult] = {
    for {
      // The result is this status value, so every later check only decides whether the chain
      // succeeds.
      status <- statusValidator
      instance <- executor.getInstance
      _ <- executor.addActionParametersToAuditGroup(instance)
      currentLicense <- executor.getCurrentLicenseType
      _ <- executor.validateTargetLicenseAndInstanceTypesNotAsCurrent(instance, currentLicense)
      targetLicenseType <- executor.validateTargetLicenseType()
      // This takes the target license from the step above, so these two steps must keep their
      // order.
      targetInstanceType <- executor.validateTargetInstanceType(targetLicenseType)
      _ <- executor.validateCapacityLimit(instance, targetLicenseType)
      _ <- executor.validateEncryption(instance, targetInstanceType)
      _ <- executor.validateTargetInstanceTypeSupportsCurrentLifs(targetInstanceType)
      _ <- executor.validateAllowedToRunInstance(instance)
    } yield status
  }
}
