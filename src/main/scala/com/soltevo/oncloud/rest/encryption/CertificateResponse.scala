/*
 * Builds one JSON-ready certificate description from three sources: stored certification info, key
 * manager CA certificates and ZAPI certificate responses. Each factory decodes the certificate
 * text into an X509Certificate. It then copies the issuer, subject, validity bounds and serial
 * number, keeps the original text and sets a type name from CertificateResponseType. toJson
 * serializes the finished value.
 */
package com.soltevo.oncloud.rest.encryption

import java.security.cert.X509Certificate

import com.fasterxml.jackson.core.`type`.TypeReference
import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.modules.encryption.model.{CertificationInfo, KeyManagerCaCertificate}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{CertificateType, CertificateResponse => ZapiCertificateResponse}

object CertificateResponse {

  /**
   * Always tagged subordinate_ca. Issuer and subject come from Principal.toString here, while the
   * ZAPI factory uses getName, so their text can be formatted differently.
   */
  def apply(certificationInfo: CertificationInfo): CertificateResponse = {
    val certificate = EncryptionUtils.decodeCertificate(certificationInfo.certificate, "Certificate installation")
    CertificateResponse(
      certificationInfo.publicId,
      certificate.getIssuerDN.toString,
      certificate.getSubjectDN.toString,
      certificate.getNotBefore.getTime,
      certificate.getNotAfter.getTime,
      certificate.getSerialNumber.toString,
      certificationInfo.certificate,
      CertificateResponseType.subordinate_ca.toString
    )
  }

  /**
   * Same field mapping as the certification info factory, but always tagged key_manager.
   */
  def apply(keyManagerCaCertificate: KeyManagerCaCertificate): CertificateResponse = {
    val certificate = EncryptionUtils.decodeCertificate(keyManagerCaCertificate.certificate, "Key manager CA certificate addition")
    CertificateResponse(
      keyManagerCaCertificate.publicId,
      certificate.getIssuerDN.toString,
      certificate.getSubjectDN.toString,
      certificate.getNotBefore.getTime,
      certificate.getNotAfter.getTime,
      certificate.getSerialNumber.toString,
      keyManagerCaCertificate.certificate,
      CertificateResponseType.key_manager.toString
    )
  }

  /**
   * ZAPI responses carry no public id, so publicId is left as an empty string.
   */
  def apply(certificate: ZapiCertificateResponse): CertificateResponse = {
    val x509Cert: X509Certificate = EncryptionUtils.decodeCertificate(certificate.certificate, "Showing certificate information")
    // Anything that is not a client certificate is reported as a server CA
    val certType = if (certificate.certificateType == CertificateType.client) {
      CertificateResponseType.client
    } else {
      CertificateResponseType.server_ca
    }
    // The serial is written in base 10, so a serial of 255 becomes "255".
    CertificateResponse(
      "",
      x509Cert.getIssuerDN.getName,
      x509Cert.getSubjectDN.getName,
      x509Cert.getNotBefore.getTime,
      x509Cert.getNotAfter.getTime,
      x509Cert.getSerialNumber.toString(10),
      certificate.certificate,
      certType.toString
    )
  }
}

/**
 * startDate and endDate are getTime values in epoch milliseconds, and certificateType holds an
 * enumeration value's name.
 */
case class CertificateResponse(publicId: String, directIssuerName: String, subjectName: String, startDate: Long, endDate: Long,
                               serialNumber: String, certificate: String, certificateType: String) {
  def toJson: String = JsonSupport.toJson(this)
}

object CertificateResponseType extends Enumeration {
  type CertificateResponseType = Value
  /**
   * These value names are the exact strings stored in certificateType, so renaming one changes the
   * JSON output.
   */
  val client, key_manager, server_ca, subordinate_ca = Value
}

/**
 * Wraps the enumeration's singleton type in a Jackson TypeReference.
 */
class CertificateResponseTypeType extends TypeReference[CertificateResponseType.type]
