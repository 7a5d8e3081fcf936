/*
 * Drives encryption setup on a VSA working environment by turning high-level flow steps into ZAPI
 * calls against that one system. A client certificate goes through a fixed chain: createCsrRequest
 * or createCsrForUpdateClientCertificate builds the request, generateCsr has ONTAP produce the CSR
 * and private key, signCsr signs it, and installClientCertificate installs it and waits until it
 * is listed. Key manager methods read the current key managers before they add or remove any, so
 * duplicates and removing the last one are rejected. Company name, certificate validity and key
 * manager port come from the shared ConfigDao.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.common.vsa.OperationsData.AddressAndPort
import com.soltevo.oncloud.config.OCCMContextImplicit
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.encryption._
import com.soltevo.oncloud.modules.encryption.model.{CertificationInfo, KeyManager}
import com.soltevo.oncloud.modules.encryption.operations.{CertificatesOperations, KeyManagersOperations}
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils.ipInCidr
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.net.util.SubnetUtils
import org.bouncycastle.asn1.x500.style.{BCStyle, IETFUtils}
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder

import scala.concurrent.Future
import scala.util.Try

abstract class BaseEncryptionFlowExecutor(vsa: VsaWorkingEnvironment) extends EncryptionFlowExecutor with ZapiClient with AwsClient {

  import OCCMContextImplicit._

  /**
   * Shared helpers used by every step: certificate work, key manager add and delete, and
   * configuration lookups for COMPANY, CERTIFICATE_VALIDITY_PERIOD_DAYS and KEY_MANAGER_PORT.
   */
  val certificatesOperations = new CertificatesOperations
  val keyManagersOperations = new KeyManagersOperations
  val configurationDao = new ConfigDao(actorSystem)

  /**
   * The CSR is built for the first configured key manager only; an empty keyManagers list makes
   * head throw, so the returned future fails.
   */
  override def createCsrRequest(encryptionInfo: OntapEncryptionInfo): Future[GenerateCsrRequest] = {
    for {
      commonName <- clientCertificateCommonName
      company <- configurationDao.getString(COMPANY)
    } yield certificatesOperations.generateCsr(commonName, vsa.creatorUser.email, company, vsa.tenant.name, encryptionInfo.keyManagers.head)
  }

  override def generateCsr(request: Messages.GenerateCsrRequest): Future[Messages.GenerateCsrResponse] =
    this.zapiClient.generateCsr(vsa.zapiCredentials, request)

  /**
   * activeCertificateInfo supplies the signing certificate, and the validity period in days is
   * read from configuration on every call.
   */
  override def signCsr(csrResponse: GenerateCsrResponse, activeCertificateInfo: CertificationInfo): Future[String] =
    configurationDao.getInt(CERTIFICATE_VALIDITY_PERIOD_DAYS) map { certificateValidityPeriodDays =>
      certificatesOperations.signCsr(csrResponse.csr, activeCertificateInfo, certificateValidityPeriodDays)
    }

  /**
   * The wait matches on certificate type client plus the common name from the original request, so
   * csrRequest must be the same request that produced csrResponse.
   */
  override def installClientCertificate(csrResponse: GenerateCsrResponse, certificate: String, csrRequest: GenerateCsrRequest): Future[CertificateResponse] =
    for {
      _ <- this.zapiClient.installClientCertificate(vsa.zapiCredentials, InstallClientCertificateRequest(certificate, csrResponse.privateKey))
      // describeCertificates yields an Option of the matching certificate, and Workflow.monitor
      // gets the RuntimeException to fail with if it never appears.
      certificate <- Workflow.monitor(this.zapiClient.describeCertificates(vsa.zapiCredentials).map {
        _.find { cert =>
          cert.certificateType == CertificateType.client && cert.commonName == csrRequest.commonName
        }
      }, onTimeout = new RuntimeException("Timeout reached while waiting for client certificate to be installed"))
    } yield certificate

  override def installKeyManagerCaCertificate(certificate: String)
  : Future[String] = {
    // extracts the CN of the CA certificate's subject, without spaces
    def commonNameF: Future[String] = Future.tryInFuture {
      val serverCaCertificate = EncryptionUtils.decodeCertificate(certificate, "Illegal key manager CA certificate")

      val x500name = new JcaX509CertificateHolder(serverCaCertificate).getSubject
      // Only the first CN RDN is used; a subject with no CN fails the future with
      // InvalidCertificate before anything is sent to ONTAP.
      val rdnsArray = x500name.getRDNs(BCStyle.CN)
      if (rdnsArray.isEmpty) {
        throw new InvalidCertificate("Illegal key manager CA certificate. Missing x500 RDN", None)
      }
      val cn = rdnsArray(0)
      // For example, a subject CN of "Corp KMS CA" becomes "CorpKMSCA", and the server_ca match
      // below compares against this stripped value.
      IETFUtils.valueToString(cn.getFirst.getValue).replaceAll(" ", "")
    }

    for {
      // The CN is parsed before installation, so an undecodable certificate is never installed.
      commonName <- commonNameF
      _ <- this.zapiClient.installKeyManagerCaCertificate(vsa.zapiCredentials, InstallServerCaCertificateRequest(certificate, "0.0.0.0"))
      _ <- Workflow.monitor(this.zapiClient.describeCertificates(vsa.zapiCredentials).map {
        _.find { cert =>
          cert.certificateType == CertificateType.server_ca && cert.commonName == commonName
        }
      }, onTimeout = new RuntimeException("Timeout reached while waiting for server CA certificate to be installed"))
    } yield Success
  }

  override def addKeyManagers(keyManagers: Seq[KeyManager]): Future[String] =
    // Every address goes to addKeyManager through serializeFutures, and the collected results are
    // checked afterwards.
    serializeFutures(keyManagers.map(_.address))(keyManagersOperations.addKeyManager(vsa.zapiCredentials)) flatMap { keyManagersAdded =>
      // fails when none of the added key managers is available
      tryToFuture(Try {
        // One available key manager is enough: statuses [unavailable, available, unavailable]
        // yield Success, and all unavailable fails with the working environment name in the
        // message.
        if (!keyManagersAdded.exists(_.status == KeyManagerStatus.available)) {
          throw new RuntimeException(errorMessageNoKeyManagersAvailable(vsa.name))
        }
      }.map(_ => Success))
    }

  override def createCsrForUpdateClientCertificate(occmKeyManagers: Seq[KeyManager])
  : Future[GenerateCsrRequest] = {
    def createCsr(commonName: String, company: String): Future[GenerateCsrRequest] = {
      for {
        // A SimplicatorException while listing is treated as no key managers, so the CSR falls
        // back to the request without a key manager instead of failing.
        currentKeyManagers <- this.zapiClient.describeKeyManagers(vsa.zapiCredentials).recover {
          case _: SimplicatorException => Seq.empty
        }
      } yield {
        val currentKeyManagersAddresses = currentKeyManagers.map(_.keyManagerIpAddress)
        // An OCCM key manager qualifies only if its address is already configured on the system
        // and both its username field and its username value are non-null.
        val occmKeyManagersWithFips = occmKeyManagers.filter(k => currentKeyManagersAddresses.contains(k.address)
          && k.getUsernameField != null && k.getUsernameValue != null)
        // If none qualifies, a plain GenerateCsrRequest with no key manager data is built;
        // otherwise the first qualifying key manager is passed to generateCsr.
        occmKeyManagersWithFips.headOption.fold(GenerateCsrRequest(commonName, vsa.creatorUser.email, company, vsa.tenant.name)) {
          certificatesOperations.generateCsr(commonName, vsa.creatorUser.email, company, vsa.tenant.name, _)
        }
      }
    }

    for {
      commonName <- clientCertificateCommonName
      company <- configurationDao.getString(COMPANY)
      csr <- createCsr(commonName, company)
    } yield csr
  }

  override def deleteExistingClientCertificates(): Future[String] =
    for {
      // Only client certificates are removed; server_ca certificates are left for
      // deleteExistingKeyManagerCaCertificate.
      certificates <- this.zapiClient.describeCertificates(vsa.zapiCredentials).map(_.filter(_.certificateType == CertificateType.client))
      _ <- serializeFutures(certificates)(certificatesOperations.deleteCertificate(vsa.zapiCredentials))
    } yield Success

  override def deleteKeyManagers(): Future[String] =
    for {
      keyManagers <- this.zapiClient.describeKeyManagers(vsa.zapiCredentials)
      _ <- serializeFutures(keyManagers.map(_.keyManagerIpAddress))(keyManagersOperations.deleteKeyManager(vsa.zapiCredentials)).map(_ => Success)
    } yield Success

  override def deleteExistingKeyManagerCaCertificate(): Future[String] =
    for {
      // Mirrors the client certificate cleanup but selects server_ca certificates, the type
      // installed by installKeyManagerCaCertificate.
      certificates <- this.zapiClient.describeCertificates(vsa.zapiCredentials).map(_.filter(_.certificateType == CertificateType.server_ca))
      _ <- serializeFutures(certificates)(certificatesOperations.deleteCertificate(vsa.zapiCredentials))
    } yield Success

  override def reAddKeyManagers(): Future[String] =
    for {
      existingKeyManagers <- this.zapiClient.describeKeyManagers(vsa.zapiCredentials)
      // Every existing address is deleted first and then re-added in the same order, with the list
      // captured once before either pass.
      _ <- serializeFutures(existingKeyManagers.map(_.keyManagerIpAddress))(keyManagersOperations.deleteKeyManager(vsa.zapiCredentials))
      _ <- serializeFutures(existingKeyManagers.map(_.keyManagerIpAddress))(keyManagersOperations.addKeyManager(vsa.zapiCredentials))
    } yield Success

  override def addKeyManager(keyManager: KeyManager): Future[KeyManager] = {
    for {
      existingKeyManagers <- this.zapiClient.describeKeyManagers(vsa.zapiCredentials)
      // A matching IP throws inside the for-comprehension, which fails the future before any ZAPI
      // add call is made.
      _ = existingKeyManagers.find(_.keyManagerIpAddress == keyManager.address).fold({}) { _ => throw new BadRequestException(s"Key manager with IP ${keyManager.address} was already added") }
      // Counts distinct addresses already present: with 3 the new one is added, making 4, and with
      // 4 the request is rejected.
      _ = if (existingKeyManagers.map(_.keyManagerIpAddress).distinct.size > 3) throw new BadRequestException("ONTAP Cloud supports up to 4 key managers")
      _ <- keyManagersOperations.addKeyManager(vsa.zapiCredentials)(keyManager.address)
    } yield keyManager
  }

  override def deleteKeyManager(keyManagerIp: String): Future[String] = {
    for {
      existingKeyManagers <- this.zapiClient.describeKeyManagers(vsa.zapiCredentials)
      // Both checks run before deletion: an unknown IP is rejected first, then a list of one entry
      // is rejected so the system keeps at least one key manager.
      _ = existingKeyManagers.find(_.keyManagerIpAddress == keyManagerIp).getOrElse { throw new BadRequestException(s"Key manager with ip $keyManagerIp is not assigned") }
      _ = if (existingKeyManagers.size < 2) throw new BadRequestException(s"Can not delete the last key manager of VSA working environment '${vsa.name}'")
      _ <- keyManagersOperations.deleteKeyManager(vsa.zapiCredentials)(keyManagerIp)
    } yield Success
  }

  private def errorMessageNoKeyManagersAvailable(workingEnvironmentName: String): String = {
    s"Could not create the ONTAP Cloud working environment $workingEnvironmentName because all of the selected key managers are unavailable. At least one key manager must be available for the configuration to succeed. Check the key manager's troubleshooting documentation, validate your KMIP device port, verify that the certificate is valid, and then try again."
  }
  /**
   * The port is stored as an integer and returned as a string because SetupKeyManagerRequest
   * carries it as text.
   */
  protected def keyManagerPort: Future[String] = configurationDao.getInt(KEY_MANAGER_PORT).map(_.toString)

  /**
   * Generates a SetupKeyManagerRequest for the given boot address and port and subnet CIDR block.
   */
  protected def setupKeyManagerRequest(bootAddressAndPort: AddressAndPort, subnetCidrBlock: String, keyManagerPort: String, nodeName: Option[String] = None): SetupKeyManagerRequest = {
    Messages.SetupKeyManagerRequest(
      bootAddressAndPort.address,
      ipInCidr(subnetCidrBlock, 1),
      new SubnetUtils(subnetCidrBlock).getInfo.getNetmask,
      keyManagerPort,
      bootAddressAndPort.port,
      nodeName
    )
  }

}
