/*
 * Prepares CSR requests, signs CSRs with a delegate CA key, and installs or deletes certificates
 * on a cluster through ZAPI. Each install or delete sends one ZAPI call. It then polls
 * describeCertificates through Workflow.monitor or monitorTrue until the change shows up, and
 * fails with a timeout error if it does not. The CA install first reads the common name from the
 * PEM so that polling can find the new entry. signCsr runs synchronously and throws
 * InvalidCertificate on bad input rather than returning a failed future.
 */
package com.soltevo.oncloud.modules.encryption.operations

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.{EncryptionUtils, InvalidCertificate}
import com.soltevo.oncloud.modules.encryption.model.{CertificationInfo, KeyManager, UserNameField}
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.zapi.ZapiClient
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import org.bouncycastle.util.encoders.Base64
import org.joda.time.{DateTime, Days}

import scala.concurrent.Future
import scala.util.Try

class CertificatesOperations extends Persistence.DaoFactory with ZapiClient {

  import EncryptionUtils._

  /**
   * At most one field of the base request is replaced by keyManager.usernameValue. When
   * usernameField is null, the request built from the arguments is returned unchanged.
   */
  def generateCsr(commonName: String, email: String, company: String, organizationUnit: String, keyManager: KeyManager): GenerateCsrRequest = {

    val generateCsrRequest: GenerateCsrRequest = GenerateCsrRequest(commonName, email, company, organizationUnit)

    import UserNameField._

    // The key manager's username field decides which CSR attribute carries the username value
    Option(keyManager.usernameField)
      .map(UserNameField withName)
      .map({
        case CommonName => generateCsrRequest.copy(commonName = keyManager.usernameValue)
        case EmailAddress => generateCsrRequest.copy(email = keyManager.usernameValue)
        case OrganizationalUnitName => generateCsrRequest.copy(organizationUnit = keyManager.usernameValue)
      })
      .getOrElse(generateCsrRequest)
  }

  def installClientCertificate(credentials: ZapiCredentials,
                               certificate: String,
                               privateKey: String,
                               commonName: String): Future[CertificateResponse] = {

    // Polling looks for a client certificate whose common name equals the commonName argument, not
    // one read from the certificate PEM. The future completes with the matching describe entry.
    zapiClient.installClientCertificate(credentials, InstallClientCertificateRequest(certificate, privateKey))
      .flatMap(_ => Workflow.monitor(zapiClient.describeCertificates(credentials)
        .map(_.find(certificate => certificate.certificateType == CertificateType.client && certificate.commonName == commonName)),
        onTimeout = new RuntimeException("Timeout reached while waiting for client certificate to be installed"))
        .map(certificate => certificate))
  }

  def installKeyManagerCACertificate(credentials: ZapiCredentials, certificate: String): Future[String] =
    // The common name is resolved before anything is sent, so an unreadable or CN-less certificate
    // fails the future without any ZAPI call.
    commonNameF(certificate) flatMap (commonName =>
      zapiClient.installKeyManagerCaCertificate(credentials, InstallServerCaCertificateRequest(certificate, "0.0.0.0")) flatMap (_ =>
        Workflow.monitor(zapiClient.describeCertificates(credentials)
          .map(_.find(cert => cert.certificateType == CertificateType.server_ca && cert.commonName == commonName)),
          onTimeout = new RuntimeException("Timeout reached while waiting for server CA certificate to be installed"))
          .map(_ => Success)))

  def signCsr(csrRaw: String, delegateCAInfo: CertificationInfo, validityPeriodInDays: Int): String = {

    val occmCertificate = decodeCertificate(delegateCAInfo.certificate, "OCCM delegate CA certificate is invalid")

    // The requested validity is capped at the whole days left on the delegate CA. For example, a
    // request of 365 days with the CA expiring in 100 days gives 100. An already expired CA yields
    // zero or a negative count, which is passed on as is.
    val validity = scala.math.min(validityPeriodInDays, Days.daysBetween(new DateTime().withTimeAtStartOfDay(),
      new DateTime(occmCertificate.getNotAfter.getTime).withTimeAtStartOfDay()).getDays)

    // Any decoding failure becomes InvalidCertificate. The cause is given as None, so the original
    // exception is not attached.
    val decodedPrivateKey = Try {
      Base64.decode(delegateCAInfo.privateKey)
    } getOrElse {
      throw InvalidCertificate("The CA private key is not base64 formatted. To correct this issue, reinstall the Cloud Manager intermediate CA certificate, and then relaunch the ONTAP Cloud instance", None)
    }

    // The issuer name is the delegate CA's subject DN, and the signed result is returned
    // PEM-encoded under the CERTIFICATE label.
    val x509CertificateHolder = signCertificateRequest(csrRaw, occmCertificate.getSubjectDN.getName, decodedPrivateKey, validity)
    toPem(x509CertificateHolder.getEncoded, "CERTIFICATE")
  }

  /**
   * Credentials form a separate parameter list so that the method can be partly applied and passed
   * to a collection of certificates. Deletion and polling go by common name only, so it waits
   * until no certificate with that name remains.
   */
  def deleteCertificate(credentials: ZapiCredentials)(certificateToRemove: CertificateResponse): Future[String] =
    zapiClient.deleteCertificate(credentials, certificateToRemove.commonName) flatMap (_ =>
      Workflow.monitorTrue(zapiClient.describeCertificates(credentials)
        .map(_.forall(certificate => certificate.commonName != certificateToRemove.commonName)),
        failure = new RuntimeException(s"Timeout reached while waiting for deletion of certificate with common name: ${certificateToRemove.commonName}"))
        .map(_ => Success))

  private def commonNameF(certificate: String): Future[String] = Future.tryInFuture {
    val serverCaCertificate = decodeCertificate(certificate, "Illegal key manager CA certificate")
    import org.bouncycastle.asn1.x500.style.BCStyle._
    import org.bouncycastle.asn1.x500.style.IETFUtils._
    val x500Name = new JcaX509CertificateHolder(serverCaCertificate).getSubject
    // Only the first CN is used, with all spaces stripped. "Key Manager CA" becomes
    // "KeyManagerCA", and the polling in installKeyManagerCACertificate compares against that
    // stripped form.
    x500Name.getRDNs(CN) match {
      case rdnsArray if rdnsArray.isEmpty => throw InvalidCertificate("Illegal key manager CA certificate. Missing x500 RDN", None)
      case rdnsArray =>
        val cn = rdnsArray(0)
        valueToString(cn.getFirst.getValue).replaceAll(" ", "")
    }
  }

}
