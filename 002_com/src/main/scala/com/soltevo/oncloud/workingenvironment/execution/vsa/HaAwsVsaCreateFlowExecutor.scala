/*
 * Creates a two-node HA ONTAP working environment on AWS by overriding the per-step hooks of
 * BasicVsaCreateFlowExecutor. createVsaStack makes an internal security group, builds
 * CloudFormation parameters from the request and the subnets, and launches the stack, which must
 * yield exactly two instance ids. fetchNetworkInfo turns those instances' tagged network
 * interfaces and subnets into HaNetworkInfo, which the password, LIF and cluster steps then use to
 * reach each node over ZAPI. Node 1 creates the cluster and node 2 joins it through node 1's
 * cluster LIF address. Many hooks only return an already-completed Success.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.{VsaMetadataFinder, VsaMetadataReader}
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations, AwsModule, AwsOperations, AwsStackOperations}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{LifStatus, LifRole}
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.BasicSvmPassword
import com.soltevo.oncloud.workingenvironment.execution.vsa.HaAwsVsaCreateFlowExecutor._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.typesafe.config.ConfigFactory
import org.apache.commons.net.util.SubnetUtils

import scala.async.Async._
import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.Try

object HaAwsVsaCreateFlowExecutor {
  /**
   * Keys of the CloudFormation parameter map built in stackParameters; each must match a parameter
   * name declared in the stack template.
   */
  val NODE1_INSTANCE_NAME = "Node1InstanceName"
  val NODE2_INSTANCE_NAME = "Node2InstanceName"
  val CUSTOM_EXTERNAL_SECURITY_GROUP = "CustomExternalSecurityGroup"
  val INTERNAL_SECURITY_GROUP = "InternalSecurityGroup"
  val NODE1_SUBNET = "Node1Subnet"
  val NODE2_SUBNET = "Node2Subnet"
  val NODE1_SUBNET_GATEWAY = "Node1SubnetGateway"
  val NODE2_SUBNET_GATEWAY = "Node2SubnetGateway"
  val NODE1_SUBNET_MASK = "Node1SubnetMask"
  val NODE2_SUBNET_MASK = "Node2SubnetMask"
  val NODE1_PLATFORM_SERIAL_NUMBER = "Node1PlatformSerialNumber"
  val NODE2_PLATFORM_SERIAL_NUMBER = "Node2PlatformSerialNumber"
  val MEDIATOR_ISCSI_IP_ADDRESS = "MediatorIscsiIpAddress"
  val MEDIATOR_ISCSI_TARGET_NAME = "MediatorIscsiTargetName"
  val ADMIN_USER_NAME = "admin"
  val NETWORK_TAG = "Network"
  val LOCALHOST = "localhost"

  /**
   * Retry counts passed to retryAction and monitorTrue: the general count covers password change
   * and verification, the create count covers cluster create and join, and the monitor count
   * covers polling for an active cluster.
   */
  val GENERAL_WORKFLOW_RETRIES = 29
  val CREATE_CLUSTER_RETRIES = 2
  val CLUSTER_MONITOR_RETRIES = 10

  /**
   * SVM name used for the cluster LIFs and inter-subnet routes made before the cluster exists.
   */
  val DEFAULT_SVM_NAME = "Cluster"

  /**
   * Holds the stack plus its two EC2 instances; instanceId1 belongs to node 1 and instanceId2 to
   * node 2, in the order monitorStackInstances returned them.
   */
  case class HaAwsCreateStackOutput(stack: Stack, instanceId1: String, instanceId2: String)
  case class SubnetDetails(subnetId: String, subnetCidr: String, netmask: String, gateway: String)
  /**
   * Per-node view built by haNodeNetworkInfo: the node-management interface carries the ZAPI
   * endpoint and the cluster-data interface carries the cluster LIF; nodeNumber is 1 or 2 and
   * becomes part of LIF names.
   */
  case class HaNetworkNodeInfo(subnetDetails: SubnetDetails, nodeManagementAddressAndPort: InterfaceAddressAndPort, clusterDataAddressAndPort: InterfaceAddressAndPort, nodeManagementCredentials: ZapiMessages.ZapiCredentials, nodeNumber: Int)
  /**
   * Node 1 always supplies the primary credentials the base flow uses, and nodeInfoAsSeq keeps
   * node 1 before node 2.
   */
  case class HaNetworkInfo(node1NetworkInfo: HaNetworkNodeInfo, node2NetworkInfo: HaNetworkNodeInfo, override val vpcCidrBlock: String, override val dhcpDomainNames: Seq[String]) extends BasicVsaCreateFlowExecutor.BasicNetworkInfo {
    def nodeInfoAsSeq = Seq(node1NetworkInfo, node2NetworkInfo)
    override val nodeManagementPrimaryCredentials = node1NetworkInfo.nodeManagementCredentials
  }

  /**
   * port is the ONTAP port name derived from the interface's device number: e0a for device 0, e0b
   * for any other.
   */
  case class InterfaceAddressAndPort(primaryPrivateAddress: String, port: String, networkInterface: NetworkInterface)
  case class HaAwsSvmPassword(password: String)
  case class HaAwsVolumeInfo(volumeId: String)
}

class HaAwsVsaCreateFlowExecutor(override val workingEnvironment: VsaWorkingEnvironment,
                                 val request: CreateVSAWorkingEnvironmentRequest,
                                 override val ontapEncryption: Option[OntapEncryptionInfo])
  extends BasicVsaCreateFlowExecutor[VsaWorkingEnvironment, CreateVSAWorkingEnvironmentRequest] with AwsClient {

  /**
   * Binds the base flow's abstract types, so every overridden step below receives these concrete
   * HA shapes.
   */
  override type CreateStackOutput = HaAwsCreateStackOutput
  override type VolumeInfo = HaAwsVolumeInfo
  override type NetworkInfo = HaNetworkInfo

  val awsModule = AwsModule()(actorSystem)

  /**
   * Lazy, so the current user's credentials are read on first AWS call and then reused for the
   * whole flow.
   */
  lazy val awsCredentials = makeUserDao.currentUser.awsCredentials

  val vsaMetadataReader = new VsaMetadataReader
  val vsaMetadataFinder: VsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder
  val awsStackOperations = new AwsStackOperations

  /**
   * Read in milliseconds from config; it is the implicit ask timeout here and is also passed
   * explicitly to AwsOperations, so it must be defined before awsOperations.
   */
  implicit val timeout = ConfigFactory.load.getDuration("occm.timeouts.default-timeout", TimeUnit.MILLISECONDS): Timeout

  val awsOperations = new AwsOperations(awsClient)(ec, actorSystem, timeout)
  val instanceUtils = new AwsInstanceOperations

  private def createInternalSecurityGroup: Future[String] = {
    for {
      securityGroupId <- awsClient.createSecurityGroup(
        awsCredentials,
        request.region,
        CreateSecurityGroupRequest(
          s"${request.name}-InternalSecurityGroup-${RandomUtils.nextId()}",
          request.vpcId,
          "Internal security group for HA"))

      _ <- awsClient.authorizeSecurityGroupIngress(
        awsCredentials,
        request.region,
        AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq(), Seq(securityGroupId)))))

      _ <- awsClient.deleteSecurityGroupEgress(
        awsCredentials,
        request.region,
        AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq("0.0.0.0/0"))))
      )

      _ <- awsClient.authorizeSecurityGroupEgress(
        awsCredentials,
        request.region,
        AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq(), Seq(securityGroupId))))
      )
    } yield securityGroupId
  }

  /**
   * Resolves the AMI, both subnets' mask and gateway, and the license-specific optional
   * parameters, then merges them into one map. Because optionalParams is appended with ++, any key
   * it shares with the fixed entries replaces the fixed value.
   */
  private def stackParameters(template: String, internalSecurityGroupId: String): Future[Map[String, String]] = {
    val haParameters = request.haParamsSafe
    val weName = request.name

    // netmask and first address (gateway) of the subnet
    def subnetInfo(subnetId: String): Future[(String, String)] = {
      awsOperations.cidrBlock(AwsCredentialsWithRegion(awsCredentials, request.region), subnetId).map { subnetCidr =>
        // If getAllAddresses returns no hosts for the CIDR, head throws inside map, so the future
        // fails with NoSuchElementException.
        val info = new SubnetUtils(subnetCidr).getInfo
        (info.getNetmask, info.getAllAddresses.head)
      }
    }

    for {
      amiId <- vsaMetadataReader.validateMetadataRequestAndFindAmiToUse(request.vsaMetadata, request.region)
      node1SubnetInfo <- subnetInfo(haParameters.node1SubnetId)
      node2SubnetInfo <- subnetInfo(haParameters.node2SubnetId)
      globalManifest <- vsaMetadataFinder.globalManifest
      optionalParams = vsaMetadataReader.optionalParameters(template, globalManifest.capacityStringFor(request.vsaMetadata.licenseType), request.vsaMetadata.licenseType)
    } yield Map(
      VsaMetadataReader.AMI -> amiId,
      VsaMetadataReader.INSTANCE_TYPE -> request.vsaMetadata.instanceType,
      NODE1_INSTANCE_NAME -> s"$weName-1",
      NODE2_INSTANCE_NAME -> s"$weName-2",
      VsaMetadataReader.VPC_ID -> request.vpcId,
      CUSTOM_EXTERNAL_SECURITY_GROUP -> request.securityGroupId.getOrElse(""),
      NODE1_SUBNET -> haParameters.node1SubnetId,
      NODE2_SUBNET -> haParameters.node2SubnetId,
      NODE1_SUBNET_GATEWAY -> node1SubnetInfo._2,
      NODE2_SUBNET_GATEWAY -> node2SubnetInfo._2,
      NODE1_SUBNET_MASK -> node1SubnetInfo._1,
      NODE2_SUBNET_MASK -> node2SubnetInfo._1,
      MEDIATOR_ISCSI_IP_ADDRESS -> "1.2.3.4",
      MEDIATOR_ISCSI_TARGET_NAME -> "target1",
      NODE1_PLATFORM_SERIAL_NUMBER -> "90120140000000000101",
      NODE2_PLATFORM_SERIAL_NUMBER -> "90120140000000000102",
      INTERNAL_SECURITY_GROUP -> internalSecurityGroupId
    ) ++ optionalParams
  }

  /**
   * The security group is made first because its id is a stack parameter, and the template is
   * fetched before the parameters because optional parameters are derived from it. The recover
   * turns any NoSuchElementException raised anywhere in the chain, including in subnetInfo, into
   * the same two-instance message.
   */
  override def createVsaStack(): Future[CreateStackOutput] = {
    (for {
      internalSecurityGroupId <- createInternalSecurityGroup
      template <- vsaMetadataFinder.template(request.vsaMetadata.ontapVersion)
      stackParameters <- stackParameters(template, internalSecurityGroupId)
      stack <- awsStackOperations.createStackWithEvents(awsCredentials, request.region, request.name, template, stackParameters, true, Some(15.minutes))()
      // instanceIds.head goes to node 1 and instanceIds(1) to node 2, so the order from
      // monitorStackInstances decides which instance is which node.
      instanceIds <- instanceUtils.monitorStackInstances(stack, awsCredentials, request.region) if instanceIds.size == 2
    } yield new HaAwsCreateStackOutput(stack, instanceIds.head, instanceIds(1))) recover {
      // the filter above fails with NoSuchElementException when the instance count is not 2
      case ex: NoSuchElementException => throw new RuntimeException(s"There should be 2 instance ids returned by HA cloud formation stack")
    }

  }

  override def setupEncryption(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  /**
   * Runs on both nodes in parallel. Each node gets a cluster LIF clus_N on its cluster-data
   * address, then a check for that LIF being up. If the nodes sit in different subnets, it also
   * gets a route to the other node's subnet through its own gateway.
   */
  override def setupPreClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    val configurePreClusterLifs = { (haNetworkNodeInfo: HaNetworkNodeInfo, otherSubnetDetails: SubnetDetails) =>
      val lifName = s"clus_${haNetworkNodeInfo.nodeNumber}"
      for {
        _ <- zapiClient.createLif(
          haNetworkNodeInfo.nodeManagementCredentials,
          ZapiMessages.CreateLifRequest(
            DEFAULT_SVM_NAME,
            lifName,
            LifRole.cluster,
            LOCALHOST,
            haNetworkNodeInfo.clusterDataAddressAndPort.port,
            haNetworkNodeInfo.clusterDataAddressAndPort.primaryPrivateAddress,
            haNetworkNodeInfo.subnetDetails.netmask,
            None,
            Seq()
          )
        )
        // The lookup yields Some only when a LIF with this name exists in the Cluster SVM and
        // reports status up.
        _ <- monitor(
          zapiClient.describeLifs(haNetworkNodeInfo.nodeManagementCredentials)
            .map(_.find(lif => lif.interfaceName == lifName && lif.svmName == DEFAULT_SVM_NAME && lif.status == LifStatus.up)))
        _ <- {
          if (haNetworkNodeInfo.subnetDetails.subnetId == otherSubnetDetails.subnetId) FSuccess[String]()
          else zapiClient.createNetworkRoute(
            haNetworkNodeInfo.nodeManagementCredentials,
            ZapiMessages.CreateNetworkRouteRequest(
              otherSubnetDetails.subnetCidr,
              haNetworkNodeInfo.subnetDetails.gateway,
              None,
              DEFAULT_SVM_NAME)
          )
        }
      } yield Success
    }

    // each node is paired with the subnet of the other node
    Future.traverse(networkInfo.nodeInfoAsSeq.zip(Seq(networkInfo.node2NetworkInfo.subnetDetails, networkInfo.node1NetworkInfo.subnetDetails)))(configurePreClusterLifs.tupled) ^^^ Success
  }

  /**
   * Adds one intercluster LIF per node on the SVM named after the working environment. For a name
   * "we", node 2 gets inter_2, home node we-02, on port e0a or e0b of its management interface,
   * using that interface's first non-primary private IP.
   */
  override def setupPostClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    def secondaryPrivateIp(ni: NetworkInterface): String = {
      val secondaryPrivateIps = ni.privateIpAddresses.filter(!_.isPrimary)
      if (secondaryPrivateIps.isEmpty)
        // Without a secondary IP there is no address for the intercluster LIF, so node setup is
        // reported as an initialization failure.
        throw new AwsInstanceOperations.InstanceInitializationFailureException("Insufficient secondary private IP addresses")
      secondaryPrivateIps.head.privateIpAddress
    }

    def configureLif(haNetworkNodeInfo: HaNetworkNodeInfo): Future[String] = {
      zapiClient.createLif(
        haNetworkNodeInfo.nodeManagementCredentials,
        ZapiMessages.CreateLifRequest(
          request.name,
          s"inter_${haNetworkNodeInfo.nodeNumber}",
          LifRole.intercluster,
          s"${request.name}-0${haNetworkNodeInfo.nodeNumber}",
          haNetworkNodeInfo.nodeManagementAddressAndPort.port,
          secondaryPrivateIp(haNetworkNodeInfo.nodeManagementAddressAndPort.networkInterface),
          haNetworkNodeInfo.subnetDetails.netmask,
          None,
          Seq()
        )
      )
    }

    Future.traverse(networkInfo.nodeInfoAsSeq)(configureLif) ^^^ Success
  }

  override def createAggregateOne(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[VolumeInfo] =
    Future.successful(HaAwsVolumeInfo(""))

  override def recoverWithRollback(): PartialFunction[Throwable, Future[Nothing]] = {
    case e => throw e
  }

  override def addSvmAggregate(networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  override def createSvmAndResources(networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  override def createVolume(): Future[String] = FSuccess[String]()

  /**
   * Sequential by necessity: node 2 can only join once node 1 has created the cluster and reports
   * it active. The join targets node 1's cluster-data primary address.
   */
  override def configureCluster(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    def createCluster(primaryNodeManagementCredentials: ZapiMessages.ZapiCredentials, clusterName: String) = {
      for {
        // The create call is retried up to CREATE_CLUSTER_RETRIES times at the configured
        // interval, then monitorTrue polls describeClusterActive up to CLUSTER_MONITOR_RETRIES
        // times.
        _ <- retryAction(
          CREATE_CLUSTER_RETRIES,
          Settings(actorSystem).RetryInterval)(
          zapiClient.createCluster(primaryNodeManagementCredentials, ZapiMessages.CreateClusterRequest(clusterName))
        )
        _ <- monitorTrue(
          isTrue = zapiClient.describeClusterActive(primaryNodeManagementCredentials).map(_.isActive),
          retries = CLUSTER_MONITOR_RETRIES)
      }
        yield Success
    }

    def joinCluster(primaryNodeManagementCredentials: ZapiMessages.ZapiCredentials, masterNodeIp: String) = {
      for {
        _ <- retryAction(
          CREATE_CLUSTER_RETRIES,
          Settings(actorSystem).RetryInterval)(
          zapiClient.joinCluster(primaryNodeManagementCredentials, ZapiMessages.JoinClusterRequest(masterNodeIp))
        )
        _ <- monitorTrue(
          isTrue = zapiClient.describeClusterActive(primaryNodeManagementCredentials).map(_.isActive),
          retries = CLUSTER_MONITOR_RETRIES)
      }
        yield Success
    }

    for {
      _ <- createCluster(networkInfo.node1NetworkInfo.nodeManagementCredentials, request.name)
      _ <- joinCluster(
        networkInfo.node2NetworkInfo.nodeManagementCredentials,
        networkInfo.node1NetworkInfo.clusterDataAddressAndPort.primaryPrivateAddress)
    } yield Success
  }

  override def configureOffboxBackup(): Future[String] = FSuccess[String]()

  override def setupCifs(): Future[String] = FSuccess[String]()

  override def configureIscsi(networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  override def register(createStackOutput: CreateStackOutput): Future[String] = FSuccess[String]()

  /**
   * Sets the admin password on both nodes in parallel, then confirms each node answers with it.
   * Both nodes carry request.svmPassword in their credentials, so returning node 1's password
   * covers both.
   */
  override def setupPassword(networkInfo: NetworkInfo): Future[SvmPassword] = {
    def checkNodeCanBeAccessedWithNewPassword(credentials: ZapiMessages.ZapiCredentials) = {
      // Marks only authentication failures; every other exception maps to false. It is passed to
      // retryAction alongside describeLifs, which is made with the new password.
      val invalidCredentialDiscriminator: Throwable => Boolean = {
        case e: SimplicatorAuthenticationException => true
        case _ => false
      }

      retryAction(
        GENERAL_WORKFLOW_RETRIES,
        Settings(actorSystem).RetryInterval)(
        zapiClient.describeLifs(credentials),
        invalidCredentialDiscriminator
      )
    }

    def changeNodeAdminPassword(nodeNetworkInfo: HaNetworkNodeInfo) = async {
      // The modify call is made with the password field blanked, and the requested password
      // becomes the admin password of the Default SVM.
      val credentialsNoPassword = nodeNetworkInfo.nodeManagementCredentials.copy(password = "")
      await {
        retryAction(
          GENERAL_WORKFLOW_RETRIES,
          Settings(actorSystem).RetryInterval)(
          zapiClient.modifySvmPassword(
            credentialsNoPassword,
            ZapiMessages.ModifySvmPasswordRequest("Default", ADMIN_USER_NAME, nodeNetworkInfo.nodeManagementCredentials.password)
          )
        ) recoverWith {
          // Whatever failed after the retries is logged with the node IP and replaced by
          // CloudOntapNotAvailable for that IP, so callers see one error type.
          case e: Throwable =>
            logger.error(s"Failed changing node admin password for node management ip ${nodeNetworkInfo.nodeManagementCredentials.ip}", e)
            throw BasicVsaCreateFlowExecutor.CloudOntapNotAvailable(nodeNetworkInfo.nodeManagementCredentials.ip)
        }
      }
      await {
        checkNodeCanBeAccessedWithNewPassword(nodeNetworkInfo.nodeManagementCredentials)
      }
    } ^^^ Success

    Future.traverse(networkInfo.nodeInfoAsSeq)(changeNodeAdminPassword) ^^^ BasicSvmPassword(networkInfo.node1NetworkInfo.nodeManagementCredentials.password)
  }

  override def tagResources(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo, volumeInfo: VolumeInfo): Future[String] = FSuccess[String]()

  override def needToTakeSnaphot: Boolean = false

  override def stopVsa(createStackOutput: CreateStackOutput): Future[String] = FSuccess[String]()

  /**
   * Builds one node's view from its subnet and interfaces. The interface tagged ClusterMgmtAndData
   * gives the ZAPI endpoint and the one tagged ClusterLIF gives the cluster address. A missing
   * device number or primary IP throws, which fails the surrounding future in fetchNetworkInfo.
   */
  private def haNodeNetworkInfo(subnet: Subnet, networkInterfacesOfInstance: Seq[NetworkInterface], nodeNumber: Int) = {
    def getAddressAndPortByNetworkTag(tag: String) = {
      val ni = awsClient.networkInterfacesByTag(networkInterfacesOfInstance, new Filter(NETWORK_TAG, tag), 0)
      // Device 0 maps to e0a and any other device number to e0b, so device 2 also maps to e0b.
      val port = ni.deviceNumber.fold(throw new RuntimeException(s"Network interface ${ni.networkInterfaceId} does not have a deviceNumber")) { deviceNumber =>
        "e0" + (if (deviceNumber == 0) "a" else "b")
      }

      val primaryPrivateIp = ni.privateIpAddresses.find(_.isPrimary).getOrElse(
        throw new AwsInstanceOperations.InstanceInitializationFailureException(s"Network interface ${ni.networkInterfaceId} does not have a primary private IP")).privateIpAddress

      InterfaceAddressAndPort(primaryPrivateIp, port, ni)
    }

    val subnetInfo = new SubnetUtils(subnet.cidrBlock).getInfo
    val primaryNodeManagement = getAddressAndPortByNetworkTag("ClusterMgmtAndData")
    val primaryClusterData = getAddressAndPortByNetworkTag("ClusterLIF")
    val nodeManagementCredentials = ZapiMessages.ZapiCredentials(primaryNodeManagement.primaryPrivateAddress, ADMIN_USER_NAME, request.svmPassword)

    HaNetworkNodeInfo(
      SubnetDetails(subnet.subnetId, subnet.cidrBlock, subnetInfo.getNetmask, subnetInfo.getAllAddresses.head),
      primaryNodeManagement,
      primaryClusterData,
      nodeManagementCredentials,
      nodeNumber
    )
  }

  /**
   * Needs the stack output, so it runs only after createVsaStack. AWS lookups run one after
   * another, and a missing VPC becomes a BadRequestException. Both nodes' infos are assembled in
   * the yield, so an exception there fails this future too.
   */
  override def fetchNetworkInfo(input: CreateStackOutput): Future[NetworkInfo] = {
    val haParams = request.haParamsSafe
    for {
      vpc <- awsClient.describeVpcById(awsCredentials, request.region, request.vpcId) map { vpcOption =>
        vpcOption.getOrElse {
          throw new BadRequestException(s"VPC with id ${request.vpcId} does not exist.")
        }
      }
      networkInterfaces1 <- awsClient.networkInterfacesByInstanceId(awsCredentials, request.region, input.instanceId1)
      subnet1 <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, request.region), haParams.node1SubnetId)
      networkInterfaces2 <- awsClient.networkInterfacesByInstanceId(awsCredentials, request.region, input.instanceId2)
      subnet2 <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, request.region), haParams.node2SubnetId)
      dhcpDomainNames <- awsClient.dhcpDomainNames(awsCredentials, request.region, vpc.dhcpOptionsId)
    } yield HaNetworkInfo(
      haNodeNetworkInfo(subnet1, networkInterfaces1, 1),
      haNodeNetworkInfo(subnet2, networkInterfaces2, 2),
      vpc.cidrBlock,
      dhcpDomainNames)
  }

  /**
   * Records node 1's management IP as the cluster address and the stack id on the shared
   * workingEnvironment. save runs before the completed future is returned, so an exception from it
   * is thrown directly rather than carried in the future.
   */
  override def persistWorkingEnvironment(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = {
    workingEnvironment.clusterAddress = networkInfo.node1NetworkInfo.nodeManagementAddressAndPort.primaryPrivateAddress
    workingEnvironment.stackId = createStackOutput.stack.id
    makeVsaWorkingEnvironmentDao.save(workingEnvironment)
    Future.successful(Success)
  }

  /**
   * result.failed.toOption passes Some(error) when creation failed and None when it succeeded, so
   * one call records both outcomes.
   */
  override def recordCreateCloudInstance(result: Try[VsaWorkingEnvironment]): Future[String] =
    actionRecorder.createCloudInstance(
      workingEnvironment.zapiCredentials,
      workingEnvironment.name,
      request.vsaMetadata.licenseType,
      request.vsaMetadata.instanceType,
      request.region,
      request.dataEncryptionType,
      request.ebsVolumeSize,
      request.ebsVolumeType,
      workingEnvironment.publicId,
      result.failed.toOption)

  override def start(createStackOutput: CreateStackOutput): Future[String] = FSuccess[String]()

  override def takeSnapshot(createStackOutput: CreateStackOutput): Future[String] = FSuccess[String]()
}
