/*
 * Declares the encryption operations for a VSA working environment, plus a companion that holds
 * shared value types and a factory that builds EncryptionModuleImpl. Most operations come in
 * validation/action pairs: the validation method takes the environment's pending status check and
 * yields the value that its action then consumes. Setup follows the same shape, since
 * validateOntapEncryptionCanBeSetup produces the OntapEncryptionInfo that setupEncryption
 * receives. The certificate-signing-request and certificate storage methods return plain values,
 * unlike the Future-based cluster calls.
 */
package com.soltevo.oncloud.modules.encryption

import com.soltevo.oncloud.modules.encryption.model._
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.vsa.OntapEncryption
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.zapi.Messages.CertificateResponse
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

object EncryptionModule {

  /**
   * Bundles the key managers, key-manager CA certificate and active certificate details that
   * setupEncryption receives.
   */
  case class OntapEncryptionInfo(keyManagers: Seq[KeyManager], keyManagerCaCertificate: KeyManagerCaCertificate, activeDelegateInfo: CertificationInfo)

  case class ClientAuthentication private[encryption](userNameField: String, userNameValue: String)

  /**
   * Builds a fresh EncryptionModuleImpl on every call; no instance is cached here.
   */
  def apply(): EncryptionModule = new EncryptionModuleImpl()
}

trait EncryptionModule {

  def validateOntapEncryptionCanBeSetup(ontapEncryption: Option[OntapEncryption], vsaMetadataRequest: VsaMetadataRequest): Future[Option[EncryptionModule.OntapEncryptionInfo]]

  /**
    * Setup encryption on cluster
    */
  def setupEncryption(vsa: VsaWorkingEnvironment, instanceId: String, ontapEncryptionInfo: EncryptionModule.OntapEncryptionInfo, clusterManagementPrimaryAddress: String, clusterManagementPort: String, subnetCidrBlock: String): Future[String]

  /**
   * The returned certificate is the argument updateVsaKeyManagerCACertificateAction expects, and
   * addKeyManagerValidation pairs with addKeyManagerAction the same way.
   */
  def updateVsaKeyManagerCACertificateValidation(we: VsaWorkingEnvironment, weStatusOnFuture: Future[ValidationResult], keyManagerCaCertificateId: String): Future[KeyManagerCaCertificate]

  def updateVsaKeyManagerCACertificateAction(we: VsaWorkingEnvironment, newKeyManagerCaCertificate: KeyManagerCaCertificate): Future[KeyManagerCaCertificate]

  def addKeyManagerValidation(we: VsaWorkingEnvironment, weStatusOnFuture: Future[ValidationResult], keyManagerIp: String): Future[KeyManager]

  def addKeyManagerAction(we: VsaWorkingEnvironment, keyManager: KeyManager): Future[KeyManager]

  def deleteKeyManagerValidation(we: VsaWorkingEnvironment, weStatusOnFuture: Future[ValidationResult]): Future[String]

  def deleteKeyManagerAction(we: VsaWorkingEnvironment, keyManagerIp: String): Future[String]

  def ontapEncryptedByVsaWe(vsa: VsaWorkingEnvironment): Future[Boolean]

  /**
   * Returns a plain Boolean from the given Instance, unlike the Future-based
   * ontapEncryptedByVsaWe.
   */
  def ontapEncryptedByInstance(instance: Instance): Boolean

  /**
   * Its result carries exactly the certificate and key managers that
   * updateVsaClientCertificateAction takes.
   */
  def updateVsaClientCertificateValidation(we: VsaWorkingEnvironment, weStatusOnFuture: Future[ValidationResult]): Future[UpdateVsaClientCertificateValidationResponse]

  def updateVsaClientCertificateAction(we: VsaWorkingEnvironment, activeCertificateInfo: CertificationInfo, keyManagers: Seq[KeyManager]): Future[CertificateResponse]

  def lastPendingCsr(): Option[String]

  def generateAndPersistCsr(email: String): Future[CertificationInfo]

  def saveCertificate(occmCertificate: String): CertificationInfo

  def activeCertificate(): Option[CertificationInfo]

  def actionsRequired(vsa: VsaWorkingEnvironment, aggregates: Seq[AggregateResponse]): Future[Option[ActionRequired]]

}
