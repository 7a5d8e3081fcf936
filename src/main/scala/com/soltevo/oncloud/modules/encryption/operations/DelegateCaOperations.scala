/*
 * Manages the server's certificate records: reading the active one, installing a signed
 * certificate, returning the newest pending signing request, and creating a new key pair with its
 * signing request. A signed certificate is matched to its stored record by the Base64 form of its
 * public key. That record is the one generateAndPersistCsr saved with the same encoding.
 * Installing a certificate activates that record and deletes every other one.
 */
package com.soltevo.oncloud.modules.encryption.operations

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.modules.encryption.{EncryptionUtils, InvalidCertificate}
import com.soltevo.oncloud.modules.encryption.model.CertificationInfo
import com.soltevo.oncloud.server.OccmServer
import com.soltevo.oncloud.server.OccmServer.ec

import scala.concurrent.Future

class DelegateCaOperations extends DaoFactory {

  lazy val configDao: ConfigDao = new ConfigDao(OccmServer.actorSystem)

  def activeCertificate(): Option[CertificationInfo] = {
    makeCertificationInfoDao().activeCertificationInfo()
  }

  /**
   * All the lookups, field changes and deletions below run inside one inTransaction call.
   */
  def saveCertificate(occmCertificate: String): CertificationInfo = inTransaction { _ =>

    // A pasted signing request is rejected here with a specific message before any decoding is
    // tried.
    if (occmCertificate.startsWith("-----BEGIN CERTIFICATE REQUEST-----")) {
      throw new InvalidCertificate("You have entered a certificate signing request (CSR). You must enter a signed certificate. Get the CSR signed by a root CA, and then enter the signed certificate.", None)
    }

    val decodedCertificate = EncryptionUtils.decodeAndValidateCertificate(occmCertificate, errorMessage = "Certificate installation")

    val publicKey: String = EncryptionUtils.base64Encode(decodedCertificate.getPublicKey().getEncoded())

    // Finds the record created for this key pair, because its stored public key was encoded the
    // same way.
    val certificationInfo: CertificationInfo = makeCertificationInfoDao().certificationInfoByPublicKey(publicKey)
    certificationInfo.certificate = occmCertificate
    certificationInfo.active = true

    // Keeps only this record, identified by its publicId, so a single certificate record remains
    // afterwards.
    makeCertificationInfoDao().deleteCertificationInfosButActive(publicId = certificationInfo.publicId)
    certificationInfo
  }

  /**
   * An empty pending list gives None. Otherwise the last entry's request is returned.
   */
  def lastPendingCsr (): Option[String] = makeCertificationInfoDao().pendingCertificationInfos() match {
    case Nil => None
    case xs => Some(xs.last.getCsr)
  }

  def generateAndPersistCsr(email: String): Future[CertificationInfo] = {

    // Site is read first, then company. If either read fails, the Future fails and nothing is
    // saved. The key pair is only generated after both values arrive.
    val certificateInfoF = for {
      site <- configDao.getString(ConfigPaths.SITE)
      company <- configDao.getString(ConfigPaths.COMPANY)
      keyPair = EncryptionUtils.keyGen().generateKeyPair()
    } yield {
      CertificationInfo(publicKey = EncryptionUtils.base64Encode(keyPair.getPublic.getEncoded),
        privateKey = EncryptionUtils.base64Encode(keyPair.getPrivate.getEncoded),
        csr = EncryptionUtils.generateCsr(keyPair, commonName = "OCCM", email, company, site))
    }

    val dao = makeCertificationInfoDao()
    // The record is only saved once the certificate Future succeeds.
    certificateInfoF.map(dao.save(_))
  }
}
