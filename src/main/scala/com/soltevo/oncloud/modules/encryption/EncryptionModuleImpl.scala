/*
 * Sets up and maintains ONTAP external key management for a VSA working environment. It generates
 * a CSR over ZAPI, signs it with the active delegate CA, installs client and key-manager CA
 * certificates, configures the key manager and then adds key managers. Most operations come in
 * pairs: a Validation method waits on the working-environment status future, loads persisted
 * records and confirms the instance carries the encryption tag, and a matching Action method runs
 * the ZAPI changes using what validation returned. Multi-item ZAPI changes run one at a time
 * through serializeFutures, and delegate-CA CSR and certificate storage is handed straight to
 * DelegateCaOperations.
 */
package com.soltevo.oncloud.modules.encryption

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule._
import com.soltevo.oncloud.modules.encryption.model._
import com.soltevo.oncloud.modules.encryption.operations._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsExtensions, AwsOperations}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.vsa.OntapEncryption
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentialsWithRegion, Instance}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import com.typesafe.config.ConfigFactory
import org.apache.commons.net.util.SubnetUtils

import scala.async.Async.async
import scala.async.Async.await
import scala.concurrent.Future
import scala.util.Try

/**
 * The constructor is private to the encryption package. ZAPI, DAO and AWS access come from the
 * mixed-in traits, so the lazy helpers below are built on first use from zapiClient and awsClient.
 */
class EncryptionModuleImpl private[encryption]() extends EncryptionModule with ZapiClient with Persistence.DaoFactory with AwsClient {

  lazy val encryptionValidator = new EncryptionValidator
  lazy val keyManagersOperations = new KeyManagersOperations
  lazy val certificatesOperations = new CertificatesOperations
  lazy val certificationInfoOperations = new DelegateCaOperations
  lazy val awsOperations = new AwsOperations

  /**
   * Read once per instance in milliseconds from occm.timeouts.default-timeout; ConfigFactory
   * throws at construction if the key is absent, and the value is the implicit timeout for the
   * asynchronous calls here.
   */
  implicit val timeout: Timeout = Timeout(ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)

  /**
   * The configured validity, in days, of the client certificates signed for a cluster.
   */
  def certificateValidityPeriodDays: Future[Int] = {
    import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
    makeConfigDao().configuration.getInt(com.soltevo.oncloud.common.configuration.ConfigPaths.CERTIFICATE_VALIDITY_PERIOD_DAYS)
  }

  override def validateOntapEncryptionCanBeSetup(ontapEncryption: Option[OntapEncryption],
                                                 vsaMetadataRequest: VsaMetadataRequest) = {
    encryptionValidator.validateOntapEncryptionCanBeSetup(ontapEncryption, vsaMetadataRequest)
  }

  /**
   * Precondition: keyManagers must be non-empty, because the CSR is built from its head
   * synchronously, so an empty list throws before any future exists.
   */
  override def setupEncryption(vsa: VsaWorkingEnvironment,
                               instanceId: String,
                               ontapEncryptionInfo: OntapEncryptionInfo,
                               clusterManagementPrimaryAddress: String,
                               clusterManagementPort: String,
                               subnetCidrBlock: String): Future[String] = {

    val credentials = vsa.zapiCredentials

    val generateCsrRequest = certificatesOperations.generateCsr(instanceId,
      vsa.creatorUser.email,
      makeConfigDao().company,
      vsa.tenant.name,
      ontapEncryptionInfo.keyManagers.head)

    // Each step starts only after the previous one succeeds, and the first failure fails the
    // result and skips every later ZAPI change; the client certificate and key manager setup
    // therefore always precede adding key managers.
    for {
      csrResponse <- zapiClient.generateCsr(credentials,
        generateCsrRequest)

      validityPeriodDays <- certificateValidityPeriodDays
      // Signing is synchronous and uses the delegate info passed in, not a freshly loaded one.
      certificate = certificatesOperations.signCsr(csrResponse.csr, ontapEncryptionInfo.activeDelegateInfo, validityPeriodDays)

      // The private key comes from the CSR response and the common name from the request, so both
      // must belong to the same CSR as the signed certificate.
      _ <- certificatesOperations.installClientCertificate(credentials,
        certificate, csrResponse.privateKey, generateCsrRequest.commonName)

      _ <- zapiClient.setupKeyManager(credentials,
        setupKeyManagerRequest(clusterManagementPrimaryAddress, subnetCidrBlock, clusterManagementPort))

      _ <- certificatesOperations.installKeyManagerCACertificate(credentials,
        ontapEncryptionInfo.keyManagerCaCertificate.certificate)

      // Addresses are added one after another, and the collected responses carry each key
      // manager's status for the check below.
      keyManagers <- serializeFutures(ontapEncryptionInfo.keyManagers.map(_.address))(
        keyManagersOperations.addKeyManager(credentials))

      // At least one of the added key managers has to be reachable
      result <- tryToFuture(Try {
        // Wrapping the throw in Try turns it into a failed future. For example, with two key
        // managers both reporting a status other than available, setup fails with the message
        // below; if either is available, the result is Success.
        if (!keyManagers.exists(_.status == KeyManagerStatus.available)) {
          throw new RuntimeException(errorMessageNoKeyManagersAvailable(vsa.name))
        }
      }.map(_ => Success))
    } yield result
  }

  override def updateVsaKeyManagerCACertificateValidation(we: VsaWorkingEnvironment,
                                                          weStatusOnFuture: Future[CaptainValidator.ValidationResult],
                                                          keyManagerCaCertificateId: String) = {
    // The DAO lookup and certificate check run synchronously at call time, before weStatusOnFuture
    // completes; a missing id or invalid certificate becomes a failed future, not a thrown
    // exception.
    val kmCaCertificateF: Future[KeyManagerCaCertificate] = tryToFuture(Try {
      val kmCaCertificate = makeKeyManagerCaCertificateDao().getByPublicId(keyManagerCaCertificateId)
        .getOrElse(throw new BadRequestException(s"Could not find key manager CA certificate with public id $keyManagerCaCertificateId"))
      encryptionValidator.validateCertificate(kmCaCertificate.certificate, EncryptionValidator.keyManagerCaDesc)
      kmCaCertificate
    })

    // The result surfaces in order: status failure first, then certificate failure, and the AWS
    // encryption check starts only after both succeed.
    for {
      _ <- weStatusOnFuture
      kmCaCertificate <- kmCaCertificateF
      _ <- validateEncryptedVsa(we)
    } yield kmCaCertificate
  }

  override def updateVsaKeyManagerCACertificateAction(we: VsaWorkingEnvironment,
                                                      newKeyManagerCaCertificate: KeyManagerCaCertificate) = {

    // Both describe calls are started before the for, so they run concurrently.
    val keyManagersF = zapiClient.describeKeyManagers(we.zapiCredentials)
    val serverCaCertificatesF: Future[Seq[CertificateResponse]] = zapiClient.describeCertificates(we.zapiCredentials).map(_.filter {
      _.certificateType == CertificateType.server_ca
    })

    for {
      existingKeyManagers <- keyManagersF
      existingServerCaCertificates <- serverCaCertificatesF

      // Every existing server_ca certificate is deleted before the new CA is installed, and only
      // then is each key manager removed and re-added by the same address, so re-adding happens
      // while the new CA is the only one installed.
      _ <- serializeFutures(existingServerCaCertificates)(
        certificatesOperations.deleteCertificate(we.zapiCredentials))

      _ <- certificatesOperations.installKeyManagerCACertificate(we.zapiCredentials,
        newKeyManagerCaCertificate.certificate)

      _ <- serializeFutures(existingKeyManagers.map(_.keyManagerIpAddress))(
        keyManagersOperations.deleteKeyManager(we.zapiCredentials))

      _ <- serializeFutures(existingKeyManagers.map(_.keyManagerIpAddress))(
        keyManagersOperations.addKeyManager(we.zapiCredentials))
    } yield newKeyManagerCaCertificate
  }

  override def addKeyManagerValidation(we: VsaWorkingEnvironment,
                                       weStatusOnFuture: Future[CaptainValidator.ValidationResult],
                                       keyManagerIp: String) = {
    // A key manager must already be persisted under this IP; otherwise the future fails with
    // BadRequestException.
    val keyManagerF: Future[KeyManager] = tryToFuture(Try {
      makeKeyManagerDao().byAddress(keyManagerIp)
        .getOrElse(throw new BadRequestException(s"Could not find key manager with IP $keyManagerIp"))
    })

    for {
      _ <- weStatusOnFuture
      keyManager <- keyManagerF
      _ <- validateEncryptedVsa(we)
    } yield keyManager
  }

  override def addKeyManagerAction(we: VsaWorkingEnvironment,
                                   keyManager: KeyManager) = {

    val zapiCredentials = we.zapiCredentials

    for {
      existingKeyManagers <- zapiClient.describeKeyManagers(zapiCredentials)

      // A throw inside an = binding runs within the map of the describe future, so it fails the
      // returned future; an IP already on the cluster is rejected.
      _ = if (existingKeyManagers.exists(keyManagerResponse => keyManagerResponse.keyManagerIpAddress == keyManager.address)) {
        throw new BadRequestException(s"Key manager with IP ${keyManager.address} was already added")
      }

      // With 3 existing key managers the 4th is allowed; with 4, size 4 > 3 rejects a fifth.
      _ = if (existingKeyManagers.size > 3) {
        throw new BadRequestException(s"Cloud Ontap supports up to 4 key managers")
      }

      _ <- keyManagersOperations.addKeyManager(zapiCredentials)(keyManager.address)
    } yield keyManager
  }

  override def deleteKeyManagerValidation(we: VsaWorkingEnvironment, weStatusOnFuture: Future[CaptainValidator.ValidationResult]) = {
    for {
      _ <- weStatusOnFuture
      _ <- validateEncryptedVsa(we)
    } yield Success
  }

  override def deleteKeyManagerAction(we: VsaWorkingEnvironment,
                                      keyManagerIp: String) = {

    val zapiCredentials = we.zapiCredentials

    for {
      existingKeyManagers <- zapiClient.describeKeyManagers(zapiCredentials)

      // The IP must currently be assigned on the cluster, checked against the live describe result
      // rather than the DAO.
      _ = if (!existingKeyManagers.exists { keyManagerResponse => keyManagerResponse.keyManagerIpAddress == keyManagerIp }) {
        throw new BadRequestException(s"Key manager with ip $keyManagerIp is not assigned")
      }

      // With only one assigned key manager the delete is refused, so the cluster always keeps at
      // least one.
      _ = if (existingKeyManagers.size < 2) {
        throw new BadRequestException(s"Can not delete the last key manager of VSA working environment '${we.name}'")
      }

      _ <- keyManagersOperations.deleteKeyManager(zapiCredentials)(keyManagerIp)
    } yield Success
  }

  override def updateVsaClientCertificateValidation(we: VsaWorkingEnvironment,
                                                    weStatusOnFuture: Future[CaptainValidator.ValidationResult]) = {
    // Loaded synchronously at call time: a missing active certification info fails the future,
    // while an empty key manager list is allowed and passed on.
    val validatedDataF: Future[(CertificationInfo, Seq[KeyManager])] = tryToFuture(Try {
      val activeCertificateInfo = makeCertificationInfoDao().activeCertificationInfo()
        .getOrElse(throw new BadRequestException("Could not find OCCM delegate CA certificate"))
      val keyManagers: Seq[KeyManager] = makeKeyManagerDao().getAll()

      (activeCertificateInfo, keyManagers)
    })
    val validationResultF = for {
      _ <- weStatusOnFuture
      (activeCertificateInfo, keyManagers) <- validatedDataF
      _ <- validateEncryptedVsa(we)
    } yield UpdateVsaClientCertificateValidationResponse(activeCertificateInfo, keyManagers)

    validationResultF
  }

  /**
   * Consumes the CertificationInfo and key managers returned by
   * updateVsaClientCertificateValidation.
   */
  override def updateVsaClientCertificateAction(we: VsaWorkingEnvironment,
                                                activeCertificateInfo: CertificationInfo,
                                                keyManagers: Seq[KeyManager]) = {
    val awsCredentials = we.awsCredentials
    val zapiCredentials = we.zapiCredentials

    for {
      // The first instance for the stack id is used; an empty result fails the future with head's
      // exception.
      instance <- AwsExtensions.toAwsInstanceHelper(awsClient).instancesByStackId(awsCredentials,
        we.region, we.vsa.stackId).map(_.head)
      // These = bindings only create futures, so the CIDR lookup, cluster address lookup and CSR
      // request build all run concurrently and are awaited just below.
      subnetCidrBlockF = awsOperations.cidrBlock(AwsCredentialsWithRegion(awsCredentials, we.region),
        instance.subnetId)
      clusterAddressesF = awsOperations.clusterSetupAddresses(AwsCredentialsWithRegion(awsCredentials, we.region),
        instance.subnetId, instance.instanceId)
      csrRequestF = createCsrForUpdateClientCertificate(we, instance.instanceId, keyManagers)

      subnetCidrBlock <- subnetCidrBlockF
      clusterAddresses <- clusterAddressesF
      csrRequest <- csrRequestF
      csrResponse <- zapiClient.generateCsr(zapiCredentials, csrRequest)
      validityPeriodDays <- certificateValidityPeriodDays
      newCertificate = certificatesOperations.signCsr(csrResponse.csr, activeCertificateInfo, validityPeriodDays)
      // Existing client certificates are listed only after the new one is signed, and all are
      // deleted before the new one is installed, so a failed CSR or signing leaves the old
      // certificate in place.
      existingClientCertificates <- zapiClient.describeCertificates(zapiCredentials).map(_.filter
      { certificateResponse => certificateResponse.certificateType == CertificateType.client })
      _ <- serializeFutures(existingClientCertificates)(
        certificatesOperations.deleteCertificate(zapiCredentials))
      clientCertificate <- certificatesOperations.installClientCertificate(zapiCredentials, newCertificate,
        csrResponse.privateKey, csrRequest.commonName)
      // The key manager is reconfigured with the working environment's cluster address and the
      // freshly looked-up subnet and management port.
      _ <- zapiClient.setupKeyManager(zapiCredentials,
        setupKeyManagerRequest(we.getClusterAddress, subnetCidrBlock, clusterAddresses.clusterManagementPrimary.port))
    } yield clientCertificate
  }

  override def ontapEncryptedByVsaWe(vsa: VsaWorkingEnvironment): Future[Boolean] = {
    // Only the first instance for the stack id is checked; the VSA counts as encrypted when it
    // carries the exact CLOUD_ONTAP_ENCRYPTION tag key with the ONTAP_ENCRYPTION value.
    AwsExtensions.toAwsInstanceHelper(awsClient).instancesByStackId(vsa.awsCredentials, vsa.region,
      vsa.stackId).map {
      _.head.tags.exists { tag => tag == AwsExtensions.CLOUD_ONTAP_ENCRYPTION -> AwsExtensions.ONTAP_ENCRYPTION }
    }
  }

  /**
   * Same tag test as ontapEncryptedByVsaWe, but on an instance already in hand, with no AWS call.
   */
  override def ontapEncryptedByInstance(instance: Instance) = {
    instance.tags.exists { tag => tag == AwsExtensions.CLOUD_ONTAP_ENCRYPTION -> AwsExtensions.ONTAP_ENCRYPTION }
  }

  /**
   * Yields a Unit future that fails with BadRequestException when the encryption tag is absent.
   */
  private def validateEncryptedVsa(vsa: VsaWorkingEnvironment) = {
    ontapEncryptedByVsaWe(vsa)
      .map { isEncrypted =>
        if (!isEncrypted) throw new BadRequestException("Only encrypted Cloud ONTAP supports this action")
      }
  }

  /**
   * This method and the three below forward unchanged to DelegateCaOperations.
   */
  override def lastPendingCsr(): Option[String] = {
    certificationInfoOperations.lastPendingCsr()
  }

  override def saveCertificate(occmCertificate: String): CertificationInfo = {
    certificationInfoOperations.saveCertificate(occmCertificate)
  }

  override def activeCertificate(): Option[CertificationInfo] = {
    certificationInfoOperations.activeCertificate()
  }

  override def generateAndPersistCsr(email: String): Future[CertificationInfo] = {
    certificationInfoOperations.generateAndPersistCsr(email)
  }

  def setupKeyManagerRequest(clusterAddress: String,
                             subnetCidrBlock: String,
                             clusterManagementPort: String): SetupKeyManagerRequest = {
    SetupKeyManagerRequest(
      clusterAddress,
      NetworkingUtils.ipInCidr(subnetCidrBlock, 1),
      new SubnetUtils(subnetCidrBlock).getInfo.getNetmask,
      makeConfigDao().valueByKey("key_manager_port").fold("5696"){ config => config.configValue},
      clusterManagementPort)
  }

  def createCsrForUpdateClientCertificate(vsa: VsaWorkingEnvironment,
                                          instanceId: String,
                                          occmKeyManagers: Seq[KeyManager]): Future[GenerateCsrRequest] = {
    // A SimplicatorException from describe is treated as no assigned key managers, which forces
    // the plain CSR request below; other failures still fail the future.
    zapiClient.describeKeyManagers(vsa.zapiCredentials)
      .recover { case e: SimplicatorException => Seq.empty }
      .map { currentKeyManagers =>
        val currentKeyManagersAddresses = currentKeyManagers.map(_.keyManagerIpAddress)
        // Only key managers still assigned to the cluster and having username settings take part in the CSR
        val occmKeyManagersWithFips = occmKeyManagers.filter { k =>
          currentKeyManagersAddresses.contains(k.address) &&
            k.getUsernameField() != null &&
            k.getUsernameValue() != null
        }

        // The first qualifying key manager shapes the CSR. For example, if OCCM knows A without
        // username settings and B assigned with them, B is used; if none qualify, the request
        // falls back to the configured company name.
        occmKeyManagersWithFips.headOption.fold(GenerateCsrRequest(
          instanceId,
          vsa.creatorUser.email,
          makeConfigDao().company,
          vsa.tenant.name))(k =>
          certificatesOperations.generateCsr(
            instanceId,
            vsa.creatorUser.email,
            makeConfigDao().company,
            vsa.tenant.name,
            k))
      }
  }

  /**
   * Used by setupEncryption when no added key manager reports available.
   */
  def errorMessageNoKeyManagersAvailable(workingEnvironmentName: String): String =
    s"Could not create the Cloud ONTAP working environment $workingEnvironmentName because all of the selected " +
      "key managers are unavailable. At least one key manager must be available for the configuration to succeed. " +
      "Check the key manager's troubleshooting documentation, validate your KMIP device port, verify that the " +
      "certificate is valid, and then try again."

  override def actionsRequired(vsa: VsaWorkingEnvironment,
                               restrictedAggregates: Seq[AggregateResponse]): Future[Option[ActionRequired]] = {
    // With no restricted aggregates the result is None at once, with no AWS or ZAPI call.
    if (restrictedAggregates.isEmpty) {
      Future.successful(None)
    } else {
      // The awaits run in sequence, so ZAPI is queried only for encrypted VSAs. If any key manager
      // is available the aggregates are fixable, otherwise not, and an unencrypted VSA yields
      // None.
      async {
        val vsaEncrypted = await(ontapEncryptedByVsaWe(vsa))
        if (vsaEncrypted) {
          val existingKeyManagers = await(zapiClient.describeKeyManagers(vsa.zapiCredentials))
          val actionRequiredType = if (existingKeyManagers.exists(_.status == KeyManagerStatus.available)) {
            ActionRequiredType.RestrictedAggregatesCanBeFixed
          } else {
            ActionRequiredType.RestrictedAggregatesCannotBeFixed
          }
          Some(ActionRequired(actionRequiredType, "error", vsa.publicId, None))
        } else {
          None
        }
      }
    }
  }
}
