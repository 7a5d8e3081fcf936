/*
 * Holds one shared, already-completed validation result that reports the working environment as
 * ON, for callers that expect a Future.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus

import scala.concurrent.Future

object GeneralVolumeOperations {
  val weStatusOnFuture = Future.successful(new ValidationResult(WorkingEnvironmentStatus.ON, None))
}
