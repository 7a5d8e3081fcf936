/*
 * Wraps Ipa support registration for a tenant and hands each call to the injected
 * SupportRegistrationExecutor. Registration chains two futures: the registration information that
 * is gathered first becomes the input of the Ipa register call. The other methods forward
 * directly, and statuses is derived from statusAndSerial by dropping the serial strings.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.SupportRegistrationExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.simplicator.client.ipa.Messages.DeRegistrationRequest
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

import scala.concurrent.Future

/**
  * Supplies a set of "register" operations that together comprise the business workflow of registering a tenant.
  * <p/>
  * The executor supplies the actual implementation required to perform the operations.
  *
  */
class SupportRegistrationFlow(protected val executor: SupportRegistrationExecutor) extends BaseClient with Loggable {
  type VsaStack

  /*
   * The steps run in sequence; a failed step breaks the for comprehension.
   */
  /**
    * Start the business workflow of registering a tenant with Ipa
    *
    * @return Success once registration has completed
    */
  def register(): Future[String] = {
    for {
      info <- executor.registrationInformation
      // The Ipa call's own result is discarded, so register yields Success whenever both steps
      // succeed.
      _ <- executor.ipaRegister(info)
    } yield Success
  }

  /**
   * Returns the executor's future unchanged, including its result string, unlike register.
   */
  def deRegister(request: DeRegistrationRequest): Future[String] = {
    executor.ipaDeRegister(request)
  }

  def statusAndSerial(weStatus: WorkingEnvironmentStatus): Future[Seq[(IpaStatusResponse, String)]] = {
    executor.statusesAndSerials(weStatus)
  }

  def statuses(weStatus: WorkingEnvironmentStatus): Future[Seq[IpaStatusResponse]] = {
    // Keeps only the first element of each (status, serial) pair, so order and count match
    // statusAndSerial and an empty sequence stays empty.
    statusAndSerial(weStatus).map(_.map(_._1))
  }

  def validateRegistration(tenant: Tenant): Future[String] = executor.validateRegistration(tenant)
}
