/*
 * Turns an X.509 certificate into a flat record of issuer, subject, validity, serial, Base64 body
 * and alternative names, which toJson then serializes.
 */
package com.soltevo.oncloud.rest2.keystore.model

import java.security.cert.{X509Certificate, Certificate}

import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import org.bouncycastle.x509.extension.X509ExtensionUtil

import scala.collection.JavaConversions
import scala.collection.mutable.Buffer

/**
  * @param directIssuerName 颁发者DN
  * @param subjectName 颁发给DN
  * @param startDate 生效时间
  * @param endDate 结束时间
  * @param serialNumber 序列号
  * @param certificate 证书主体的base64编码
  */
case class CertificateResponse(directIssuerName: String,
                               subjectName: String,
                               startDate: Long,
                               endDate: Long,
                               serialNumber: String,
                               certificate: String,
                               alternativeNames: String) {

  def toJson: String = JsonSupport.toJson(this)

}

object CertificateResponse {

  def apply(cert: Certificate): CertificateResponse = {
    // A certificate that is not X509 makes this cast throw ClassCastException; the validity dates
    // are kept as epoch milliseconds.
    val certificate = cert.asInstanceOf[X509Certificate]
    new CertificateResponse(certificate.getIssuerDN.toString, certificate.getSubjectDN.toString,
      certificate.getNotBefore.getTime, certificate.getNotAfter.getTime,
      certificate.getSerialNumber.toString, EncryptionUtils.base64Encode(certificate.getEncoded),
      alternativeName(certificate))
  }

  /**
   * Keeps only the subject alternative name entries tagged 2 that carry a String value, and joins
   * them with semicolons; for example, entries (2,"x"), (7,bytes) and (2,"y") give "x;y".
   */
  private def alternativeName(certificate: X509Certificate): String = {
    try {
      val subjectNames = JavaConversions.collectionAsScalaIterable(X509ExtensionUtil.getSubjectAlternativeNames(certificate)).toIterable

      subjectNames.collect {
        case name: java.util.List[_] => JavaConversions.asScalaBuffer(name) match {
          // Entries of any other shape map to an empty string here and are filtered out before
          // joining.
          case Buffer(a: Integer, b: String) if a == 2 => b
          case _ => ""
        }
      }.filter(_.nonEmpty).mkString(";")
    } catch {
      // Any exception while reading the extension yields an empty string instead of failing apply.
      case e: Exception => ""
    }
  }
}
