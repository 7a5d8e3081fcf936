/*
 * Decides, for BYOL working environments, whether a contract-expiry ActionRequired should be
 * raised, and stops the VSA once the contract has been expired for more than 31 days.
 * licenseExpiryAction reads the contract end date and serial from the support-registration status
 * and compares that date with currentDate. licenseExpiryAction84 reads ZAPI subscriptions instead
 * and maps each subscription's state string to the same three action types. Both paths return an
 * empty Seq for non-BYOL environments. currentDate is computed once per instance and shared by
 * every check and log line.
 */
package com.soltevo.oncloud.license

import akka.actor.Scheduler
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.license.LicenseExpiry._
import com.soltevo.oncloud.modules.operations.aws.AwsInstanceOperations
import com.soltevo.oncloud.modules.schedule.StartStopVsaActor
import com.soltevo.oncloud.modules.schedule.StartStopVsaActor.SuspendVSAStopExecute
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType.{licenseExpirationWarning, licenseGracePeriod, licenseWasSuspended}
import com.soltevo.oncloud.simplicator.client.ipa.Messages.`ipa-not-available-ic-cloud`
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Subscription
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ON, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import org.joda.time.{DateTime, Days}

import scala.concurrent.Future

trait LicenseExpiry extends ZapiClient {

  implicit val auditGroupFacade: AuditGroupFacade

  lazy val instanceUtils = new AwsInstanceOperations
  /**
   * The actor is created on first use, so instances that never need to suspend a VSA never start
   * one; the millisecond suffix gives each instance its own actor name.
   */
  lazy val startStopVsaActor = actorSystem.actorOf(
    StartStopVsaActor.props(),
    name = s"StartStopVsaActor-${new DateTime().getMillis}")

  /**
   * Midnight of the day this value is first read, in the default time zone. Because it is lazy, a
   * long-lived instance keeps using that same day for all later checks.
   */
  lazy val currentDate = new DateTime().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)

  /**
    * Validate contract license, stop VSA if suspended or build appropriate warning message
    * @param isByol - is BYOL
    * @param weStatus - WE status
    * @return Seq with an ActionRequired message if contract expired or going to expire within 31 days, empty otherwise
    */
  def licenseExpiryAction(isByol: Boolean,
                          vsaWorkingEnvironment: VsaWorkingEnvironment,
                          weStatus: WorkingEnvironmentStatus,
                          userName: String): Future[Seq[ActionRequired]] = {
    if (isByol) { //check for license contract expiry
      // Only the first (status, serial) pair is used; if the sequence is empty, head throws and
      // the returned Future fails.
      vsaSupportRegistration(vsaWorkingEnvironment).statusAndSerial(weStatus).map {
        _.head
      }.map { case (ipaStatusResponse, serialNumber) =>
        // With no contract end date, the check yields an empty Seq. The log level shows whether
        // the IC-cloud status explains the missing date (info) or not (error).
        ipaStatusResponse.contractEndDate.fold({
          if (ipaStatusResponse.status == `ipa-not-available-ic-cloud`)
            logger.info("IPA service is not available in AWS IC cloud. Skipping license expiry check")
          else logger.error(s"No Contract End date defined for VsaWorkingEnvironment ${vsaWorkingEnvironment.publicId}")
          Seq.empty[ActionRequired]
        })(contractExpiration => {
          licenseExpirationMessage(contractExpiration, vsaWorkingEnvironment, weStatus, userName, serialNumber)
            .fold(Seq.empty[ActionRequired])(actionReqd => Seq(actionReqd))
        })
      }
    } else {
      Future(Seq.empty[ActionRequired])
    }
  }

  /**
    * Build appropriate contract expiry warning message if close to expiry date. Suspends VSA if contract
    * has expired and grace period(31 days) is over
    *
    * @return Some(ActionRequired) if the contract has expired or expires within 31 days, None otherwise
    */
  def licenseExpirationMessage(contractExpiration: Long,
                               vsaWorkingEnvironment: VsaWorkingEnvironment,
                               weStatus: WorkingEnvironmentStatus,
                               userName: String,
                               serialNumber: String): Option[ActionRequired] = {

    val currentDateMillis = currentDate.getMillis
    //check for contract expiry
    val contractExpirationDate = new DateTime(contractExpiration)
    logger.info(s"Computing WE contact expiration message for ${vsaWorkingEnvironment.name}, user = $userName " +
      s",Current Date = ${currentDate.toString(prettyDateFormat)} , Contract expiration Date  = ${
        contractExpirationDate.toString(prettyDateFormat)
      }, " +
      s"Number of days till contract expiry = ${Days.daysBetween(currentDate.toLocalDate, contractExpirationDate.toLocalDate).getDays}")

    // Branches are tried in order against today's midnight. If expiry was 40 days ago, expiry+31
    // is 9 days ago, so the VSA is suspended. If it was 10 days ago, the grace-period error is
    // raised. If it is 20 days ahead, a warning is raised. If it is exactly 31 days ahead, or
    // further, nothing is raised. An expiry exactly at today's midnight is not before currentDate,
    // so it counts as a warning.
    if (contractExpirationDate.plusDays(31).isBefore(currentDateMillis)) { // suspend WE
      stopVsa(vsaWorkingEnvironment, contractExpirationDate, weStatus)
      Some(ActionRequired(licenseWasSuspended.toString,
        "error", contractExpiration, serialNumber))
    }
    else if (contractExpirationDate.isBefore(currentDate)) { // 0-31 days after expiry
      // send grace period over warning
      Some(ActionRequired(licenseGracePeriod.toString,
        "error", contractExpiration, serialNumber))
    }
    else if (contractExpirationDate.isBefore(currentDate.plusDays(31))) {
      Some(ActionRequired(licenseExpirationWarning.toString, "warning", contractExpiration, serialNumber))
    } else {
      None
    }
  }

  /**
   * A stop is requested only when the environment is ON; otherwise a completed success is returned
   * and nothing is sent.
   */
  def stopVsa(vsaWorkingEnvironment: VsaWorkingEnvironment, contractExpirationDate: DateTime, weStatus: WorkingEnvironmentStatus) = {
    if (ON == weStatus) {
      logger.warn(s"Stopping ONTAP Cloud ${vsaWorkingEnvironment.name} due to contract has expired on " +
        s"${contractExpirationDate.toString(prettyDateFormat)}")
      stopVsaViaActor(vsaWorkingEnvironment)
    } else {
      com.soltevo.oncloud.futures.FSuccess()
    }
  }

  /**
   * Fire-and-forget tell: the caller does not wait for the stop or learn whether it worked.
   */
  protected def stopVsaViaActor(vsaWorkingEnvironment: VsaWorkingEnvironment): Unit = {
    startStopVsaActor ! SuspendVSAStopExecute(requestContext, vsaWorkingEnvironment)
  }

  /**
    * For ONTAP 8.4
    */
  def licenseExpiryAction84(isByol: Boolean,
                            vsaWorkingEnvironment: VsaWorkingEnvironment,
                            weStatus: WorkingEnvironmentStatus,
                            userName: String): Future[Seq[ActionRequired]] = {

    if (isByol) {
      // Each subscription yields at most one action; flatMap over the Option drops subscriptions
      // whose state needs none.
      val licensesF = zapiClient.describeSubscription(vsaWorkingEnvironment.zapiCredentials)
      licensesF.map { licenses =>
        licenses.flatMap { license =>
          licenseExpirationMessage84(license, vsaWorkingEnvironment.name, userName)
        }
      }
    } else {
      Future(Seq.empty[ActionRequired])
    }
  }

  /**
   * Unlike licenseExpirationMessage, dates here are only logged: the action depends solely on the
   * subscription state, and no VSA is stopped on enforcement.
   */
  def licenseExpirationMessage84(subscription: Subscription, weName: String, userName: String): Option[ActionRequired] = {
    val contractExpirationDate = new DateTime(subscription.expirationTime)
    logger.info(s"Computing WE contact expiration message for ${weName}, user = $userName " +
      s",Current Date = ${currentDate.toString(prettyDateFormat)} , Contract expiration Date  = ${
        contractExpirationDate.toString(prettyDateFormat)
      }, " +
      s"Number of days till contract expiry = ${Days.daysBetween(currentDate.toLocalDate, contractExpirationDate.toLocalDate).getDays}")

    subscription.state match {
      case "reminder" =>
        Some(ActionRequired(licenseExpirationWarning.toString, "warning", subscription.expirationTime, parseSerialNumber(subscription.serialNumber)))
      case "warning" =>
        Some(ActionRequired(licenseGracePeriod.toString, "error", subscription.expirationTime, parseSerialNumber(subscription.serialNumber)))
      case "enforcement" =>
        Some(ActionRequired(licenseWasSuspended.toString, "error", subscription.expirationTime, parseSerialNumber(subscription.serialNumber)))
      case _ =>
        None
    }
  }

  /**
   * Keeps the last dash-separated segment without its leading zeros, e.g. "1-80-000123" becomes
   * "123"; a serial with no dash is returned as is.
   */
  def parseSerialNumber(serialNumber: String): String = {
    if (serialNumber.contains('-')) {
      val serialWithZeros = serialNumber.split('-').last
      StringUtils.stripStart(serialWithZeros, "0")
    } else {
      serialNumber
    }
  }

  /**
   * Kept as an overridable method so subclasses can supply the registration flow in place of
   * VsaFlowFactory.
   */
  def vsaSupportRegistration(we: VsaWorkingEnvironment) = {
    VsaFlowFactory.vsaSupportRegistration(we)
  }
}

object LicenseExpiry {
  /**
   * Used only to format dates in log messages.
   */
  val prettyDateFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd-MMM-YYYY")
}

/**
 * Concrete implementation that supplies the actor scheduler and the request context carried in the
 * suspend message.
 */
class LicenseExpiryImpl(implicit val auditGroupFacade: AuditGroupFacade) extends LicenseExpiry with ZapiClient {

  implicit val scheduler: Scheduler = actorSystem.scheduler

  /**
   * The request context passed to StartStopVsaActor comes from RequestContext.auditCacheless over
   * a fresh RequestContext.
   */
  override implicit val requestContext = RequestContext.auditCacheless(RequestContext())
}
