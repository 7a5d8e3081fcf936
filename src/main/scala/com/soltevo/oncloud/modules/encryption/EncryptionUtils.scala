/*
 * Builds and checks RSA certificate material: key pair generators, self-signed certificates,
 * signed certificate requests, PEM text, date checks and subject or issuer attribute lookups.
 * Self-signed and CSR-based issuing both go through the private generateCertificate, which signs
 * with SHA256withRSA using PKCS#8-encoded private key bytes. Parsing goes through
 * decodeCertificate, which both the date validation and the attribute readers use. Parse failures
 * surface as InvalidCertificate and date failures as InvalidCertificateDate. The object keeps no
 * mutable state.
 */
package com.soltevo.oncloud.modules.encryption

import java.io.{StringWriter, StringReader}
import java.math.BigInteger
import java.security.cert.X509Certificate
import java.security.{SecureRandom, KeyPair, KeyPairGenerator}
import java.util.Date

import com.soltevo.oncloud.simplicator.using
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.style.{IETFUtils, BCStyle}
import org.bouncycastle.asn1.x500.{X500Name, X500NameBuilder}
import org.bouncycastle.asn1.x509.{ExtensionsGenerator, Extension, GeneralName, GeneralNames, AlgorithmIdentifier, SubjectPublicKeyInfo}
import org.bouncycastle.cert.{X509v3CertificateBuilder, X509CertificateHolder}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateHolder, JcaX509CertificateConverter}
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.{DefaultDigestAlgorithmIdentifierFinder, DefaultSignatureAlgorithmIdentifierFinder}
import org.bouncycastle.pkcs.{PKCS10CertificationRequest, PKCS10CertificationRequestBuilder}
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.io.pem.PemObject
import org.joda.time.DateTime

import scala.util.control.NonFatal

object EncryptionUtils {

  /**
   * Evaluates to 86,400,000 (1000 ms times 60 s times 60 min times 24 h).
   */
  val oneDayInMillis = 1000L * 60 * 60 * 24
  /**
   * Limit on the number of characters in PEM certificate text, checked before any parsing; the
   * error text rounds it to 60K.
   */
  val maxTextSize = 60000

  /**
   * Returns an initialized generator rather than a key pair, so each generateKeyPair call on it
   * yields a fresh pair; the default of 2048 is the RSA modulus size in bits.
   */
  def keyGen(keySize: Int = 2048): KeyPairGenerator = {
    val keyGen = KeyPairGenerator.getInstance("RSA")
    keyGen.initialize(keySize)
    keyGen
  }

  def decodeCertificate(bas64Certificate: String, errorMessage: String): X509Certificate = {
    try {
      // Only the first PEM object in the text is read. A PEM object of another kind, such as a
      // certificate request, fails the cast, and that exception is wrapped like any other
      // non-fatal parse error.
      new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider).getCertificate(new PEMParser(new StringReader(bas64Certificate)).readObject().asInstanceOf[X509CertificateHolder])
    } catch {
      case NonFatal(e) =>
        throw new InvalidCertificate(s"$errorMessage failed, the syntax of the certificate is invalid.", Some(e))
    }
  }

  def decodeAndValidateCertificate(bas64Certificate: String, errorMessage: String): X509Certificate = {
    // The length check runs before decoding, so text of 60,001 characters is rejected without
    // reaching the parser.
    if (bas64Certificate.length > maxTextSize) throw new InvalidCertificate("Certificate is not valid. The maximum size is 60K", None)
    val certificate = decodeCertificate(bas64Certificate, errorMessage)
    validateCertificateDate(certificate)
    certificate
  }

  private def now = new Date()

  def validateCertificateNotExpired(certificate: X509Certificate): Unit = {
    // The comparison is strict: a certificate whose NotAfter equals the current instant still
    // passes. The date goes in as epoch millis, and the message ends in "on " for the caller to
    // append it.
    if (certificate.getNotAfter.before(now)) throw InvalidCertificateDate("Certificate is not valid. The certificate expired on ", certificate.getNotAfter.getTime)
  }

  //validate certificate has not expired and is not valid yet
  def validateCertificateDate(certificate: X509Certificate): Unit = {
    // The not-yet-valid check runs first, so it is the error reported for a certificate whose
    // window is entirely in the future.
    if (certificate.getNotBefore.after(now)) throw InvalidCertificateDate("Certificate is not valid. The certificate is valid starting on ", certificate.getNotBefore.getTime)
    validateCertificateNotExpired(certificate)
  }

  def signCertificateRequest(csrRaw: String, issuerName: String, privateKeyEncoded: Array[Byte], durationDays: Int = 365): X509CertificateHolder = {
    // The issuer string is parsed as an X.500 name such as "CN=ca". Subject and public key are
    // copied from the request, and the signing key is the issuer's.
    val req = new PEMParser(new StringReader(csrRaw)).readObject().asInstanceOf[PKCS10CertificationRequest]
    generateCertificate(new X500Name(issuerName), req.getSubject, req.getSubjectPublicKeyInfo, privateKeyEncoded, durationDays)
  }

  def generateSelfSignCertificate(subjectNameString: String, keyPair: KeyPair = keyGen().generateKeyPair(), durationDays: Int = 365,
                                  alternativeNames: Seq[String] = Seq.empty[String]): X509CertificateHolder = {
    val subjectName = new X500Name(subjectNameString)
    // Issuer and subject are the same name, and the pair's own private key signs, which makes the
    // result self-signed. The default key pair is generated anew on every call.
    generateCertificate(subjectName, subjectName, SubjectPublicKeyInfo.getInstance(keyPair.getPublic.getEncoded), keyPair.getPrivate.getEncoded, durationDays, alternativeNames)
  }

  private def generateCertificate(issuerName: X500Name, subjectName: X500Name, subjectPublicKeyInfo: SubjectPublicKeyInfo,
                                  privateKeyEncoded: Array[Byte], durationDays: Int, alternativeNames: Seq[String] = Seq.empty): X509CertificateHolder = {
    val sigAlgId: AlgorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WITHRSA")
    // The digest is derived from the signature algorithm, giving SHA-256 here.
    val digAlgId: AlgorithmIdentifier = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId)

    // Expects PKCS#8 bytes, the format that getEncoded returns for a JCA RSA private key.
    val signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(privateKeyEncoded))
    // NotBefore is set one day in the past, so with the default of 365 days the validity window
    // spans 366 days.
    val dateOfIssuing = new DateTime().minusDays(1)
    val dateOfExpiry = new DateTime().plusDays(durationDays)
    // The serial number is 32 random bits, a non-negative value from 0 to 2^32−1, drawn without
    // any uniqueness check.
    val certBuilder = new X509v3CertificateBuilder(issuerName, new BigInteger(32, new SecureRandom()), dateOfIssuing.toDate, dateOfExpiry.toDate, subjectName, subjectPublicKeyInfo)
    if (alternativeNames.nonEmpty) {
      val generalNames = alternativeNames.map(name => new GeneralName(GeneralName.dNSName, name))
      // Each alternative name becomes a DNS-type entry in a non-critical subjectAlternativeName
      // extension.
      certBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(generalNames.toArray))
    }
    certBuilder.build(signer)
  }

  def toPem(encoding: Array[Byte], pemType: String): String = {
    val pemObject = new PemObject(pemType, encoding)
    val stringWriter = new StringWriter()
    using(new JcaPEMWriter(stringWriter)) {
      pemWriter => pemWriter.writeObject(pemObject)
    }
    // The writer's buffer is read only after the using block has ended.
    stringWriter.toString
  }

  /**
   * Base64 output is pure ASCII, so decoding it with the platform charset keeps it intact.
   */
  def base64Encode(data: Array[Byte]): String = new String(Base64.encode(data))

  def generateCsr(keyPair: KeyPair, commonName: String, email: String, organization: String, organizationUnit: String, alternativeNames: Seq[String] = Seq.empty[String]): String = {
    // The distinguished name is built in the order CN, O, OU, email.
    val nameBuilder = new X500NameBuilder().addRDN(BCStyle.CN, commonName).addRDN(BCStyle.O, organization).addRDN(BCStyle.OU, organizationUnit).addRDN(BCStyle.EmailAddress, email)
    val name = nameBuilder.build()

    var builder: PKCS10CertificationRequestBuilder = new JcaPKCS10CertificationRequestBuilder(name, keyPair.getPublic)
    if (alternativeNames.nonEmpty) {
      val extensionsGenerator = new ExtensionsGenerator
      val generalNames = alternativeNames.map(name => new GeneralName(GeneralName.dNSName, name))
      extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(generalNames.toArray))
      // Alternative names go into the PKCS#9 extensionRequest attribute, because a PKCS#10 request
      // has no extensions field of its own.
      builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate)
    }
    val certificationRequest = builder.build (new JcaContentSignerBuilder ("SHA256WITHRSA").setProvider (new BouncyCastleProvider).build (keyPair.getPrivate) )
    val pemObject = new PemObject("CERTIFICATE REQUEST", certificationRequest.getEncoded)
    val str = new StringWriter
    using(new JcaPEMWriter(str)) {
      pemWriter => pemWriter.writeObject(pemObject)
    }

    str.toString
  }

  def certificateEmailAddress(certificate: String): String = extractCommonNameFromCertificate(certificate, _.getSubject, BCStyle.EmailAddress)

  def certificateOrganizationalUnit(certificate: String): String = extractCommonNameFromCertificate(certificate, _.getSubject, BCStyle.OU)

  def certificateCommonName(certificate: String): String = extractCommonNameFromCertificate(certificate, _.getSubject, BCStyle.CN)

  def certificateIssuerCommonName(certificate: String): String = extractCommonNameFromCertificate(certificate, _.getIssuer, BCStyle.CN)

  /**
   * Despite its name, this method reads whichever attribute type it is given from the chosen name
   * field. It returns "" when the attribute is absent, and otherwise the first value of the first
   * matching RDN. For example, with subject "CN=a, OU=x" and OU it returns "x".
   */
  def extractCommonNameFromCertificate(certificate: String, certificateField: JcaX509CertificateHolder => X500Name, attributeType: ASN1ObjectIdentifier): String = {
    val decodedCertificate = decodeCertificate(certificate, "Illegal certificate")
    val x500Name = certificateField(new JcaX509CertificateHolder(decodedCertificate))
    val cn = x500Name.getRDNs(attributeType)
    if (cn.isEmpty) "" else IETFUtils.valueToString(cn.head.getFirst.getValue)
  }

}

/**
 * The date is carried as epoch millis alongside the message.
 */
case class InvalidCertificateDate(message: String, date: Long) extends RuntimeException(message)

/**
 * The optional cause is stored as a field; it is not passed to RuntimeException's cause.
 */
case class InvalidCertificate(message: String, t: Option[Throwable]) extends RuntimeException(message)
