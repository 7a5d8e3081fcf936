/*
 * On an UpdateSubscriptions message, this actor reads every stored VSA working environment and
 * fetches its support registration information. For each license it compares the license expiry
 * date with the contract end date that IPA reports. Licenses whose contract ends more than one day
 * after expiry are passed, by serial number, to a new UpdateCloudSubscriptionActor created for
 * that working environment. The per-environment work runs in futures that nothing awaits, so
 * receive returns before any update is sent.
 */
package com.soltevo.oncloud.subscription

import akka.actor._
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.flow.factory.VsaFlowFactory.vsaDescriber
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import com.soltevo.oncloud.ipa.IpaClient.IPAnotAvailableInIcCloudException
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.expands.ExpandsParser
import com.soltevo.oncloud.rest.vsa.SupportRegistrationInformation
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.Messages.NssCredentialsWithUrl
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.common.configuration.ConfigPaths.IPA_V5_SERVICE_URL
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.zapi.ZapiClient
import org.joda.time.{DateTime, Days}

import scala.concurrent.Future
import com.soltevo.oncloud.futures._

object RecurringSubscriptionActor {
  val name = "RecurringSubscriptionActor"

  def props(): Props = Props(new RecurringSubscriptionActor)

  /**
   * Starts the update of the Cloud ONTAP subscriptions of all working environments.
   */
  case class UpdateSubscriptions(requestContext: RequestContext) extends OccmActorMessage
}

trait RecurringSubscription extends Persistence.DaoFactory with ZapiClient {

  /**
   * Lazy, so the client is built only when the first license check runs, using the cache setting
   * of the current requestContext.
   */
  lazy val ipaClient: IpaProtocol = com.soltevo.oncloud.ipa.IpaClient(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, requestContext)

  def updateWorkingEnvironmentsSubscriptions(): Unit = {
    logger.info("Starting update Cloud ONTAP subscriptions")

    val vsaDao = makeVsaWorkingEnvironmentDao
    val vsaList = vsaDao.getAll
    // The futures returned per environment are not awaited and their failures are logged; a
    // failure in one environment does not stop the others.
    for (vsa <- vsaList) {
      updateCloudSubscriptions(vsa).failed.foreach { e =>
        logger.error("Failed to update Cloud ONTAP subscriptions of a working environment", e)
      }
    }
  }

  def updateCloudSubscriptions(vsa: VsaWorkingEnvironment) = {
    def updateSubscriptions(infoToUpdate: Seq[SupportRegistrationInformation]): Unit = {
      if (infoToUpdate.nonEmpty) {
        // A fresh actor is created for each environment that has something to update, and none
        // when the list is empty.
        val updateActor = actorSystem.actorOf(UpdateCloudSubscriptionActor.props())
        updateActor ! UpdateCloudSubscriptionActor.UpdateCloudSubscription(vsa, infoToUpdate.map(_.serialNumber))
      }
    }

    // support registration information
    val vsaFlow = vsaDescriber(vsa)
    for {
      // If the information is absent, .get throws and fails this environment's future, so nothing
      // is sent for it.
      supportRegistrationInformation <- vsaFlow.info(Expands.toSeq(ExpandsParser.fromString("supportRegistrationInformation"))).map(_.supportRegistrationInformation.get)
      infoToUpdate <- licenseListToBeUpdated(vsa, supportRegistrationInformation)
      _ <- Future.tryInFuture {
        updateSubscriptions(infoToUpdate)
      }
    } yield  FSuccess
  }

  def licenseListToBeUpdated(vsa: VsaWorkingEnvironment, supportRegistrationInformation: Seq[SupportRegistrationInformation]) =  {
    // The first entry's cloudLicenseExists flag decides for the whole list; when it is false no
    // IPA call is made.
    if (supportRegistrationInformation.head.cloudLicenseExists) {
      // each license is checked on its own; only the licenses that should be updated are kept.
      // every check yields an Option, turned into a Seq, so the sequence of results is flattened once
      Future.sequence {
        supportRegistrationInformation map { info =>
          licenseShouldBeUpdatedInOntap(vsa, info).map(_.toSeq)
        }
      }.map(_.flatten)
    } else {
      Future.successful(Seq())
    }
  }

  // Gets subscription information from IPA and compares it with values in ONTAP to
  // see if the subscription should be updated.
  // Returns: an optional license that should be updated to the onTap
  def licenseShouldBeUpdatedInOntap(vsa: VsaWorkingEnvironment, supportRegistrationInformation: SupportRegistrationInformation) = {
    val supportRegistrationF =
      for {
        // The service URL is read on every call, once per license.
        v5serviceUrl <- configDao.getString(IPA_V5_SERVICE_URL)
        ipaStatus <- ipaClient.ipaStatusV5(NssCredentialsWithUrl(v5serviceUrl, vsa.tenant.nssUsername, vsa.tenant.nssPassword), supportRegistrationInformation.serialNumber)
      } yield {
        // we update the license only if the contract of IPA ends
        // more than a day after the expire date of the license
        if (Days.daysBetween(new DateTime(supportRegistrationInformation.licenseExpiryDate.get),new DateTime(ipaStatus.contractEndDate.get)).getDays > 1) {
          // Example: a license expiring on the 1st with a contract ending on the 3rd gives 2 days
          // and is kept; a contract ending on the 2nd gives 1 day and is dropped. Missing dates
          // make .get throw, and that failure is not recovered below.
          Some(supportRegistrationInformation)
        } else None
      }
    // Return None if IPA is not available
    supportRegistrationF.recoverWith{
      // Only this exception becomes None; any other failure still fails the returned future.
      case ipaException:IPAnotAvailableInIcCloudException =>
        logger.error(ipaException.message, ipaException)
        Future.successful(None)
    }
  }

  val cloudSubscriptionOperations = new CloudSubscriptionOperations

  val configDao = new ConfigDao(actorSystem)
}

class RecurringSubscriptionActor extends OccmActor with RecurringSubscription {

  import RecurringSubscriptionActor._

  override def receive: Actor.Receive = {

    // The request context carried by the message is ignored.
    case UpdateSubscriptions(_) =>
      updateWorkingEnvironmentsSubscriptions()

    // Any other message is silently dropped.
    case _ =>
  }

}
