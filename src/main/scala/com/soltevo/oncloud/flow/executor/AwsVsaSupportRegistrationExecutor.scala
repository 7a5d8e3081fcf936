/*
 * Builds support registration data and registration status for an ONTAP Cloud system on AWS. A
 * registration request combines the CloudFormation stack's instance id and creation date, the AWS
 * account id and the ONTAP serial number read over ZAPI. A status lookup finds the stack's
 * instance, gets its serial number and asks IPA about it. Each remote call in a chain starts only
 * after the previous Future succeeds.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.ipa.IpaOperations.ipaDateFormat
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.CLOUD_ONTAP_SERIAL_NUMBER_TAG
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.simplicator.client.ipa.Messages.`not-available`
import com.soltevo.oncloud.simplicator.client.ipa.Messages.`not-registered`
import com.soltevo.oncloud.simplicator.client.ipa.Messages.RegistrationRequest
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.ON
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.zapi.ZapiClient
import org.joda.time.DateTime

import scala.concurrent.Future

class AwsVsaSupportRegistrationExecutor(vsaWorkingEnvironment: VsaWorkingEnvironment) extends
    SupportRegistrationExecutor with AwsClient with ZapiClient with DaoFactory {
  /**
   * A missing stack or instance id is thrown inside map, so the caller gets a failed Future
   * carrying ResourceNotFoundException rather than an immediate exception.
   */
  override def registrationInformation(): Future[Seq[RegistrationRequest]] = {
    val region = vsaWorkingEnvironment.region
    awsClient.describeCloudFormationStack(vsaWorkingEnvironment.awsCredentials, region, vsaWorkingEnvironment.stackId)
      .map(_.getOrElse(throw new ResourceNotFoundException(s"Unable to retrieve Stack for ${vsaWorkingEnvironment.publicId}, please check that your AWS credentials match the ONTAP Cloud credentials")))
      .map(stack => (stack, stack.instanceId.getOrElse(throw new ResourceNotFoundException(s"Unable to retrieve instanceId for ${vsaWorkingEnvironment.publicId}"))))
      .flatMap {
        // The account id uses the creator user's credentials, not the working environment's. One
        // request is built per system info entry, with the stack creation time formatted in the
        // IPA date format.
        case (stack, instanceId) => awsClient.describeAccountId(vsaWorkingEnvironment.creatorUser.awsCredentials)
          .flatMap(accountId => zapiClient.describeSystemInfo(vsaWorkingEnvironment.zapiCredentials)
            .map(_.map(systemInfo => RegistrationRequest(
            nssUserID = vsaWorkingEnvironment.tenant.nssUsername,
            awsAccountID = accountId,
            awsVSAEC2InstanceID = instanceId,
            vsaSerialNumber = systemInfo.serialNumber,
            vsaStartDate = new DateTime(stack.creationTime).toString(ipaDateFormat)))))
      }
  }

  override def statusesAndSerials(weStatus: WorkingEnvironmentStatus): Future[Seq[(IpaStatusResponse, String)]] = {
    // A running system is asked over ZAPI; otherwise the serial number comes from the instance tag
    def ontapSerialNumber(instance: Instance): Future[Option[String]] =
      if (ON == weStatus) {
        // Only the first system info entry is read, so an empty result fails the Future. Option
        // turns a null serial number into None.
        zapiClient.describeSystemInfo(vsaWorkingEnvironment.zapiCredentials).map(sysInfo => Option(sysInfo.head.serialNumber))
      } else {
        Future.successful(instance.tags.get(CLOUD_ONTAP_SERIAL_NUMBER_TAG))
      }

    // Only the first instance of the stack is used, so a stack with no instances fails the Future.
    // AWS and ZAPI errors are not recovered here.
    awsClient.instancesByStackId(vsaWorkingEnvironment.awsCredentials, vsaWorkingEnvironment.region, vsaWorkingEnvironment.stackId).map(_.head)
      .flatMap { instance =>
        ontapSerialNumber(instance) flatMap { serialNumber =>
          // With no serial number the status is not-registered and IPA is not called. Any failure
          // while fetching IPA credentials or status becomes not-available. The result always
          // holds exactly one pair.
          serialNumber.fold(Future.successful(IpaStatusResponse(`not-registered`): IpaStatusResponse))(
            sn => ipaCredentials flatMap (creds => ipaClient.registrationStatus(creds, sn)))
            .recover { case _ => IpaStatusResponse(`not-available`) }
            .map(status => Seq((status, serialNumber.getOrElse(""))))
        }
      }
  }
}
