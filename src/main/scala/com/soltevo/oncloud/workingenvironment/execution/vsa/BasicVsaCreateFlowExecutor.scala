/*
 * Supplies the shared steps of a flow that brings up a new ONTAP Cloud working environment, while
 * subclasses supply the private IP, BYOL flag, serial numbers and network details. Most steps call
 * zapiClient against workingEnvironment and return a Future of a status string, so a flow can
 * chain them in order. The request, of structural type U, carries the SVM password, optional CIFS
 * settings, an optional first volume and a security group, and its fields are read reflectively.
 * Support registration, CIFS setup, provided-license subscription and volume creation turn their
 * failures into a logged or audited result, so environment creation goes on.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.audit.model
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.common.utils.VolumeUtils._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.operations.cifs.SetupCifs
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.VsaSvmPassword
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest.vsa.VsaVolumeOnNewVsaCreateRequest
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow.retryAction
import com.soltevo.oncloud.simplicator.client.aws.Messages.Volume
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AuthMethod.AuthMethod
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.VsaSvmResources
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.{ZapiClient, ZapiOperations}
import org.apache.commons.lang.StringUtils.isNotEmpty
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.Future
import scala.util.Try
import scala.language.reflectiveCalls
import scala.util.control.NonFatal

/**
 * U is a structural type, so any request class with these four vals fits; reading them is a
 * reflective call, which the reflectiveCalls import allows.
 */
abstract class BasicVsaCreateFlowExecutor[
T <: VsaWorkingEnvironment,
U <: {
  val svmPassword: VsaSvmPassword
  val cifsConfigurationRequest: Option[CIFSConfigurationRequest]
  val volume: Option[VsaVolumeOnNewVsaCreateRequest]
  val securityGroupId: Option[String]
}]
  extends VsaCreateFlowExecutor[T]
  with ZapiClient
  with Loggable
  with Persistence.DaoFactory {

  import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor._

  /**
   * Read by setupPassword, setupCifs and createVolume; subclasses supply it.
   */
  val request: U

  /**
   * Bounded by BasicNetworkInfo so the shared steps can read the node management credentials, VPC
   * CIDR block and DHCP domains of any subclass network type.
   */
  type NetworkInfo <: BasicNetworkInfo
  type SvmPassword = BasicSvmPassword

  val setuCifs = new SetupCifs
  /**
   * Login password for the admin user in setupPassword before the requested password is set;
   * subclasses may override it.
   */
  protected val defaultPassword = ""

  lazy val offboxBackup = new OffboxBackup
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  val vsaVolumeOperations = new VsaVolumeOperations

  lazy val cloudSubscriptionOperations = new CloudSubscriptionOperations
  lazy val connectivityProbesOperations = new ConnectivityProbesOperations
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl
  lazy val mediatorOperations = new MediatorOperations
  lazy val svmResources = new VsaSvmResources(zapiClient)
  lazy val actionRecorder: ActionRecorder = ActionRecorder()

  override def svmName: String = workingEnvironment.svmName

  /**
   * Sends the create record of this environment; result.failed.toOption passes Some(error) when
   * creation failed and None when it succeeded. The request-specific details come from
   * createCloudInstanceDetails.
   */
  override def recordCreateCloudInstance(result: Try[T]): Future[String] = {
    val details = createCloudInstanceDetails
    actionRecorder.createCloudInstance(
      workingEnvironment.zapiCredentials,
      workingEnvironment.name,
      details.licenseType,
      details.instanceType,
      details.region,
      details.encryptionType,
      details.diskSize,
      details.diskType,
      workingEnvironment.publicId,
      result.failed.toOption)
  }

  /**
   * License type, instance type, region, encryption type and disk size and type of the request.
   */
  protected def createCloudInstanceDetails: CreateCloudInstanceDetails

  protected def privateIP(): Future[String]

  protected def isByol: Boolean
  protected def isOntapVersion84AndUp = true
  protected def platformSerialNumbers(): Seq[String]
  protected def providedLicensesOpts: Seq[Option[String]] = Seq()
  /**
   * Takes the first node from describeNodes; an empty node list makes head throw inside map, which
   * fails the returned future.
   */
  protected def node1Name: Future[String] = zapiClient.describeNodes(workingEnvironment.zapiCredentials) map (_.head.nodeName)

  override def configureOffboxBackup(): Future[String] = offboxBackup.configureOffboxBackup(workingEnvironment, privateIP())

  /**
   * Runs only when the node management user is not admin: that user then creates an
   * ontapi-application admin login on svmName, otherwise the call succeeds at once.
   */
  protected def createOntapiUser(nodeManagementCredentials: ZapiCredentials, svmName: String): Future[String] = {
    if (ADMIN_USER_NAME != nodeManagementCredentials.userName) {
      zapiClient.createUser(nodeManagementCredentials, CreateUserRequest(
        svmCredentials = SvmCredentials(nodeManagementCredentials.userName, nodeManagementCredentials.password),
        userApplication = UserApplication.ontapi,
        authMethod = AuthMethod.password,
        userName = ADMIN_USER_NAME,
        svmName = svmName
      ))
    } else {
      FSuccess()
    }
  }

  /**
   * Default SSH auth method; when a subclass returns publickey, createUser calls generatePublicKey
   * before creating the ontapi user.
   */
  protected def sshLoginMethod: AuthMethod = AuthMethod.password

  protected def generatePublicKey(): Future[String] = FSuccess()

  /**
   * Chains three steps in order: the SSH admin user on the working environment's SVM, an optional
   * public key, and then the ontapi admin user; the result is Success only after all three finish.
   */
  override def createUser(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    zapiClient.createUser(networkInfo.nodeManagementPrimaryCredentials, CreateUserRequest(
      svmCredentials = SvmCredentials(ADMIN_USER_NAME, svmPassword.password),
      userApplication = UserApplication.ssh,
      authMethod = sshLoginMethod,
      userName = ADMIN_USER_NAME,
      svmName = workingEnvironment.name
    )) flatMap { _ =>
      (if (sshLoginMethod == AuthMethod.publickey) {
        generatePublicKey()
      } else {
        FSuccess()
      }) flatMap { _ =>
        createOntapiUser(networkInfo.nodeManagementPrimaryCredentials, workingEnvironment.name) map (_ => Success)
      }
    }
  }

  /**
   * Retries adding the fixed license list up to 5 times, spaced by the configured RetryInterval.
   */
  override def addLicence(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    val retries = 5
    val retryInterval = Settings(actorSystem).RetryInterval
    retryAction(retries, retryInterval) {
      zapiClient.addLicense(networkInfo.nodeManagementPrimaryCredentials, AddLicenseRequest(getLicenses))
    }
  }

  override def createDns(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    val allVpcAddresses = new SubnetUtils(networkInfo.vpcCidrBlock).getInfo.getAllAddresses
    zapiClient.createSvmDns(networkInfo.nodeManagementPrimaryCredentials, CreateSvmDnsRequest(
      state = true,
      nameServers = Seq(allVpcAddresses(1)),
      domains = networkInfo.dhcpDomainNames,
      vserverName = workingEnvironment.name
    ))
  }

  /**
   * Grants svmName the use of the default data aggregate.
   */
  override def addSvmAggregate(networkInfo: NetworkInfo, svmName: String): Future[String] =
    zapiClient.addSvmAggregates(networkInfo.nodeManagementPrimaryCredentials, AddSvmAggregatesRequest(
      vserverName = svmName,
      aggregates = Seq(AggregateFlowExecutor.DEFAULT_DATA_AGGR)
    ))

  /**
   * Logs in as admin with defaultPassword on the Default vserver and sets the password from the
   * request, retrying GENERAL_WORKFLOW_RETRIES times at the configured interval.
   */
  override def setupPassword(networkInfo: NetworkInfo): Future[SvmPassword] = {
    val svmPassword = request.svmPassword

    val retries = GENERAL_WORKFLOW_RETRIES
    val retryInterval = Settings(actorSystem).RetryInterval

    retryAction(retries, retryInterval) {
      zapiClient.modifySvmPassword(
        zapiCredentials = ZapiCredentials(networkInfo.nodeManagementPrimaryCredentials.ip, ADMIN_USER_NAME, defaultPassword),
        modifyPasswordRequest = ModifySvmPasswordRequest(
          userName = ADMIN_USER_NAME,
          vserverName = "Default",
          newPassword = request.svmPassword)
      )
    } recover {
      // Any failure left after the retries becomes CloudOntapNotAvailable carrying the node
      // management IP, so the caller sees a connectivity error instead of the underlying ZAPI
      // error.
      case _ =>
        throw CloudOntapNotAvailable(networkInfo.nodeManagementPrimaryCredentials.ip)
    } map (_ => BasicSvmPassword(svmPassword))
  }

  /**
   * Configures CIFS only when the request has CIFS settings; any failure of that configuration is
   * recovered as Success.
   */
  override def setupCifs(): Future[String] =
    if (request.cifsConfigurationRequest.isDefined)
      setuCifs.setupCifsConfiguration(workingEnvironment, request.cifsConfigurationRequest.get) recover { case _ => Success }
    else FSuccess()

  /**
   * Fixed license keys sent as one AddLicenseRequest by addLicence.
   */
  private def getLicenses: Seq[String] = {
    Seq("MPUUAKLHSOVOGDAAAAAAAAAAAAAA",
      "SCFVEKLHSOVOGDAAAAAAAAAAAAAA",
      "KEQYBKLHSOVOGDAAAAAAAAAAAAAA",
      "GIHGEKLHSOVOGDAAAAAAAAAAAAAA",
      "EXCKFKLHSOVOGDAAAAAAAAAAAAAA",
      "UNJRDKLHSOVOGDAAAAAAAAAAAAAA",
      "YJSJBKLHSOVOGDAAAAAAAAAAAAAA"
    )
  }

  /**
   * No-op by default; subclasses that must wait for boot override it.
   */
  def waitForVsaBootUp(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = FSuccess()

  override def setWritingSpeedToHigh(): Future[String] = {
    logger.info(s"Enable low durability for working environment: ${workingEnvironment.name}")
    // Requests the panic low-durability state through the cluster credentials of the working
    // environment.
    zapiClient.modifyLowDurability(workingEnvironment.zapiCredentials, ModifyLowDurabilityRequest(LowDurabilityState.panic))
  }

  override def register(createStackOutput: CreateStackOutput): Future[String] = {
    // Registers with support only for non-BYOL environments whose tenant has an NSS username; a
    // non-fatal registration failure is logged and yields success.
    if (!isByol && isNotEmpty(workingEnvironment.tenant.nssUsername)) {
      val registration = VsaFlowFactory.vsaSupportRegistration(workingEnvironment)

      registration.register() recoverWith {
        case NonFatal(e) =>
          logger.error(s"Failed registering to support for $workingEnvironment", e)
          FSuccess() // registration failure should not fail the create env
      }
    } else {
      FSuccess()
    }
  }

  /**
   * Only BYOL environments on ONTAP 8.4 and later are updated. For example, providedLicensesOpts
   * of Seq(Some("a"), None) flattens to Seq("a"), so the manual path runs; an empty result falls
   * back to the platform serial numbers.
   */
  def updateCloudSubscription(): Future[Seq[String]] =
    if (isByol && isOntapVersion84AndUp) {
      val providedLicenses = providedLicensesOpts.flatten
      if (providedLicenses.isEmpty) {
        cloudSubscriptionOperations.updateCloudSubscription(workingEnvironment, platformSerialNumbers())
      } else {
        updateSubscriptionWithProvidedLicenses(providedLicenses)
      }
    } else {
      Future.successful(Seq[String]())
    }

  protected def updateSubscriptionWithProvidedLicenses(providedLicenses: Seq[String]): Future[Seq[String]] = {
    logger.info(s"updating subscription with ${providedLicenses.size} provided licenses")
    // Each provided license goes through updateCloudSubscriptionManually; a non-fatal failure is
    // logged and the whole call yields an empty sequence, dropping any results already gathered.
    serializeFutures(providedLicenses)(license => cloudSubscriptionOperations.updateCloudSubscriptionManually(workingEnvironment, license))
      .recoverWith {
        case NonFatal(e) =>
          logger.error(s"Failed updating subscription for $workingEnvironment with provided licenses", e)
          Future.successful(Seq[String]())
      }
  }

  protected def calculateStatus(): Future[WorkingEnvironmentStatusExtended] = VsaFlowFactory.vsaDescriber(workingEnvironment).calculateStatus()

  override def createVolume(): Future[String] = {
    // a degraded HA pair only records a failed audit entry instead of creating the volume
    def operate(req: StorageRequest): Future[String] =
      calculateStatus() flatMap {
        // Only the status field is checked; the other three fields are ignored.
        case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
          auditGroupFacade.addRecord(
            AddAuditGroupRecordRequest(requestId = requestContext.requestId, actionName = "Create Volume",
              status = model.status2String(model.AuditActionStatus.Failed),
              actionParameters = Option(req.toString),
              errorMessage = Some("The HA pair will be restarted, which will enable you to create a volume after the working environment is available."))
          )

        case _ =>
          // An Exception from the volume strategy is logged and replaced by a failed audit record,
          // so the returned future succeeds.
          vsaVolumeOperations.executeCreateVsaStartegy(workingEnvironment, req) recoverWith {
            case e: Exception =>
              logger.warn(s"Could not create volume with storage request $req for $workingEnvironment", e)
              auditGroupFacade.addRecord(
                AddAuditGroupRecordRequest(requestId = requestContext.requestId, actionName = "Create Volume",
                  status = model.status2String(model.AuditActionStatus.Failed),
                  actionParameters = Option(req.toString), errorMessage = Option(e.getMessage)))
          }
      }

    // Looks up the main SVM name first, because the StorageRequest needs it even though a volume
    // is optional.
    for {
      svmName <- ZapiOperations.toZapiOperationsHelper(zapiClient).mainSvmName(workingEnvironment.zapiCredentials)
      storageRequest = request.volume.map(StorageRequest(_, svmName))
      // With no volume in the request nothing is created and the flow still yields Success.
      _ <- storageRequest.fold(FSuccess[Any]())(operate)
    } yield Success
  }

  def snapshotTags(workingEnvironment: VsaWorkingEnvironment, volume: Volume, instanceId: String): Map[String, String] = {
    val result = VsaWorkingEnvironmentOperations.resourceTags(workingEnvironment)
    val device = VolumeUtils.volumeDevice(volume)
    // Later maps win on duplicate keys: a volume tag Name=x is replaced by the computed Name, and
    // resource tags are replaced by the four fixed tags. Tags starting with aws: are dropped
    // first.
    volume.tags.filterNot(_._1.startsWith("aws:")) ++ result ++
      Map("Tool" -> "CloudManager",
        "Type" -> deviceType(device).toString,
        "InstanceId" -> instanceId,
        "Name" -> volumeNameTag(volume, workingEnvironment.name))
  }

  override def persistClusterUuid(): Future[String] =
    zapiClient.describeClusterInfo(workingEnvironment.zapiCredentials) map { info =>
      // The UUID is set on workingEnvironment before the save, so the saved record holds it.
      workingEnvironment.clusterUuid = info.clusterUuid
      makeVsaWorkingEnvironmentDao().save(workingEnvironment)
    } map (_ => Success)

  def setClusterNetworkingMtu(haNetworkNodeInfo: AwsHaCreateFlowExecutor.HaNetworkInfo): Future[String] =
    // Sets the MTU of the Cluster broadcast domain in the Cluster ipspace through the HA node
    // management credentials.
    zapiClient.modifyBroadcastDomain(haNetworkNodeInfo.nodeManagementPrimaryCredentials,
      ModifyBroadcastDomainRequest(ipSpace = "Cluster", broadcastDomain = "Cluster", mtu = 9000))

  def backupMediator(workingEnvironment: VsaWorkingEnvironment): Future[String] =
    mediatorOperations.backupMediator(workingEnvironment)

}

object BasicVsaCreateFlowExecutor {

  /**
   * Thrown by setupPassword, reporting the cluster address that could not be reached.
   */
  case class CloudOntapNotAvailable(clusterAddress: String)
    extends BadRequestException(s"The ONTAP Cloud instance failed to launch because Cloud Manager could not connect to the instance at IP $clusterAddress. Ensure that the target subnet is routable from OnCommand Cloud Manager, make sure that the selected security group for ONTAP Cloud allows inbound HTTPS traffic, and then relaunch the instance.")

  val ADMIN_USER_NAME = "admin"

  val LOCALHOST = "localhost"

  /**
   * The fields every NetworkInfo must offer: credentials used by the user, license, DNS, aggregate
   * and password steps, the CIDR block for createDns, and the domain names it configures.
   */
  trait BasicNetworkInfo {
    val nodeManagementPrimaryCredentials: ZapiCredentials
    val vpcCidrBlock: String
    val dhcpDomainNames: Seq[String]
  }

  case class BasicSvmPassword(password: String)

  /**
   * What the action recorder stores about a created instance besides its name and id.
   */
  case class CreateCloudInstanceDetails(licenseType: String, instanceType: String, region: String,
                                        encryptionType: String, diskSize: Capacity, diskType: String)

  val VSADMIN_USER_NAME = "vsadmin"
  /**
   * Retry count used by setupPassword.
   */
  val GENERAL_WORKFLOW_RETRIES = 29
  val CLUSTER_MONITOR_RETRIES = 10
  val CREATE_CLUSTER_RETRIES = 2

}
