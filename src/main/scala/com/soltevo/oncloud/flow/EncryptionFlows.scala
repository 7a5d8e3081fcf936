/*
 * Drives the cluster encryption lifecycle by chaining calls on the injected
 * EncryptionFlowExecutor, which does all the actual cluster work. Each multi-step method sequences
 * executor futures in a for-comprehension, so a step starts only after the previous one succeeds,
 * and the first failed future fails the whole flow. The class holds no state of its own; the
 * executor is its only shared dependency. Initial setup and client certificate renewal share the
 * same path: create a CSR request, generate the CSR, sign it, then install the certificate.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.EncryptionFlowExecutor
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.encryption.model.{CertificationInfo, KeyManager, KeyManagerCaCertificate}
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.futures.Success

import scala.concurrent.Future

/**
  * This defines the encryption related flows
  */
class EncryptionFlows(
                       protected val executor: EncryptionFlowExecutor
                     ) extends BaseClient {

  /**
    * This setup encryption in the cluster
    *
    * @param encryptionInfo Encryption info
    * @return Future(String)
    */
  def setupEncryption(encryptionInfo: OntapEncryptionInfo): Future[String] = {
    // The CSR request is used twice, by generateCsr and later by installClientCertificate, so the
    // installed certificate is matched to the request it came from. Step results are dropped and
    // the flow yields Success.
    for {
      csrReq <- executor.createCsrRequest(encryptionInfo)
      csr <- executor.generateCsr(csrReq)
      certificate <- executor.signCsr(csr, encryptionInfo.activeDelegateInfo)
      _ <- executor.installClientCertificate(csr, certificate, csrReq)
      _ <- executor.setupKeyManager()
      // The key manager CA certificate is installed after setupKeyManager and before
      // addKeyManagers.
      _ <- executor.installKeyManagerCaCertificate(encryptionInfo.keyManagerCaCertificate.certificate)
      _ <- executor.addKeyManagers(encryptionInfo.keyManagers)
    } yield Success
  }

  /**
    * This updates the client certificate against the cluster
    *
    * @param occmKeyManagers        Key managers associated with the occm
    * @param activeCertificateInfo  Active certificate information
    * @return Future(CertificateResponse)
    */
  def updateClientCertificate(
                               occmKeyManagers: Seq[KeyManager],
                               activeCertificateInfo: CertificationInfo
                             ): Future[Messages.CertificateResponse] = {
    // This is the same CSR chain as setupEncryption, but the request is built from occmKeyManagers
    // and signed with activeCertificateInfo.
    for {
      csrReq <- executor.createCsrForUpdateClientCertificate(occmKeyManagers)
      csr <- executor.generateCsr(csrReq)
      certificate <- executor.signCsr(csr, activeCertificateInfo)
      // Existing client certificates are deleted only after signing succeeds, so a failure while
      // creating or signing the CSR leaves them in place.
      _ <- executor.deleteExistingClientCertificates()
      newCert <- executor.installClientCertificate(csr, certificate, csrReq)
      // The flow returns the installClientCertificate response; the result of setupKeyManager is
      // discarded.
      _ <- executor.setupKeyManager()
    } yield newCert
  }

  /**
    * This deletes the existing key manager ca certificate and install another.
    *
    * @param newKeyManagerCaCertificate New key manager ca certificate
    * @return Future(KeyManagerCaCertificate)
    */
  def updateKeyManagerCaCertificate(
                                     newKeyManagerCaCertificate: KeyManagerCaCertificate
                                   ): Future[KeyManagerCaCertificate] = {
    for {
      _ <- executor.deleteExistingKeyManagerCaCertificate()
      // The new CA certificate is installed only after the old one has been deleted. The method
      // returns its own argument, not an executor result.
      _ <- executor.installKeyManagerCaCertificate(newKeyManagerCaCertificate.certificate)
      // Re-add the key managers after installing the new key manager ca certificate
      _ <- executor.reAddKeyManagers()
    } yield newKeyManagerCaCertificate
  }

  /**
    * This add key manager to the cluster
    *
    * @param keyManager New key manager to be added
    * @return Future(KeyManager)
    */
  def addKeyManager(keyManager: KeyManager): Future[KeyManager] = {
    // This hands the call straight to the executor, with no surrounding chain.
    executor.addKeyManager(keyManager)
  }

  /**
    * This delete key manager from the cluster
    *
    * @param keyManagerIp Ip address of the key manager to be deleted
    * @return Future(String)
    */
  def deleteKeyManager(keyManagerIp: String): Future[String] = {
    // The key manager is identified only by its IP string.
    executor.deleteKeyManager(keyManagerIp)
  }
}
