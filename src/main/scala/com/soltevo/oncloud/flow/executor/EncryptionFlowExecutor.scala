/*
 * Declares the steps for setting up ONTAP external key-manager encryption, as futures that a flow
 * can chain. A CSR request is built, then generated; the response is signed and installed as the
 * client certificate. The key-manager CA certificate is installed and the key managers are added;
 * other steps remove, re-add or replace them.
 */
package com.soltevo.oncloud.flow.executor

import scala.concurrent.Future

import com.soltevo.oncloud.modules.encryption.model._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.simplicator.client.zapi.Messages._

trait EncryptionFlowExecutor {
  
  def createCsrRequest(encryptionInfo: OntapEncryptionInfo): Future[GenerateCsrRequest]
  
  def generateCsr(request: GenerateCsrRequest): Future[GenerateCsrResponse]
  
  def signCsr(csrResponse: GenerateCsrResponse, activeCertificateInfo: CertificationInfo): Future[String]
  
  /**
   * Needs the original request, its generated response, and the signed certificate string from
   * signCsr.
   */
  def installClientCertificate(
    csrResponse: GenerateCsrResponse,
    certificate: String,
    csrRequest: GenerateCsrRequest): Future[CertificateResponse]
  
  def setupKeyManager(): Future[String]
  
  def installKeyManagerCaCertificate(certificate: String): Future[String]
  
  def addKeyManagers(keyManagers: Seq[KeyManager]): Future[String]
  
  def deleteKeyManagers(): Future[String]
  
  /**
   * Builds the CSR request for a client certificate update from the given key managers.
   */
  def createCsrForUpdateClientCertificate(occmKeyManagers: Seq[KeyManager]): Future[GenerateCsrRequest]
  
  def deleteExistingClientCertificates(): Future[String]
  
  def deleteExistingKeyManagerCaCertificate(): Future[String]
  
  def reAddKeyManagers(): Future[String]
  
  /**
   * Returns the added KeyManager so that calls can be chained per manager.
   */
  def addKeyManager(keyManager: KeyManager): Future[KeyManager]
  
  def deleteKeyManager(keyManagerIp: String): Future[String]
  
  def clientCertificateCommonName(): Future[String]
  
}
