/*
 * Works out a VSA working environment's status in two stages. The first is a cloud-provider status
 * that the subclass supplies; the second is an ONTAP check over ZAPI that runs only when the cloud
 * stage reports ON or DEGRADED. Both public entry points first look up a status that the task
 * registry holds for the environment's public id. flatFold then either runs the computation or
 * wraps the registry's result in a completed future.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SvmType
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

abstract class VsaWorkingEnvironmentStatusOperations extends ZapiClient with Loggable {

  val taskRegistry = new TaskRegistry()

  protected def calculateOntapStatus(workingEnvironment: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    def invalidOntapCredentialsStatus = {
      WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, "Cloud Manager cannot communicate with ONTAP Cloud because the password defined in Cloud Manager is incorrect",
        FailureCauses.invalidOntapCredentials)
    }

    // Any failure here, including the BadRequestException for a missing data SVM, ends in the
    // recover below, so the returned future always yields a status rather than failing.
    zapiClient.describeSvms(workingEnvironment.zapiCredentials).map {
      svms =>
        svms.find(_.svmType == SvmType.data).getOrElse(throw new BadRequestException("No data svm found"))
    }.map {
      dataSvm =>
        // Finding a data SVM is enough to report ON, so a DEGRADED cloud status becomes ON.
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)
    }.recover {
      case e: SimplicatorAuthenticationException =>
        invalidOntapCredentialsStatus
      // A credentials failure that arrives only as this exact message gets the same result as the
      // authentication exception.
      case e: Throwable if e.getMessage == "Invalid ONTAP credentials" =>
        invalidOntapCredentialsStatus
      // This fallback logs the cause, but its status carries no failure cause.
      case e: Throwable =>
        val errMsg = "Cloud Manager cannot communicate with ONTAP Cloud because there is no connectivity or because the ONTAP Cloud system is not available."
        logger.warn(errMsg, e)
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, errMsg)
    }
  }

  // ONTAP is only queried when the cloud provider reports the system as running
  def ontapStatus(vsaWorkingEnvironment: VsaWorkingEnvironment)(status: WorkingEnvironmentStatusExtended): Future[WorkingEnvironmentStatusExtended] = {
    status.status match {
      // For example, an OFF cloud status is returned unchanged, while a DEGRADED one is replaced
      // by the ONTAP result.
      case WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED =>
        calculateOntapStatus(vsaWorkingEnvironment)
      case _ => Future.successful(status)
    }
  }

  def calculateStatus(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    taskRegistry.workingEnvironmentStatus(requestContext, vsaWorkingEnvironment.publicId).flatFold(
      calculateCloudStatus(vsaWorkingEnvironment).map {
        status =>
          logger.debug(s"${vsaWorkingEnvironment.publicId} calculating cloud provider status: ${status.status.toString}")
          status
      }.flatMap(ontapStatus(vsaWorkingEnvironment)(_)).map {
        status =>
          logger.debug(s"${vsaWorkingEnvironment.publicId} calculating ontap status: ${status.status.toString}")
          status
      })(
      result => Future.successful(result)
    )
  }

  /**
   * This uses the same registry lookup as calculateStatus but skips the ONTAP stage.
   */
  def calculateCloudProviderStatus(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    taskRegistry.workingEnvironmentStatus(requestContext, vsaWorkingEnvironment.publicId).flatFold(
      calculateCloudStatus(vsaWorkingEnvironment))(
      result => Future.successful(result)
    )
  }

  protected def calculateCloudStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended]

}
