/*
 * Manages the trust stores that hold user-added trusted certificates, and serializes changes to
 * them through a single actor. Callers go through TrustedCertificateManager, which asks the actor.
 * The actor calls TrustStoreModule, which writes each change to two keystore files: a full trust
 * store and a user-only store holding just the added entries. The actor keeps in-memory
 * pending-install and pending-delete state so listings can tag certificates that have changed.
 * Both store files must exist before TrustStoreModule's lazy stores are first read, which
 * constructTrustStoresIfNonExistent ensures.
 */
package com.soltevo.oncloud.modules.keystore

import java.io.{File, FileOutputStream}
import java.security.KeyStore
import java.security.cert.{Certificate, X509Certificate}

import akka.actor.Status.Failure
import akka.actor.{ActorRef, OccmActor, Props}
import akka.pattern.ask
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.rest.keystore.{TrustedCertificateResponse, TrustedCertificateStatus}
import com.soltevo.oncloud.rest.keystore.TrustedCertificateStatus.TrustedCertificateStatus
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.futures.{ Success => AppSuccess }
import com.soltevo.oncloud.server.OccmServer
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import KeyStoreModuleOperations._
import akka.util.Timeout

import scala.collection.JavaConversions._
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.sys.process._

/**
 * Messages the actor accepts, along with the name that TrustedCertificateManager uses to look the
 * actor up by path.
 */
object TrustedCertificatesActor {
  val ACTOR_NAME = "TrustedCertificatesActorActor"

  def props() = Props(classOf[TrustedCertificatesActor])

  case class GetUserTrustedCertificates(requestContext: RequestContext) extends OccmActorMessage

  case class DeleteTrustedCertificate(requestContext: RequestContext, alias: String) extends OccmActorMessage

  case class InstallTrustedCertificate(requestContext: RequestContext, certificate: X509Certificate) extends OccmActorMessage

}

/**
 * Processes one message at a time, so reads and writes of the pending state and store updates
 * never interleave inside this actor.
 */
class TrustedCertificatesActor extends OccmActor with Loggable {
  import TrustedCertificatesActor._

  /**
   * Aliases imported since this actor started, reported as PENDING_INSTALLED instead of ACTIVE.
   */
  var pendingInstalled: Set[String] = Set()
  /**
   * Responses for certificates already removed from the stores, appended to every listing so
   * deleted entries stay visible as PENDING_DELETED.
   */
  var pendingDeleted: Seq[TrustedCertificateResponse] = Seq()

  lazy val trustStoreModule = KeyStoreModuleOperations.trustStoreModule

  override def receive = {
    case GetUserTrustedCertificates(requestContext) =>
      // Each alias in the user store gets its status from pendingInstalled, so a certificate
      // imported through this actor is listed as PENDING_INSTALLED and any other one as ACTIVE.
      val updatedUserCerts = trustStoreModule.userTrustedCertificates map { trustedCert =>
        val status = if (pendingInstalled.contains(trustedCert.alias))
          TrustedCertificateStatus.PENDING_INSTALLED
        else
          TrustedCertificateStatus.ACTIVE
        buildTrustedCertificateResponse(trustedCert.alias, status, trustedCert.certificate)
      }
      // The removed entries no longer exist in the user store, so they are added here after the
      // live ones.
      sender ! (updatedUserCerts ++ pendingDeleted).toList

    case DeleteTrustedCertificate(requestContext, certId) =>
      try {
        val deletedTrustedCert = trustStoreModule.deleteTrustedCertificate(certId)
        // Deleting a certificate that is still pending install just drops it from that set and
        // records no PENDING_DELETED entry, so it leaves the listing entirely.
        if (pendingInstalled.contains(certId))
          pendingInstalled -= certId
        else {
          val deletedCertResp = buildTrustedCertificateResponse(certId, TrustedCertificateStatus.PENDING_DELETED, deletedTrustedCert.certificate)
          pendingDeleted = pendingDeleted :+ deletedCertResp
        }
        sender ! AppSuccess
      } catch {
        case ex: Exception =>
          // Any exception from the store is wrapped in a Status.Failure, which makes the asker's
          // future fail with BadRequestException.
          sender ! Failure(new BadRequestException("Failed to delete trusted certificate from trust store", ex))
      }

    case InstallTrustedCertificate(requestContext, certificate) =>
      // The alias is chosen here rather than by the caller, so every import gets its own store
      // entry.
      val certId = generateAlias
      try {
        val cert = trustStoreModule.importTrustedCertificate(certificate, certId)
        pendingInstalled += certId
        sender ! buildTrustedCertificateResponse(certId, TrustedCertificateStatus.PENDING_INSTALLED, cert)
      } catch {
        case ex: Exception =>
          sender ! Failure(new BadRequestException("Failed to import trusted certificate to trust store", ex))
      }

    case _ =>
      logger.warn("Unknown message received. Ignoring")
  }

  protected def buildTrustedCertificateResponse(alias: String, status: TrustedCertificateStatus, certificate: Certificate): TrustedCertificateResponse = {
    TrustedCertificateResponse(alias, status, certificate)
  }

  /**
   * Prefixes a random id and lowercases the result, so an id "AB12" becomes the alias "cert-ab12".
   */
  protected def generateAlias: String = {
    s"cert-${RandomUtils.nextId()}".toLowerCase
  }

}

/**
 * Sends requests to the actor with ask and casts each reply to the expected type; validation calls
 * go straight to TrustStoreModule.
 */
class TrustedCertificateManager {
  implicit lazy val akkaTimeout: Timeout = SettingsCache.defaultTimeout
  implicit lazy val ec: ExecutionContextExecutor = OccmServer.actorSystem.dispatcher
  import com.soltevo.oncloud.modules.keystore.TrustedCertificatesActor._

  /**
   * Finds the actor by its path under the user guardian; resolveOne fails the future if no actor
   * is running at that name.
   */
  lazy val trustedCertificatesActor: Future[ActorRef] = OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$ACTOR_NAME").
    resolveOne()

  val trustStoreModule = KeyStoreModuleOperations.trustStoreModule

  def getUserTrustedCertificates(requestContext: RequestContext): Future[Seq[TrustedCertificateResponse]] = {
    (trustedCertificatesActor flatMap (_ ? GetUserTrustedCertificates(requestContext))).map(_.asInstanceOf[Seq[TrustedCertificateResponse]])
  }

  def deleteTrustedCertificate(requestContext: RequestContext, alias: String): Future[String] = {
    (trustedCertificatesActor flatMap (_ ? DeleteTrustedCertificate(requestContext, alias))).map(_.asInstanceOf[String])
  }

  def installTrustedCertificate(requestContext: RequestContext, certificate: X509Certificate): Future[TrustedCertificateResponse] = {
    (trustedCertificatesActor flatMap (_ ? InstallTrustedCertificate(requestContext, certificate))).map(_.asInstanceOf[TrustedCertificateResponse])
  }

  def validateTrustedCertificateFile(file: File): Future[X509Certificate] = {
    trustStoreModule.validateTrustedCertificateFile(file)
  }

  def validateDeleteTrustedCertificate(certificateId: String): Unit = {
    trustStoreModule.validateDeleteTrustedCertificate(certificateId: String)
  }

}

/**
 * Loads both keystores lazily from their files with one shared password, and writes both stores
 * back after every change.
 */
class TrustStoreModule extends DaoFactory with KeyStoreModuleOperations {

  lazy val trustStorePassword: String = OCCMProperties.mySqlPassword
  /**
   * Read once, on first access, so the file must exist by then; later changes are made to this
   * in-memory instance and saved from it.
   */
  lazy val trustStore: KeyStore = loadKeyStoreFile(trustStoreFileName, trustStorePassword)
  lazy val userTrustStore: KeyStore = loadKeyStoreFile(userTrustStoreFileName, trustStorePassword)

  def validateTrustedCertificateFile(file: File): Future[X509Certificate] = {
    readFileContents(file) map { cert =>
      validateTrustedCertificate(cert)
    } recover failFileValidation("certificate")
  }

  /**
   * Size is checked before parsing, and only the first certificate of the parsed chain is checked
   * for expiry and returned.
   */
  protected def validateTrustedCertificate(certificate: String): X509Certificate = {
    validateCertificateSize(certificate)
    val signedCertificate = convertToCertificateChain(certificate).head
    EncryptionUtils.validateCertificateNotExpired(signedCertificate)
    signedCertificate
  }

  def importTrustedCertificate(certificate: X509Certificate, alias: String): Certificate = {
    logger.info(s"Importing trusted certificate to alias $alias")
    setCertAndSave(certificate, alias)
    certificate
  }

  /**
   * Lists only the user store, so certificates that came from the base store in the full store are
   * never returned.
   */
  def userTrustedCertificates: Seq[TrustedCertificate] = {
    userTrustStore.aliases().toSeq map (alias => TrustedCertificate(alias, userTrustStore.getCertificate(alias)))
  }

  /**
   * Throws unless the id is a certificate entry in both stores, so ids from the base store alone
   * or key entries are treated as not found.
   */
  def validateDeleteTrustedCertificate(certificateId: String): Unit = {
    if (!trustStore.aliases().contains(certificateId) || !trustStore.isCertificateEntry(certificateId) ||
      !userTrustStore.aliases().contains(certificateId) || !userTrustStore.isCertificateEntry(certificateId))
      throw new ResourceNotFoundException(s"Certificate with id $certificateId not found in trust store")
  }

  def deleteTrustedCertificate(alias: String): TrustedCertificate = {
    logger.info(s"Deleting trusted certificate")
    val cert = trustStore.getCertificate(alias)
    // The entry is removed from both stores and both files are rewritten; the certificate is read
    // first so it can be returned afterwards.
    trustStore.deleteEntry(alias)
    userTrustStore.deleteEntry(alias)
    saveTrustStores()
    TrustedCertificate(alias, cert)
  }

  def constructUserTrustStore(): Unit = {
    logger.info(s"constructing user trust store")
    val newUserTrustStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    // Loading from a null stream creates an empty keystore, so the user store starts with no
    // entries.
    newUserTrustStore.load(null)
    saveTrustStore(newUserTrustStore, userTrustStoreFileName, trustStorePassword)
  }

  /**
   * Builds the full trust store from the JDK cacerts, or from the module's default store if
   * cacerts is missing, then copies every user store entry into it.
   */
  def constructTrustStore(): Unit = {
    logger.info(s"constructing occm trust store")
    // The JDK's cacerts is located relative to the resolved java binary
    val javaPath = "readlink -f /usr/bin/java" !! debugProcessLogger
    // Trimming removes the trailing newline, so "/opt/jdk/bin/java" becomes
    // "/opt/jdk/lib/security/cacerts".
    val defaultJavaTrustStorePath = javaPath.trim.replace("bin/java", "lib/security/cacerts")
    val defaultJavaTrustStorePassword = "changeit"
    logger.debug(s"default Java Trust Store Path: $defaultJavaTrustStorePath")
    val defaultJavaTrustStoreFile = new File(defaultJavaTrustStorePath)

    val (file, pass) = if (defaultJavaTrustStoreFile.exists()) {
      (defaultJavaTrustStorePath, defaultJavaTrustStorePassword)
    } else {
      logger.warn(s"default Java Trust Store File not found in $defaultJavaTrustStorePath, using default occm trust store")
      (defaultTrustStoreFileName, defaultTrustStorePassword)
    }

    val newTrustStore: KeyStore = loadKeyStoreFile(file, pass)
    // Reading userTrustStore here loads the user store file, so that file has to exist before this
    // runs.
    userTrustStore.aliases() foreach { alias =>
      val certificate = userTrustStore.getCertificate(alias)
      newTrustStore.setCertificateEntry(alias, certificate)
    }
    saveTrustStore(newTrustStore, trustStoreFileName, trustStorePassword)
  }

  /**
   * The user store is built first because constructTrustStore reads it; only files that are
   * missing are created, and existing files are left as they are.
   */
  def constructTrustStoresIfNonExistent(): Unit = {
    logger.info(s"checking whether trust stores exist")

    val userTrustStoreFile = new File(userTrustStoreFileName)
    if (!userTrustStoreFile.exists()) {
      constructUserTrustStore()
    }

    val trustStoreFile = new File(trustStoreFileName)
    if (!trustStoreFile.exists()) {
      constructTrustStore()
    }
  }

  /**
   * Writes the same alias to both stores, so a user certificate is always present in both, which
   * validateDeleteTrustedCertificate requires.
   */
  private def setCertAndSave(certificate: X509Certificate, alias: String) = {
    trustStore.setCertificateEntry(alias, certificate)
    userTrustStore.setCertificateEntry(alias, certificate)
    saveTrustStores()
  }

  private def saveTrustStores(): Unit = {
    saveTrustStore(trustStore, trustStoreFileName, trustStorePassword)
    saveTrustStore(userTrustStore, userTrustStoreFileName, trustStorePassword)
  }

  /**
   * Overwrites the whole file with the in-memory store; using closes the stream when done.
   */
  private def saveTrustStore(trustStore: KeyStore, fileName: String, password: String): Unit = {
    using(new FileOutputStream(fileName)) {
      fos => trustStore.store(fos, password.toCharArray)
    }
  }

}

/**
 * Pairs a keystore alias with the certificate stored under it.
 */
case class TrustedCertificate(alias: String, certificate: Certificate)
