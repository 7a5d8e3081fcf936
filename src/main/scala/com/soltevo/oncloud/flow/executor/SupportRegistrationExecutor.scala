/*
 * Registers and deregisters working environments for support through an IPA client, using service
 * credentials read from configuration. Every IPA call first resolves those credentials through
 * ipaCredentials and then passes them to ipaClient. Implementers supply the requests to register
 * and the IPA status and serial pairs to check. Registration of a batch runs each request through
 * ipaRegisterVsa, and validateRegistration gates registration on the tenant and on the current
 * statuses.
 */
package com.soltevo.oncloud.flow.executor

import javax.ws.rs.BadRequestException

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.ipa.IpaClient
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.tenant.model.Tenant
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future
import scala.util.{Failure, Success}
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.futures.{FSuccess, serializeFutures}
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{registered, `ipa-not-available-ic-cloud`, `not-registered`}

trait SupportRegistrationExecutor extends BaseClient {
  lazy val configDao = new ConfigDao
  lazy val ipaClient: IpaProtocol = IpaClient(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, requestContext)

  def registrationInformation(): Future[Seq[RegistrationRequest]]
  /**
   * Returns IPA statuses paired with a string for working environments in the given status;
   * validateRegistration reads only the status half of each pair.
   */
  def statusesAndSerials(weStatus: WorkingEnvironmentStatus): Future[Seq[(IpaStatusResponse, String)]]

  /**
   * The three lookups chain in order, and any failed lookup fails the whole future; each value
   * goes through EncryptedStringType.decrypt here.
   */
  def ipaCredentials: Future[IpaCredentials] =
    for {
      ipaServicePaswd ← configDao.getString(ConfigPaths.IPA_SERVICE_PASSWORD)
      ipaServiceUrl ← configDao.getString(ConfigPaths.IPA_SERVICE_URL).map(EncryptedStringType.decrypt)
      ipaServiceUser ← configDao.getString(ConfigPaths.IPA_SERVICE_USER).map(EncryptedStringType.decrypt)
    } yield IpaCredentials(ipaServiceUrl, ipaServiceUser, EncryptedStringType.decrypt(ipaServicePaswd))

  def ipaDeRegister(deRegistrationRequest: DeRegistrationRequest): Future[String] = {
    ipaCredentials.flatMap(ipaClient.deRegister(_, deRegistrationRequest))
  }

  def ipaRegisterVsa(registrationRequest: RegistrationRequest): Future[String] = {
    // Statuses that skip the register call. A request whose status is registered resolves to
    // "registered" without contacting the register endpoint.
    val statusesNotToRegister = Seq(registered, `ipa-not-available-ic-cloud`)
    (for {
      ipaCreds ← ipaCredentials
      status ← ipaClient.registrationStatus(ipaCreds, registrationRequest.vsaSerialNumber)
      registerResult ← if (statusesNotToRegister.contains(status.status)) Future.successful(status.status) else ipaClient.register(ipaCreds, registrationRequest)
    } yield registerResult)
      .andThen {
        case Success(`ipa-not-available-ic-cloud`) ⇒ logger.info("IPA service is not available in AWS IC cloud. Skipping registration")
        case Success(_) ⇒
          logger.info("Support registration completed successfully")
        case Failure(t) ⇒
          logger.error("Support registration failed", t)
      }
  }

  /**
   * Individual results are discarded: the batch yields futures.Success once serializeFutures
   * completes, or fails if it fails.
   */
  def ipaRegister(registrationRequests: Seq[RegistrationRequest]): Future[String] =
    serializeFutures(registrationRequests)(ipaRegisterVsa)
      .map(_ ⇒ futures.Success)

  def validateRegistration(tenant: Tenant): Future[String] = {
    // isNotEmpty treats both null and an empty NSS username as missing.
    if (StringUtils.isNotEmpty(tenant.getNssUsername)) {
      statusesAndSerials(WorkingEnvironmentStatus.ON).flatMap { all ⇒
        // The exception thrown inside flatMap becomes a failed future, so an empty list or one
        // with no not-registered entry fails with BadRequestException.
        all.find(p ⇒ p._1.status == `not-registered`)
          .fold(throw new BadRequestException(s"Unable to perform support registration on working environment whose already registered "))(_ ⇒ FSuccess)
      }
    }
    else {
      val errorMsg = s"Unable to perform support registration with no NSS user associated with the tenant: ${tenant.getName}"
      logger.error(errorMsg)
      Future.failed(new BadRequestException(errorMsg))
    }
  }
}
