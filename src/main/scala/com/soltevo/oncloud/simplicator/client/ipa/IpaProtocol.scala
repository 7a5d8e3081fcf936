/*
 * Declares the asynchronous client interface to the IPA registration service and the data types it
 * exchanges. Each operation is bound to an HTTP verb and path through JAX-RS annotations and
 * returns a Future. The older operations take IpaCredentials with a request body; the V5
 * operations take NSS credentials with their own URL. The companion object holds wire-level
 * request and response shapes, configuration key names and method-name pairs, while Messages holds
 * the caller-facing inputs and the status strings.
 */
package com.soltevo.oncloud.simplicator.client.ipa

import com.fasterxml.jackson.annotation.JsonProperty
import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import javax.ws.rs.{GET, POST, Path}

import scala.concurrent.Future

/**
 * Credentials always come as the first argument, separate from any request payload.
 */
trait IpaProtocol {

  @POST
  @Path("/ipa/register")
  def register(credentials: IpaCredentials, request: RegistrationRequest): Future[String]

  @POST
  @Path("/ipa/deregister")
  def deRegister(credentials: IpaCredentials, request: DeRegistrationRequest): Future[String]

  @GET
  @Path("/ipa/{serialNumber}")
  def registrationStatus(credentials: IpaCredentials, serialNumber: String): Future[IpaProtocol.IpaStatusResponse]

  @GET
  @Path("/ipaV5/{serialNumber}")
  def ipaStatusV5(nssCredentials: NssCredentialsWithUrl, serialNumber: String): Future[IpaProtocol.IpaStatusResponseV5]

  @POST
  @Path("/ipaV5/authenticate")
  def ipaAuthenticateV5(nssCredentials: NssCredentialsWithUrl): Future[String]
}

object IpaProtocol {

  case class IpaAuthenticateResponse(firstName: String, lastName: String, companyName: String)

  case class IpaRegistrationRequest(serviceUserID: String,
    servicePwd: String,
    nssUserID: String,
    awsAccountID: String,
    awsVSAEC2InstanceID: String,
    vsaSerialNumber: String,
    vsaStartDate: String)

  case class IpaDeRegistrationRequest(serviceUserID: String,
    servicePwd: String,
    vsaSerialNumber: String,
    cpAccountID: String)

  case class IpaStatusRequest(serviceUserID: String,
    servicePwd: String,
    vsaSerialNumber: String)

  case class IpaStatusRequestV5(licenseRequest: IpaLicenseRequestV5)

  /**
   * Because package is a reserved word in Scala, the field needs another name plus the annotation.
   */
  case class IpaLicenseRequestV5(version: String,
    serialNumber : String,
    op: String,
    // serialized under the JSON key "package"
    @JsonProperty("package")
    package1: String
  )

  case class IpaAuthenticateRequestV5(licenseRequest: IpaLicenseRequestV5)



  /**
   * contractEndDate defaults to None, so a response can be built from its status alone.
   */
  case class IpaStatusResponse(status: String, contractEndDate: Option[Long] = None)

  /**
   * fullStatusResponse has no default, so it must be given by name or after contractEndDate.
   */
  case class IpaStatusResponseV5(status: String, contractEndDate: Option[Long] = None, fullStatusResponse: String)

  val IPA_URL = "ipa_url"
  val IPA_USERNAME = "ipa_username"
  val IPA_PASSWORD = "ipa_password"
  val NSS_USERNAME = "nss_username"
  val NSS_PASSWORD = "nss_password"

  /**
   * Pairs register and deRegister with registrationStatus by qualified name strings, which must
   * match the trait's method names exactly.
   */
  val evictionEntries: Seq[(String, Seq[String])] = Seq(
    ("IpaProtocol.register", List("IpaProtocol.registrationStatus")),
    ("IpaProtocol.deRegister", List("IpaProtocol.registrationStatus")))
}

object Messages {

  trait IpaMessage extends AuditableMessage

  /**
   * Unlike the NSS credential types, IpaCredentials does not extend IpaMessage.
   */
  case class IpaCredentials(url: String, serviceUserName: String, servicePassword: String)

  case class NssCredentials(nssUserName: String, nssPassword: String) extends IpaMessage

  case class NssCredentialsWithUrl(url: String, nssUserName: String, nssPassword: String) extends IpaMessage

  case class RegistrationRequest(nssUserID: String,
                                 awsAccountID: String,
                                 awsVSAEC2InstanceID: String,
                                 vsaSerialNumber: String,
                                 vsaStartDate: String) extends IpaMessage


  case class DeRegistrationRequest(vsaSerialNumber: String, cpAccountID: String) extends IpaMessage


  // IPA statuses
  val registered = "registered"
  val deregistered = "deregistered"
  /**
   * Backticks are needed because hyphens are not legal in plain Scala identifiers.
   */
  val `in-progress` = "in-progress"
  val `not-registered` = "not-registered"
  val `not-available` = "not-available"
  val `ipa-not-available-ic-cloud` = "ipa-not-available-ic-cloud"

}
