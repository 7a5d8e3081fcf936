/*
 * The server's own key pair for HTTPS, kept under one alias in the key store file. It starts as a
 * self-signed certificate; a user can generate a new key pair and get a certificate signing request
 * for it, then install the CA-signed certificate (with its chain) for that key pair, or install an
 * external certificate chain together with its private key. Each change rewrites the file; the web
 * server picks it up when its HTTPS connector restarts.
 */
package com.soltevo.oncloud.modules.keystore

import java.io.{File, StringReader}
import java.security.cert.{Certificate, X509Certificate}
import java.security.{KeyPair, KeyStore, PrivateKey, PublicKey, SecureRandom, Signature}

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.rest.keystore.model.CertificateResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import org.bouncycastle.asn1.pkcs.{PKCSObjectIdentifiers, PrivateKeyInfo}
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.{Extension, ExtensionsGenerator, GeneralName, GeneralNames}
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.Try

object KeyStoreModule {
  /**
   * The one key entry of the key store, the one the HTTPS connector serves.
   */
  val keyAlias = "occm"

  /**
   * The password a key store carries until changeKeyStoreDefaultPassword replaces it.
   */
  val defaultKeyStorePassword = "changeit"

  def apply(): KeyStoreModule = KeyStoreModuleOperations.keyStoreModule
}

class KeyStoreModule extends KeyStoreModuleOperations {

  import KeyStoreModule._

  lazy val keyStorePassword: String = OCCMProperties.mySqlPassword

  /**
   * Read once, on first access; changes are made to this instance and saved from it.
   */
  lazy val keyStore: KeyStore = loadKeyStoreFile(keyStoreFileName, keyStorePassword)

  /**
   * A new machine gets a key store holding a self-signed key pair for its host name; an existing
   * file is left as it is.
   */
  def constructKeyStoreIfNonExistent(): Unit = {
    if (!new File(keyStoreFileName).exists()) {
      logger.info("constructing occm key store with a self-signed certificate")
      val newKeyStore = KeyStore.getInstance(KeyStore.getDefaultType)
      newKeyStore.load(null)
      val keyPair = EncryptionUtils.keyGen().generateKeyPair()
      newKeyStore.setKeyEntry(keyAlias, keyPair.getPrivate, keyStorePassword.toCharArray, Array[Certificate](selfSignedCertificate(OCCMProperties.hostName, keyPair)))
      saveKeyStoreFile(newKeyStore, keyStoreFileName, keyStorePassword)
    }
  }

  /**
   * A key store that still opens with the default password is saved again under keyStorePassword,
   * its keys included; one that does not is left as it is.
   */
  def changeKeyStoreDefaultPassword(): Unit = {
    Try(loadKeyStoreFile(keyStoreFileName, defaultKeyStorePassword)).toOption match {
      case Some(defaultKeyStore) if defaultKeyStorePassword != keyStorePassword =>
        logger.info("changing the key store's default password")
        defaultKeyStore.aliases().toList filter defaultKeyStore.isKeyEntry foreach { alias =>
          val key = defaultKeyStore.getKey(alias, defaultKeyStorePassword.toCharArray)
          defaultKeyStore.setKeyEntry(alias, key, keyStorePassword.toCharArray, defaultKeyStore.getCertificateChain(alias))
        }
        saveKeyStoreFile(defaultKeyStore, keyStoreFileName, keyStorePassword)
      case _ =>
        logger.info("key store does not use the default password")
    }
  }

  /**
   * Replaces the key pair with a new one under a self-signed certificate for commonName, and returns
   * the PEM certificate signing request a CA signs for it.
   */
  def generateKeysAndCSR(commonName: String): Future[String] = Future {
    logger.info(s"generating a new key pair and certificate signing request for $commonName")
    val keyPair = EncryptionUtils.keyGen().generateKeyPair()
    setKeyEntryAndSave(keyPair.getPrivate, Seq(selfSignedCertificate(commonName, keyPair)))
    certificateSigningRequest(commonName, keyPair)
  }

  /**
   * A CA-signed chain, leaf first, for the key pair the store holds now.
   */
  def validateCertificate(certificate: String): Seq[X509Certificate] = {
    val certificates = validateExternalCertificate(certificate)
    val keyStoreCertificate = currentCertificate.getOrElse(throw new BadRequestException("The key store holds no key pair"))
    if (!samePublicKey(certificates.head.getPublicKey, keyStoreCertificate.getPublicKey))
      throw new BadRequestException("The certificate was not issued for the key pair of the last certificate signing request")
    certificates
  }

  def validateCertificateFile(file: File): Future[Seq[X509Certificate]] =
    readFileContents(file) map validateCertificate recover failFileValidation("certificate")

  /**
   * Installs the chain for the key pair the store holds; returns the leaf certificate.
   */
  def importSignedCertificateToKeyStore(certificates: Seq[X509Certificate]): Certificate = {
    logger.info(s"installing the signed certificate ${certificates.head.getSubjectX500Principal}")
    val privateKey = keyStore.getKey(keyAlias, keyStorePassword.toCharArray).asInstanceOf[PrivateKey]
    setKeyEntryAndSave(privateKey, certificates)
    certificates.head
  }

  /**
   * A chain, leaf first, in which every certificate is in its validity period and signed by the
   * next one.
   */
  def validateExternalCertificate(certificate: String): Seq[X509Certificate] = {
    validateCertificateSize(certificate)
    val certificates = convertToCertificateChain(certificate)
    certificates foreach (c => asBadRequest(EncryptionUtils.validateCertificateDate(c)))
    certificates zip certificates.tail foreach { case (issued, issuer) =>
      if (issued.getIssuerX500Principal != issuer.getSubjectX500Principal || Try(issued.verify(issuer.getPublicKey)).isFailure)
        throw new BadRequestException(s"The certificate chain is broken: ${issued.getSubjectX500Principal} is not signed by ${issuer.getSubjectX500Principal}")
    }
    certificates
  }

  def validateExternalCertificateFile(file: File): Future[Seq[X509Certificate]] =
    readFileContents(file) map validateExternalCertificate recover failFileValidation("certificate")

  /**
   * An unencrypted PEM private key, in PKCS#1 or PKCS#8 form.
   */
  def validatePrivateKey(privateKey: String): PrivateKey = {
    if (privateKey.length > EncryptionUtils.maxTextSize) throw new BadRequestException("Private key is not valid. The maximum size is 60K")
    val converter = new JcaPEMKeyConverter
    asBadRequest(new PEMParser(new StringReader(privateKey)).readObject()) match {
      case keyPair: PEMKeyPair => asBadRequest(converter.getPrivateKey(keyPair.getPrivateKeyInfo))
      case keyInfo: PrivateKeyInfo => asBadRequest(converter.getPrivateKey(keyInfo))
      case null => throw new BadRequestException("No private key was found")
      case _ => throw new BadRequestException("Private key is not valid. An unencrypted PEM private key is expected")
    }
  }

  def validatePrivateKeyFile(file: File): Future[PrivateKey] =
    readFileContents(file) map validatePrivateKey recover failFileValidation("private key")

  /**
   * Replaces the key pair with the given key and its certificate chain; returns the leaf certificate.
   */
  def importExternalCertificate(certificates: Seq[X509Certificate], privateKey: PrivateKey): Certificate = {
    if (!keyPairMatches(privateKey, certificates.head.getPublicKey))
      throw new BadRequestException("The private key does not belong to the certificate")
    logger.info(s"installing the external certificate ${certificates.head.getSubjectX500Principal}")
    setKeyEntryAndSave(privateKey, certificates)
    certificates.head
  }

  /**
   * The served certificate when a CA signed it.
   */
  def signedCertificate: Option[CertificateResponse] = currentCertificate filterNot isSelfSigned map (CertificateResponse(_))

  /**
   * The served certificate when it is self-signed.
   */
  def selfCertificate: Option[CertificateResponse] = currentCertificate filter isSelfSigned map (CertificateResponse(_))

  protected def currentCertificate: Option[X509Certificate] =
    Option(keyStore.getCertificateChain(keyAlias)).flatMap(_.headOption).map(_.asInstanceOf[X509Certificate])

  protected def isSelfSigned(certificate: X509Certificate): Boolean =
    certificate.getSubjectX500Principal == certificate.getIssuerX500Principal && Try(certificate.verify(certificate.getPublicKey)).isSuccess

  private def samePublicKey(a: PublicKey, b: PublicKey): Boolean = a.getEncoded sameElements b.getEncoded

  /**
   * Signs random bytes with the private key and checks the signature with the public key.
   */
  private def keyPairMatches(privateKey: PrivateKey, publicKey: PublicKey): Boolean = Try {
    val algorithm = privateKey.getAlgorithm match {
      case "EC" => "SHA256withECDSA"
      case other => s"SHA256with$other"
    }
    val data = new Array[Byte](32)
    new SecureRandom().nextBytes(data)
    val signer = Signature.getInstance(algorithm)
    signer.initSign(privateKey)
    signer.update(data)
    val signature = signer.sign()
    val verifier = Signature.getInstance(algorithm)
    verifier.initVerify(publicKey)
    verifier.update(data)
    verifier.verify(signature)
  }.getOrElse(false)

  private def setKeyEntryAndSave(privateKey: PrivateKey, certificates: Seq[X509Certificate]): Unit = {
    keyStore.setKeyEntry(keyAlias, privateKey, keyStorePassword.toCharArray, certificates.toArray[Certificate])
    saveKeyStoreFile(keyStore, keyStoreFileName, keyStorePassword)
  }

  private def selfSignedCertificate(commonName: String, keyPair: KeyPair): X509Certificate =
    new JcaX509CertificateConverter().getCertificate(
      EncryptionUtils.generateSelfSignCertificate(s"CN=$commonName", keyPair, alternativeNames = Seq(commonName)))

  private def certificateSigningRequest(commonName: String, keyPair: KeyPair): String = {
    val extensions = new ExtensionsGenerator
    extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, commonName)))
    val request = new JcaPKCS10CertificationRequestBuilder(new X500NameBuilder().addRDN(BCStyle.CN, commonName).build(), keyPair.getPublic)
      .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
      .build(new JcaContentSignerBuilder("SHA256WITHRSA").build(keyPair.getPrivate))
    EncryptionUtils.toPem(request.getEncoded, "CERTIFICATE REQUEST")
  }
}
