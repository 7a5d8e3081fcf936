/*
 * Turns a certificate into a flat response: it PEM-encodes the X.509 certificate, decodes that
 * text again through EncryptionUtils, and copies the issuer, subject, validity window, serial
 * number, Base64 DER bytes and DNS alternative names into a case class that renders itself as
 * JSON.
 */
package com.soltevo.oncloud.rest.keystore.model

import java.io.StringWriter
import java.security.cert.{Certificate, X509Certificate}
import java.util

import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.x509.extension.X509ExtensionUtil

import scala.collection.JavaConversions._
import scala.collection.mutable.Buffer
object CertificateResponse {
  def apply(cert: Certificate): CertificateResponse = {
    def asEncoded(cert509: X509Certificate) = {
      val writer = new StringWriter()
      val pmWriter = new JcaPEMWriter(writer)
      pmWriter.writeObject(cert509)
      pmWriter.flush()
      pmWriter.close()
      writer.toString
    }
    def alternativeName(certificate: X509Certificate): String = {
      try {
        val subjectNames: Iterable[Any] = collectionAsScalaIterable(X509ExtensionUtil.getSubjectAlternativeNames(certificate)).toIterable
        // each entry is a [type, value] pair; only type 2 (DNS name) is kept
        subjectNames.collect {
          case l: util.List[_] => asScalaBuffer(l) match {
            case Buffer(a: Integer, b: String) if a == 2 => b
            case _ => ""
          }
        }.filter(_.nonEmpty).mkString(";")
      } catch {
        case e: Exception => ""
      }
    }

    // The cast throws ClassCastException for any certificate that is not X.509, so only X.509
    // input is supported.
    val certificate = cert.asInstanceOf[X509Certificate]
    val certificateDecoded = EncryptionUtils.decodeCertificate(asEncoded(certificate), s"Certificate installation")
    // Dates become epoch milliseconds, and the alternative names are read from the original
    // certificate rather than the decoded copy.
    CertificateResponse(
      directIssuerName = certificateDecoded.getIssuerDN.toString,
      subjectName = certificateDecoded.getSubjectDN.toString,
      startDate =  certificateDecoded.getNotBefore.getTime,
      endDate = certificateDecoded.getNotAfter.getTime,
      serialNumber = certificateDecoded.getSerialNumber.toString,
      certificate = EncryptionUtils.base64Encode(certificateDecoded.getEncoded),
      alternativeNames = alternativeName(certificate))
  }
}
case class CertificateResponse(directIssuerName: String, subjectName: String, startDate: Long,
                               endDate: Long, serialNumber: String, certificate: String, alternativeNames: String) {
  def toJson: String = JsonSupport.toJson(this)
}
