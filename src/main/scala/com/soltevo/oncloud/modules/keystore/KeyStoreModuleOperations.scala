/*
 * Where the server's key store (its HTTPS key pair) and trust stores live, and the file and PEM
 * handling both modules share. The files are named relative to the working directory, as the web
 * server and the trust store module open them. On first use in a process the object creates the
 * ones that are missing, so a new machine starts with a self-signed key pair and the JDK's CA
 * certificates.
 */
package com.soltevo.oncloud.modules.keystore

import java.io.{ByteArrayInputStream, File, FileInputStream, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.encryption.{EncryptionUtils, InvalidCertificate, InvalidCertificateDate}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.using

import scala.collection.JavaConversions._
import scala.concurrent.{ExecutionContext, Future}
import scala.sys.process.ProcessLogger
import scala.util.control.NonFatal

trait KeyStoreModuleOperations extends Loggable {

  implicit lazy val ec: ExecutionContext = OccmActorServer.ec

  val keyStoreFileName = "occm.keystore"
  val trustStoreFileName = "occm.truststore"
  /**
   * Holds only the certificates users added, so the full trust store can be rebuilt from the JDK's
   * CA certificates plus these.
   */
  val userTrustStoreFileName = "occm-user.truststore"
  /**
   * The CA certificates of the JDK this server runs on, used when the one /usr/bin/java points to
   * cannot be found.
   */
  val defaultTrustStoreFileName: String = new File(System.getProperty("java.home"), "lib/security/cacerts").getPath
  val defaultTrustStorePassword = "changeit"

  val debugProcessLogger = ProcessLogger(out => logger.debug(out), err => logger.debug(err))

  def loadKeyStoreFile(fileName: String, password: String): KeyStore = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    using(new FileInputStream(fileName)) { in =>
      keyStore.load(in, password.toCharArray)
    }
    keyStore
  }

  def saveKeyStoreFile(keyStore: KeyStore, fileName: String, password: String): Unit = {
    using(new FileOutputStream(fileName)) { out =>
      keyStore.store(out, password.toCharArray)
    }
  }

  def readFileContents(file: File): Future[String] = Future {
    new String(Files.readAllBytes(file.toPath), UTF_8)
  }

  /**
   * For recover on a file validation: a refusal stays as it is, any other failure (unreadable file,
   * unparsable content) becomes a refusal that names the kind of file.
   */
  def failFileValidation(fileType: String): PartialFunction[Throwable, Nothing] = {
    case e: BadRequestException => throw e
    case NonFatal(e) => throw new BadRequestException(s"The $fileType file is not valid: ${e.getMessage}", e)
  }

  def validateCertificateSize(certificate: String): Unit = {
    if (certificate.length > EncryptionUtils.maxTextSize) throw new BadRequestException("Certificate is not valid. The maximum size is 60K")
  }

  /**
   * Every certificate in the PEM text, in the order written.
   */
  def convertToCertificateChain(certificate: String): Seq[X509Certificate] = {
    val certificates = asBadRequest {
      CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certificate.trim.getBytes(UTF_8))).toList
    }
    if (certificates.isEmpty) throw new BadRequestException("No certificate was found")
    certificates.map(_.asInstanceOf[X509Certificate])
  }

  /**
   * The certificate checks of EncryptionUtils and the JDK fail with their own exceptions; a caller
   * gets them as a refusal of the request.
   */
  def asBadRequest[T](validation: => T): T = try validation catch {
    case e: BadRequestException => throw e
    case e: InvalidCertificate => throw new BadRequestException(e.message, e)
    case e: InvalidCertificateDate => throw new BadRequestException(s"${e.message}${new java.util.Date(e.date)}", e)
    case NonFatal(e) => throw new BadRequestException(s"Certificate is not valid: ${e.getMessage}", e)
  }
}

object KeyStoreModuleOperations extends KeyStoreModuleOperations {

  def trustStoreFileAbsolutePath: String = new File(trustStoreFileName).getAbsolutePath

  private lazy val keyStoreOnDisk: Unit = new KeyStoreModule().constructKeyStoreIfNonExistent()

  private lazy val trustStoresOnDisk: Unit = new TrustStoreModule().constructTrustStoresIfNonExistent()

  /**
   * A new module on every call, reading the key store file as it is now.
   */
  def keyStoreModule: KeyStoreModule = {
    keyStoreOnDisk
    new KeyStoreModule
  }

  def trustStoreModule(): TrustStoreModule = {
    trustStoresOnDisk
    new TrustStoreModule
  }
}
