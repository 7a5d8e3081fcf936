/*
 * Checks NSS credentials from a SetNssKeysRequest. Both fields must be present and non-empty,
 * IpaOperations then validates them, and any failure is reported as a BadRequestException.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.ipa.IpaOperations.InvalidNssCredentials
import com.soltevo.oncloud.rest.tenant.SetNssKeysRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future

class ManagedVolumeRegisterValidation extends ManagedVolumeValidation {
  lazy val ipaOperations = new IpaOperations

  def nssKeysValidation(changeNssKeysRequest: SetNssKeysRequest): Future[String] = {
    // A missing field throws from this method directly rather than returning a failed Future, so
    // callers must handle both.
    val nssUser = changeNssKeysRequest.nssUserName.getOrElse(throw new BadRequestException("NSS user name must be provided"))
    val nssPassword = changeNssKeysRequest.nssPassword.getOrElse(throw new BadRequestException("NSS password must be provided"))

    // Catches fields that are present but empty, such as Some(""), which pass the getOrElse checks
    // above.
    val validationResults = if (StringUtils.isEmpty(nssUser) || StringUtils.isEmpty(nssPassword))
      Future failed new BadRequestException("Both NSS username and password must be provided")
    else FSuccess()
    validationResults.flatMap(_ => ipaOperations.validateNssKeys(nssUser, nssPassword).flatMap{
      // Only InvalidNssCredentials becomes a bad request carrying its message; any other result
      // passes.
      case InvalidNssCredentials(s) => throw new BadRequestException(s.getMessage)
      case _ => FSuccess()
    }.map { _ => Success() })
  }

}
