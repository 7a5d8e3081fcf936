/*
 * Checks whether an optional ONTAP encryption request can be set up, and turns it into an
 * OntapEncryptionInfo holding the resolved key managers, the key manager CA certificate and the
 * active delegate CA info. validateOntapEncryptionCanBeSetup first gets the supported instance
 * types for the requested ONTAP version as a Future. It then runs blocking DAO lookups and checks
 * inside a Try, so any BadRequestException fails the returned Future. No config or DAO call is
 * made when no encryption is requested.
 */
package com.soltevo.oncloud.modules.encryption.operations

import java.util.Date

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.model.{KeyManager, KeyManagerCaCertificate}
import com.soltevo.oncloud.modules.encryption.EncryptionModule.{ClientAuthentication, OntapEncryptionInfo}
import com.soltevo.oncloud.modules.encryption.EncryptionUtils
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.vsa.OntapEncryption
import com.soltevo.oncloud.rs.common.exception.BadRequestException

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class EncryptionValidator private[encryption] ()(implicit actorSystem: ActorSystem, ec: ExecutionContext) extends DaoFactory {

  import EncryptionValidator._

  lazy val configService = ConfigService

  def encryptionSupportedInstanceTypes(ontapVersion: String): Future[Seq[String]] = {
    configService.encryptionSupportedInstanceTypes(ontapVersion)
  }

  def validateOntapEncryptionCanBeSetup(ontapEncryption: Option[OntapEncryption], vsaMetadataRequest: VsaMetadataRequest): Future[Option[OntapEncryptionInfo]] = {

    // Gives None when either the username field or the value is null, so all key managers without
    // credentials compare as equal.
    val keyManagerClientAuthentication: KeyManager => Option[ClientAuthentication] = { keyManager =>
      Option(keyManager.usernameField).flatMap(userNameField =>
        Option(keyManager.usernameValue).map(userNameValue => ClientAuthentication(userNameField, userNameValue)))
    }

    // Curried so the request is bound first and the instance types come once the config lookup
    // completes; the checks run in order, so the first failure decides the message.
    val encryptionInfoValidation =
      (encryptionInfo: OntapEncryption) => (supportedInstanceTypes: Seq[String]) => Try {
        if(encryptionInfo.keyManagerCaCertificateId == null)
          throw new BadRequestException("Ontap encryption cannot be applied without specifying a ca certificate id")

        val kmCaCertificate: KeyManagerCaCertificate = makeKeyManagerCaCertificateDao().getByPublicId(encryptionInfo.keyManagerCaCertificateId).getOrElse(
          throw new BadRequestException(s"Could not find key manager CA certificate with public id ${encryptionInfo.keyManagerCaCertificateId}"))

        if(encryptionInfo.keyManagerIds == null)
          throw new BadRequestException("At least one key manager must be selected to setup ONTAP encryption")

        // One DAO call per id; a single unknown id aborts the whole validation.
        val keyManagers: Seq[KeyManager] = for (publicId <- encryptionInfo.keyManagerIds) yield
          makeKeyManagerDao().getByPublicId(publicId).getOrElse(throw new BadRequestException(s"Could not find key manager with public id $publicId"))

        // Compares Option values: two managers without credentials plus one with a username pair
        // give two distinct values, so the request is rejected.
        if (keyManagers.map(keyManagerClientAuthentication).distinct.size > 1)
          throw new BadRequestException("Key manager client authentication fields should be the same for all selected key managers")

        // An empty id list passes the check above with zero distinct values and is caught here.
        if (keyManagers.size < 1)
          throw new BadRequestException("At least one key manager must be selected to setup ONTAP encryption")

        // Five existing ids still fail here.
        if (keyManagers.size > 4)
          throw new BadRequestException("Up to 4 key managers may be selected when setting up ONTAP encryption")

        val delegateCAInfo = makeCertificationInfoDao().activeCertificationInfo()
          .getOrElse(throw new BadRequestException("Could not find OCCM delegate CA certificate"))

        /* Make sure occm certificate and key manager certificate are valid in terms of time */
        validateCertificate(delegateCAInfo.certificate, occmCaDesc)
        // The time checks come after the id lookups, so an unknown id is reported before an
        // expired certificate.
        validateCertificate(kmCaCertificate.certificate, keyManagerCaDesc)

        // A null or empty list means the version has no encryption support at all, a different
        // error from an unsupported instance type.
        if (null == supportedInstanceTypes || supportedInstanceTypes.isEmpty)
          throw new BadRequestException(s"ONTAP version ${vsaMetadataRequest.ontapVersion} doesn't support encryption")
        else
        if (supportedInstanceTypes contains vsaMetadataRequest.instanceType)
          OntapEncryptionInfo(keyManagers, kmCaCertificate, delegateCAInfo)
        else
          throw new BadRequestException(s"Instance type ${vsaMetadataRequest.instanceType} is not valid for ONTAP encryption")
      }

    // An absent request succeeds with None.
    ontapEncryption.fold(Future.successful(Option.empty[OntapEncryptionInfo])) { ontapEncRequest =>
      for {
        supportedInstanceTypes <- encryptionSupportedInstanceTypes(vsaMetadataRequest.ontapVersion)
        ontapEncryptionInfo <- tryToFuture(encryptionInfoValidation(ontapEncRequest)(supportedInstanceTypes))
      } yield Some(ontapEncryptionInfo)
    }
  }

  /**
   * The description appears in the decode error and, capitalized, in the time errors; for example,
   * a notAfter before now with "key manager CA" gives "Key manager CA certificate expired."
   */
  def validateCertificate(certificate: String, certificateType: String) {
    val certificateX509 = EncryptionUtils.decodeCertificate(certificate, s"Illegal $certificateType certificate")
    val currentTime = new Date
    if (certificateX509.getNotAfter.before(currentTime))
      throw new BadRequestException(s"${ certificateType.capitalize } certificate expired.")

    if (certificateX509.getNotBefore.after(currentTime))
      throw new BadRequestException(s"${ certificateType.capitalize } certificate is not yet valid.")
  }
}

/**
 * These descriptions are built into the error messages, so changing them changes the user-facing
 * text.
 */
object EncryptionValidator {
  val occmCaDesc = "OCCM delegate CA"
  val keyManagerCaDesc = "key manager CA"
}
