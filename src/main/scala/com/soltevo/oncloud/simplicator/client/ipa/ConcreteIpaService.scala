/*
 * Talks to the IPA server: each public operation builds a JSON body, picks a method path and
 * credentials, and hands them to ipaCall with a parser for the reply. ipaCall sends through
 * sendRequest inside Future.retry with numberOfRetries, turns a send failure into
 * SimplicatorException, then parses the body. Mixing classes must supply actorSystem, ec and
 * proxy, while the timeout read from config goes with every request. V5 calls carry NSS
 * credentials, and the older calls put service credentials in the body and send no NssCred.
 */
package com.soltevo.oncloud.simplicator.client.ipa

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.futures.FutureCompanionOps
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol._
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.simplicator.client.ipa.ipaHttpClient.NssCred
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

trait ConcreteIpaService extends IpaProtocol with IpaResponseParser with SimplicatorLoggable {
  implicit val actorSystem: ActorSystem
  implicit val ec: ExecutionContext
  val proxy: ProxySettings
  val config = ConfigFactory.load()
  val numberOfRetries = 3
  /**
   * Read in milliseconds from occm.timeouts.ipa-timeout. It relies on config, which is declared
   * above it and so is initialised first. ConfigFactory throws at construction if the key is
   * absent.
   */
  implicit val timeout = Timeout(config.getDuration("occm.timeouts.ipa-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)

  def sendRequest(url: String, methodName: String, credO: Option[NssCred], content: String): Future[String] = {
    // A fresh client is built for each call, using this trait's proxy and timeout.
    new ipaHttpClient().sendRequest(url, methodName, credO, content, proxy, timeout)
  }

  def toJsonEntity(obj: AnyRef): String = {
    JsonSupport.mapper.writeValueAsString(obj)
  }

  def ipaCall[T](url: String, methodName: String, content: String, cred: Option[NssCred], responseParser: (String => T)): Future[T] = {
    Future.retry(sendRequest(url, methodName, cred, content), numberOfRetries)
      .recover {
        case e: Throwable =>
          DebugLogger.ipa.failureJson(url, content, e)
          logger.error(s"Failed connecting to the IPA server, url = ${url}", e)
          // The new exception's message carries the url and the cause's message, but not the cause
          // itself.
          throw new SimplicatorException(s"Failed connecting to the IPA server at url: ${url} ${e.getMessage}")
      }.map(r => {
      // The raw reply is logged before parsing, so failed parses still leave the body in the debug
      // log.
      DebugLogger.ipa.successJson(url, content, r)
      Try(responseParser(r)) match {
        case Success(v) => v
        // Authentication failures pass through unchanged so callers can tell bad credentials apart
        // from other errors.
        case Failure(e: SimplicatorAuthenticationException) => throw e
        case Failure(e) =>
          logger.error("IPA operation failed due to an internal error", e)
          throw new SimplicatorException(
            s"IPA operation failed due to an internal error, see log file for more information. ${e.getMessage}", cause = e)
      }
    })(ec)
  }

  /**
   * Only the serial number varies, while version "1", op "get" and package1 "CLOUD" are fixed.
   */
  def toIpaV5Entity(serialNumber: String): String = toJsonEntity(
    IpaStatusRequestV5(IpaLicenseRequestV5(version = "1", serialNumber = serialNumber,
      op = "get", package1 = "CLOUD"))
  )

  override def ipaStatusV5(nssCredentials: NssCredentialsWithUrl, serialNumber: String): Future[IpaStatusResponseV5] = {
    ipaCall(nssCredentials.url, "prodstatus/v4", toIpaV5Entity(serialNumber),
      Some(NssCred(nssCredentials.nssUserName, nssCredentials.nssPassword)),
      parseStatusV5Response
    )
  }

  override def ipaAuthenticateV5(nssCredentials: NssCredentialsWithUrl): Future[String] = {
    // Reuses the V5 status body with an empty serial number.
    ipaCall(nssCredentials.url, "authenticate/v4", toIpaV5Entity(""),
      Some(NssCred(nssCredentials.nssUserName, nssCredentials.nssPassword)),
      parseAuthenticateV5Response)
  }

  override def deRegister(credentials: IpaCredentials, request: DeRegistrationRequest): Future[String] = {
    // No NssCred is sent, because the service user name and password travel inside the JSON body.
    ipaCall(credentials.url, "prodderegister", toJsonEntity(
      IpaDeRegistrationRequest(credentials.serviceUserName, credentials.servicePassword,
        request.vsaSerialNumber, request.cpAccountID)
    ), None, parseDeRegistrationResponse)
  }

  override def register(credentials: IpaCredentials, request: RegistrationRequest): Future[String] = {
    ipaCall(credentials.url, "prodregister", toJsonEntity(
      IpaRegistrationRequest(credentials.serviceUserName, credentials.servicePassword,
        request.nssUserID, request.awsAccountID, request.awsVSAEC2InstanceID,
        request.vsaSerialNumber, request.vsaStartDate)),
      None, parseRegistrationResponse)
  }

  override def registrationStatus(credentials: IpaCredentials, serialNumber: String): Future[IpaStatusResponse] = {
    ipaCall(credentials.url, "prodstatus", toJsonEntity(
      IpaStatusRequest(credentials.serviceUserName, credentials.servicePassword, serialNumber)),
      None, parseStatusResponse)
  }
}
