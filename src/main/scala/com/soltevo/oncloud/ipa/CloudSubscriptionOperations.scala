/*
 * Manages cloud subscription licenses for VSA working environments by pushing IPA subscription
 * status into ONTAP through ZAPI, installing licenses supplied by hand, and reading and parsing
 * uploaded license files. The automatic path checks the tenant's NSS keys, reads the IPA v5
 * service URL from configuration, asks IPA for a status per serial number and adds that status to
 * ONTAP as a subscription. The upload path checks the ONTAP version before it reads the file.
 * Parsing turns every failure into a BadRequestException. The IPA client, IPA operations and
 * config DAO are lazy, so each is built on first use from the ZapiClient context.
 */
package com.soltevo.oncloud.ipa

import java.io.File

import scala.concurrent.Future
import scala.io.Source
import scala.util.Try
import scala.util.control.NonFatal

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths.IPA_V5_SERVICE_URL
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.IpaClient.IPAnotAvailableInIcCloudException
import com.soltevo.oncloud.ipa.IpaOperations.{ EmptyNssCredentials, _ }
import com.soltevo.oncloud.rest.validation.PatternValidators.{ AzureVsaPlatformSerialNumber, HaVsaPlatformSerialNumber, VsaPlatformSerialNumber }
import com.soltevo.oncloud.rest.validation.{ ValidatesWith, Violation, ViolationException }
import com.soltevo.oncloud.rest.vsa.ProvidedLicenseResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.Messages.NssCredentialsWithUrl
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ AddSubscriptionRequest, OntapVersion }
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironmentType.{ VsaWorkingEnvironmentType, _ }
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

class CloudSubscriptionOperations extends ZapiClient {

  lazy val ipaClient: IpaProtocol =
    IpaClient(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, RequestContext.toOccmContext(requestContext))
  lazy val ipaOperation = new IpaOperations()

  lazy val configDao = new ConfigDao(actorSystem)

  /**
   * Each serial number runs through serializeFutures, and each serial's chain always ends in
   * success. The IPA-unavailable case and any other non-fatal error are logged and recovered with
   * FSuccess, so one failing serial never fails the whole call.
   */
  def updateCloudSubscription(workingEnvironment: VsaWorkingEnvironment,
    platformSerialNumbers: Seq[String]
  ): Future[Seq[String]] = serializeFutures(platformSerialNumbers) { serialNumber =>
    (for {
      // The NSS check comes first, so bad keys skip the config read and the IPA and ZAPI calls.
      // Its BadRequestException is then swallowed by the NonFatal case below.
      _ <- validateNss(workingEnvironment.tenant.nssUsername, workingEnvironment.tenant.nssPassword)
      serviceUrl <- configDao.getString(IPA_V5_SERVICE_URL)
      statusResponse <- ipaClient.ipaStatusV5(
        NssCredentialsWithUrl(serviceUrl, workingEnvironment.tenant.nssUsername, workingEnvironment.tenant.nssPassword),
        serialNumber
      )
      // The full IPA status response, not the serial number, is what ONTAP receives as the
      // subscription body.
      _ <- zapiClient.addSubscription(workingEnvironment.zapiCredentials,
        AddSubscriptionRequest(statusResponse.fullStatusResponse))
    } yield Success).recoverWith {
      case e: IPAnotAvailableInIcCloudException =>
        logger.error(e.message, e)
        // do not fail the call if ipa is not available in this cloud
        FSuccess
      case NonFatal(e) =>
        logger.error(s"Failed updating subscription for $workingEnvironment", e)
        // do not fail the call if ipa went wrong
        FSuccess
    }
  }

  /**
   * A non-valid result throws inside map, so the returned Future fails rather than this method
   * throwing. The last case covers any other result kind with a generic message.
   */
  def validateNss(userName: String, password: String): Future[String] = {
    def throwBadRequest(message: String) = {
      throw new BadRequestException(message)
    }

    ipaOperation.validateNssKeys(userName, password).map {
      case ValidNssCredentials => Success
      case EmptyNssCredentials => throwBadRequest("Nss keys are empty")
      case e: IpaError => throwBadRequest(e.message)
      case e: InvalidNssCredentials => throwBadRequest(e.exception.getMessage)
      case other => throwBadRequest("Could not authenticate Nss keys")
    }
  }

  /**
   * There is no NSS or IPA step here: the given license string goes straight to ONTAP unchanged.
   */
  def updateCloudSubscriptionManually(workingEnvironment: VsaWorkingEnvironment, license: String): Future[String] = {
    zapiClient.addSubscription(workingEnvironment.zapiCredentials, AddSubscriptionRequest(license))
  }

  def validateCloudSubscriptionUpload(file: File, workingEnvironment: VsaWorkingEnvironment): Future[String] = {
    for {
      ontapVersion <- zapiClient.describeOntapVersion(workingEnvironment.zapiCredentials)
      // The version is read before the file, so on a version below 8.4.0 the file is never opened.
      _ = if (ontapVersion < OntapVersion(8, 4, 0))
        throw new BadRequestException("Upload ONTAP cloud license is available only in ONTAP version 8.4 and up")
      // The file is read asynchronously and is not parsed here. Any non-fatal read error becomes a
      // BadRequestException.
      data <- Future(using(Source.fromFile(file.getPath))(_.mkString)) recover {
        case NonFatal(e) =>
          throw new BadRequestException("Failed to upload license file. Please provide a valid license Json file", e)
      }
    } yield data
  }

  /**
   * The source is wrapped in using, and the exception is thrown inside recover, so the Try ends as
   * a Failure holding a BadRequestException.
   */
  protected def readFileContents(file: File): Try[String] = {
    Try {
      using(Source.fromFile(file.getPath)) {
        br => br.mkString
      }
    }.recover {
      case NonFatal(e) =>
        throw new BadRequestException("Failed reading license file. Please provide a valid file", e)
    }
  }

  protected def validateSerialNumber(serial: String, weType: VsaWorkingEnvironmentType): String = {
    // A type other than AWS, AWSHA or AZURE raises a MatchError, which parseLicense reports as a
    // generic parsing failure.
    val patternValidator: ValidatesWith = weType match {
      case AWS => VsaPlatformSerialNumber(serial)
      case AWSHA => HaVsaPlatformSerialNumber(serial)
      case AZURE => AzureVsaPlatformSerialNumber(serial)
    }

    // Returns the first regex match found in the serial. If nothing matches, a ViolationException
    // with an empty field name is thrown.
    patternValidator.validatesWith.regex.findFirstIn(serial).getOrElse(
      throw new ViolationException(Seq(Violation("", s"Serial number is invalid for cloud provider type $weType")))
    )
  }

  /**
   * The serial and contract end date are parsed before the serial is validated. A violation
   * becomes a BadRequestException with the first violation's message, and any other failure gets a
   * generic one.
   */
  def parseLicense(license: String, weType: VsaWorkingEnvironmentType): Try[ProvidedLicenseResponse] = {
    Try {
      val serialNumber = ipaOperation.parseSerialNumber(license)
      val contractEndDate = ipaOperation.parseContractEndDate(license)

      validateSerialNumber(serialNumber, weType)

      new ProvidedLicenseResponse(license, serialNumber, contractEndDate)
    }.recover {
      case e: ViolationException =>
        throw new BadRequestException(s"Invalid license file. ${e.violations.head.message}")
      case NonFatal(e) =>
        throw new BadRequestException("Failed parsing license. Please provide a valid license", e)
    }
  }

  def parseLicenseFile(licenseFile: File, weType: VsaWorkingEnvironmentType): Try[ProvidedLicenseResponse] = {
    // A read failure short-circuits flatMap, so parseLicense only runs on content that was read
    // successfully.
    readFileContents(licenseFile).flatMap(parseLicense(_, weType))
  }
}
