/*
 * Handles IPA support registration for a working environment: it reads the registration status,
 * checks whether registration may go ahead, and registers either from a stored working environment
 * or from raw credentials. validateRegistration is a precondition check that callers can run
 * before register. register looks up the CloudFormation stack through AWS to get the instance id
 * and stack creation time, then hands them to IPA. registerIfNeeded is the lenient path: it skips
 * BYOL or user-less cases and turns any registration failure into a successful future.
 */
package com.soltevo.oncloud.facade

import javax.ws.rs.BadRequestException

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentialsWithRegion
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime

import scala.concurrent.Future
import scala.util.{Failure, Success}

class SupportRegistrationFacade extends ZapiClient with AwsClient with Persistence.DaoFactory{
  lazy val ipaOperations = new IpaOperations

  /**
   * WorkingEnvironmentStatus.ON is passed to the status call as given, and only the status string
   * of its result is kept.
   */
  def supportRegistrationStatus(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = {
    ipaOperations.status(vsaWorkingEnvironment, WorkingEnvironmentStatus.ON).map(_.status)
  }

  /**
   * The result fails with BadRequestException unless the tenant has a non-empty NSS username and
   * the status is exactly "not-registered". For example, a status of "registered" fails it; on
   * success the value is Unit.
   */
  def validateRegistration(vsaWorkingEnvironment: VsaWorkingEnvironment) = {
    if (StringUtils.isNotEmpty(vsaWorkingEnvironment.tenant.getNssUsername)) {
      supportRegistrationStatus(vsaWorkingEnvironment).map { status  =>
        if (status != "not-registered") {
          val errorMsg = s"Unable to perform support registration on working environment whose registration status is $status"
          logger.error(errorMsg)
          throw new BadRequestException(errorMsg)
        }
      }
    } else {
      val errorMsg = s"Unable to perform support registration with no NSS user associated with the tenant: ${vsaWorkingEnvironment.tenant.getName}"
      logger.error(errorMsg)
      // A failed future is returned rather than thrown, so callers see every rejection through the
      // same channel.
      Future.failed(new BadRequestException(errorMsg))
    }
  }

  def register(vsaWorkingEnvironment: VsaWorkingEnvironment) = {
    val region = vsaWorkingEnvironment.region
    val registerF = for {
      stack <- awsClient.describeCloudFormationStack(vsaWorkingEnvironment.awsCredentials, region, vsaWorkingEnvironment.stackId)
        .map(_.getOrElse{
          throw new ResourceNotFoundException(s"Unable to retrieve Stack for ${vsaWorkingEnvironment.publicId}, please check that your AWS Credentials match the Cloud Ontap credentials")
        })
      instanceId = stack.instanceId.getOrElse {
        throw new ResourceNotFoundException(s"Unable to retrieve instanceId for ${vsaWorkingEnvironment.publicId}")
      }
      // The timestamp sent is the stack's creation time formatted with ipaDateFormat, not the
      // current time.
      status <- ipaOperations.registerIpa(
        AwsCredentialsWithRegion(vsaWorkingEnvironment.awsCredentials, region),
        vsaWorkingEnvironment.zapiCredentials,
        instanceId,
        vsaWorkingEnvironment.tenant.nssUsername,
        new DateTime(stack.creationTime) toString IpaOperations.ipaDateFormat
      )
    } yield status
    // andThen only logs, and its returned future is dropped. The caller gets registerF unchanged.
    registerF.andThen {
      case Success(code) => logger.info("Support registration completed successfully")
      case Failure (t) => logger.error("Support registration failed", t)
    }
    registerF
  }

  def registerIfNeeded(awsCredentials: AwsCredentialsWithRegion,
                       zapiCredentials: ZapiCredentials,
                       instanceId: String,
                       nssUserName: Option[String],
                       byol: Boolean): Future[String] = {
    if (byol) {
      logger.info("Working Environment has a BYOL license. Skipping support registration")
      // Returns an already-completed FSuccess() future without contacting IPA.
      FSuccess()
    } else {
      nssUserName.fold[Future[String]]{
        logger.info("No NSS credentials. Skipping support registration for Working Environment")
        FSuccess()
      } { userName =>
        // Unlike register, the timestamp here is the current time.
        ipaOperations.registerIpa(awsCredentials, zapiCredentials, instanceId, userName, new DateTime toString IpaOperations.ipaDateFormat)
          .recoverWith {
            // Every failure is logged and swallowed, so this path never hands a failed future to
            // the caller.
            case e: Throwable =>
              logger.error("Failed registering the Cloud Ontap", e)
              FSuccess()
          }
      }
    }
  }
}
