/*
 * Finds a working environment's ONTAP serial number and asks IPA for its registration status,
 * which also yields the contract end date used for license-expiry checks. It also validates NSS
 * username and password pairs against the IPA v5 authentication endpoint. Every call starts from
 * IPA or NSS settings read through configDao and goes out through the lazily built ipaClient.
 * Credential, lookup and authentication failures become status or validation values rather than
 * failed futures, except a failure to find the serial number itself or a bad NSS pair.
 */
package com.soltevo.oncloud.ipa

import com.soltevo.oncloud.azure.Tags
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.ExternalProtocols
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.ipa.{IpaProtocol, IpaResponseParser}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.futures.{Success, serializeFutures}
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentialsWithRegion
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{IpaCredentials, NssCredentials, NssCredentialsWithUrl, RegistrationRequest, `not-available`, `not-registered`}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ON, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.concurrent.Future
import scala.util.control.NonFatal

object IpaOperations {
  /**
   * Year, month and day digits with no separators.
   */
  val ipaDateFormat = DateTimeFormat.forPattern("yyyyMMdd")

  /**
   * Outcome of validateNssKeys: a usable pair, no pair at all, rejected credentials, or some other
   * IPA failure.
   */
  sealed trait NssCredentialsValidation

  case object ValidNssCredentials extends NssCredentialsValidation

  case object EmptyNssCredentials extends NssCredentialsValidation

  case class InvalidNssCredentials(exception: Throwable) extends NssCredentialsValidation

  /**
   * Holds the message of a failure that was not an authentication rejection.
   */
  case class IpaError(message: String) extends NssCredentialsValidation
}

/**
  * Main GW to IPA
  */
class IpaOperations extends ExternalProtocols with IpaResponseParser with Persistence.DaoFactory with Loggable {

  import IpaOperations._

  /**
   * Lazy, so the DAO is built on first use from the actorSystem of the mixed-in protocols.
   */
  lazy val configDao = new ConfigDao(actorSystem)

  lazy val ipaClient: IpaProtocol = IpaClient(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, RequestContext.toOccmContext(requestContext))

  /**
   * The three settings are read one after another. All three are fetched in stored form and
   * decrypted here.
   */
  def ipaCredentials: Future[IpaCredentials] = {
    for {
      ipaServicePaswd <- configDao.getString(ConfigPaths.IPA_SERVICE_PASSWORD)
      ipaServiceUrl <- configDao.getString(ConfigPaths.IPA_SERVICE_URL).map(EncryptedStringType.decrypt)
      ipaServiceUser <- configDao.getString(ConfigPaths.IPA_SERVICE_USER).map(EncryptedStringType.decrypt)
    } yield IpaCredentials(ipaServiceUrl, ipaServiceUser, EncryptedStringType.decrypt(ipaServicePaswd))
  }

  def status(vsaWE: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus): Future[IpaStatusResponse] =
    statusAndSerial(vsaWE, weStatus).map(_._1)

  /**
   * With no serial number IPA is never called and the result is not-registered. The recover covers
   * only the credentials read and the registration call, so a failure there gives not-available,
   * but a failure in ontapSerialNumber fails the whole future. A missing serial is returned as an
   * empty string.
   */
  private def statusAndSerial(vsaWE: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus): Future[(IpaStatusResponse, String)] = {
    for {
      serialNumber <- ontapSerialNumber(vsaWE, weStatus)
      ipaStatus <- {
        serialNumber.fold(Future.successful(IpaStatusResponse(`not-registered`)))(sn => ipaCredentials.flatMap(ipaClient.registrationStatus(_, sn))) recover {
          case t: Throwable => IpaStatusResponse(`not-available`)
        }
      }
    } yield (ipaStatus, serialNumber.getOrElse(""))
  }

  /** Check if license for this working environment is expired: a license must exist and the contract end date,
    * plus a 30 days grace period, must have passed.
    */
  def isLicenseExpired(vsaWorkingEnvironment: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus, platformLicenseExists: Boolean): Future[Boolean] = {
    // The end date is taken as epoch milliseconds. Example: a contract that ended 10 days ago is
    // still within the 30-day window, so this gives false. At 31 days it gives true.
    licenseAndContractEndDate(vsaWorkingEnvironment, weStatus, platformLicenseExists) map {
      case (licenseExists, contractEndDate) =>
        // No end date from IPA means not expired, whatever the license flag says.
        licenseExists && contractEndDate.fold(false)(new DateTime(_).plusDays(30).isBeforeNow)
    }
  }

  /** Check if license for this working environment is expired. Same as above without 30 days grace period
    */
  def isLicenseExpiredNoGrace(vsaWorkingEnvironment: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus, platformLicenseExists: Boolean): Future[Boolean] = {
    licenseAndContractEndDate(vsaWorkingEnvironment, weStatus, platformLicenseExists) map {
      case (licenseExists, contractEndDate) =>
        // Example: a contract that ended 10 days ago already counts as expired here.
        licenseExists && contractEndDate.fold(false)(new DateTime(_).isBeforeNow)
    }
  }

  /**
   * The license flag is the caller's value passed straight through. IPA supplies only the contract
   * end date.
   */
  def licenseAndContractEndDate(vsaWorkingEnvironment: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus, platformLicenseExists: Boolean): Future[(Boolean, Option[Long])] = {
    status(vsaWorkingEnvironment, weStatus) map { ipaStatus =>
      (platformLicenseExists, ipaStatus.contractEndDate)
    }
  }

  /**
   * Both fields empty means no credentials were given. Only one field empty fails the future with
   * a BadRequestException instead of yielding a validation value.
   */
  def validateNssKeys(userName: String, password: String): Future[NssCredentialsValidation] = {
    val creds = if (StringUtils.isEmpty(userName) && StringUtils.isEmpty(password)) None else Some {
      NssCredentials(userName, password)
    }
    creds.fold(Future.successful[NssCredentialsValidation](EmptyNssCredentials)) { keys =>
      if (StringUtils.isEmpty(keys.nssUserName) || StringUtils.isEmpty(keys.nssPassword))
        Future.failed(new BadRequestException("Both NSS username and password must be provided"))
      else (for {
        serviceUrl <- configDao.getString(ConfigPaths.IPA_V5_SERVICE_URL)
        _ <- ipaClient.ipaAuthenticateV5(NssCredentialsWithUrl(serviceUrl, keys.nssUserName, keys.nssPassword))
      } yield ValidNssCredentials) recoverWith {
        // An authentication rejection is an expected answer, so it is returned as
        // InvalidNssCredentials. Other non-fatal errors, including the config read, are logged and
        // returned as IpaError. Fatal errors still fail the future.
        case e: SimplicatorAuthenticationException => Future.successful(InvalidNssCredentials(e))
        case NonFatal(e) =>
          logger.error("Bad IPA Error", e)
          Future.successful(IpaError(e.getMessage))
      }
    }
  }

  /**
   * Registers the ONTAP system of an AWS instance with IPA: one registration per system-info entry
   * (serial number), all under the account id of the given AWS credentials, the instance id and the
   * given start date (already in ipaDateFormat). The registrations run one after another and the
   * first failure fails the result.
   */
  def registerIpa(awsCredentials: AwsCredentialsWithRegion,
                  zapiCredentials: ZapiCredentials,
                  instanceId: String,
                  nssUserName: String,
                  startDate: String): Future[String] = {
    for {
      accountId <- awsClient.describeAccountId(awsCredentials.credentials)
      systemInfos <- zapiClient.describeSystemInfo(zapiCredentials)
      credentials <- ipaCredentials
      _ <- serializeFutures(systemInfos) { systemInfo =>
        logger.info(s"Registering ONTAP system ${systemInfo.serialNumber} of instance $instanceId with IPA")
        ipaClient.register(credentials, RegistrationRequest(nssUserName, accountId, instanceId, systemInfo.serialNumber, startDate))
      }
    } yield Success()
  }

  /**
   * A running system is asked directly through ZAPI, wrapping the serial in Option so that null
   * becomes None. Otherwise the serial comes from a tag: on the first instance of the AWS stack,
   * or else on the Azure VM. A missing Azure VM fails the future with ResourceNotFoundException.
   */
  private def ontapSerialNumber(vsaWE: VsaWorkingEnvironment, weStatus: WorkingEnvironmentStatus) = {
    import AwsExtensions._
    if (weStatus == ON)
      zapiClient.describeSystemInfo(vsaWE.zapiCredentials) map { sysInfo =>
        Option(sysInfo.head.serialNumber)
      }
    else if (vsaWE.isAws)
      awsClient.instancesByStackId(vsaWE.awsCredentials, vsaWE.region, vsaWE.stackId) map {
        instances => instances.head.tags.get(AwsExtensions.CLOUD_ONTAP_SERIAL_NUMBER_TAG)
      }
    else (virtualMachineOption(vsaWE.creatorUser.azureCredentials,
      AzureHelperMethods.toResourceGroupName(vsaWE.name),
      vsaWE.name)) map {
      vm => vm.getOrElse(throw new ResourceNotFoundException("Failed to find Azure virtual machine")).tags.get(Tags.PLATFORM_SERIAL_NUMBER.name)
    }
  }

}
