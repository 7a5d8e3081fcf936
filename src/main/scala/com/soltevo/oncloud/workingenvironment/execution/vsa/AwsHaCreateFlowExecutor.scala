/*
 * Creates a two-node HA ONTAP working environment on AWS (with its mediator) by overriding the
 * per-step hooks of BasicAwsVsaCreateFlowExecutor. createVsaStack makes an internal security
 * group, builds CloudFormation parameters from the request and the subnets, and launches the stack,
 * which must yield exactly two instance ids. fetchNetworkInfo turns those instances' tagged network
 * interfaces and subnets into HaNetworkInfo, which the password, LIF and cluster steps then use to
 * reach each node over ZAPI. Node 1 creates the cluster and node 2 joins it through node 1's
 * cluster LIF address. configureHa puts the data and cluster-management LIFs on the NAS and
 * cluster-management addresses (the floating IPs of the request), waits for the pair to be ON and
 * backs up the mediator.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.AuditActionStatus.Failed
import com.soltevo.oncloud.common.audit.model.status2String
import com.soltevo.oncloud.common.manifest.AwsTemplateType
import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.config.client.ConfigProtocol
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor
import com.soltevo.oncloud.flow.executor.awsha.AwsHaAggregateFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.VsaMetadataReader
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsInstanceOperations, AwsModule, AwsOperations}
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations.{resourceTags, toTagsMap}
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.IpAddress
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{LifStatus, LifRole, Protocol}
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.{BasicSvmPassword, CreateCloudInstanceDetails}
import com.soltevo.oncloud.workingenvironment.execution.vsa.AwsHaCreateFlowExecutor._
import com.soltevo.oncloud.workingenvironment.execution.vsa.ConnectivityProbesOperations.PortValidation
import com.soltevo.oncloud.workingenvironment.model.status.AwsHaClusterStatusCalculator
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.typesafe.config.ConfigFactory
import org.apache.commons.net.util.SubnetUtils

import scala.async.Async._
import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.Failure

object AwsHaCreateFlowExecutor {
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
  /**
   * Netmask of the data and cluster-management LIFs that configureHa creates in floating-IP mode;
   * in private-IP mode they take the node subnet's netmask.
   */
  val FLOATING_IP_NETMASK = "255.255.255.0"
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
   * An address a LIF is placed on and the ONTAP port it is homed on.
   */
  case class PrivateAddressAndPort(privateAddress: String, port: String)
  /**
   * Per-node view built by haNodeNetworkInfo: the node-management interface carries the ZAPI
   * endpoint and the cluster-data interface carries the cluster LIF; nodeNumber is 1 or 2 and
   * becomes part of LIF and node names. The intercluster LIF takes the first secondary private
   * address of the node-management interface. The NAS (data) LIF takes the node's data floating IP
   * in floating-IP mode and the second secondary address otherwise; the cluster-management LIF
   * (node 1 only) takes the cluster floating IP, or the third secondary address where the stack
   * gave one.
   */
  case class HaNetworkNodeInfo(subnetDetails: SubnetDetails,
                               nodeManagementAddressAndPort: InterfaceAddressAndPort,
                               clusterDataAddressAndPort: InterfaceAddressAndPort,
                               nodeManagementCredentials: ZapiMessages.ZapiCredentials,
                               nodeNumber: Int,
                               nodeName: String,
                               interclusterAddressAndPort: PrivateAddressAndPort,
                               nasAddressAndPort: PrivateAddressAndPort,
                               clusterManagementAddressAndPort: Option[PrivateAddressAndPort])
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
  /**
   * The mediator's address and the iSCSI qualified name of the target it made for the pair.
   */
  case class MediatorIscsiTarget(address: String, iqn: String)
  case class HaAwsVolumeInfo(volumeId: String)
}

class AwsHaCreateFlowExecutor(override val workingEnvironment: VsaWorkingEnvironment,
                              val request: CreateAwsHaWorkingEnvironmentRequest,
                              override val ontapEncryption: Option[OntapEncryptionInfo])
  extends BasicAwsVsaCreateFlowExecutor[CreateAwsHaWorkingEnvironmentRequest] {

  /**
   * Binds the base flow's abstract types, so every overridden step below receives these concrete
   * HA shapes.
   */
  override type CreateStackOutput = HaAwsCreateStackOutput
  override type VolumeInfo = HaAwsVolumeInfo
  override type NetworkInfo = HaNetworkInfo
  override type ProbesInfo = HaProbesInfo

  val awsModule = AwsModule()

  /**
   * Lazy, so the current user's credentials are read on first AWS call and then reused for the
   * whole flow.
   */
  lazy val awsCredentials = requestContext.currentUser.awsCredentials
  lazy val awsCredentialsWithReg = AwsCredentialsWithRegion(awsCredentials, request.region)

  /**
   * Read in milliseconds from config; the implicit ask timeout of this executor.
   */
  implicit val timeout: Timeout = Timeout(ConfigFactory.load.getDuration("occm.timeouts.default-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)

  val awsOperations = new AwsOperations
  val instanceUtils = new AwsInstanceOperations
  lazy val configClient = new ConfigClient()
  lazy val vsaExterminator: VsaExterminator = new VsaExterminatorImpl
  lazy val awsHaClusterStatusCalculator = new AwsHaClusterStatusCalculator
  lazy val awsHaAggregateFlowExecutor = new AwsHaAggregateFlowExecutor(workingEnvironment)

  /**
   * The cluster (and its admin vserver) is named after the working environment.
   */
  def weName: String = workingEnvironment.name

  protected def haParams = request.haParams

  override protected def isByol: Boolean =
    request.vsaMetadata.platformLicense.isDefined || haParams.platformSerialNumberNode1.isDefined

  override protected def platformSerialNumbers(): Seq[String] =
    Seq(haParams.platformSerialNumberNode1, haParams.platformSerialNumberNode2).flatten.map(_._1)

  override protected def providedLicensesOpts: Seq[Option[String]] =
    Seq(haParams.providedLicenseNode1, haParams.providedLicenseNode2)

  override protected def createCloudInstanceDetails = CreateCloudInstanceDetails(
    request.vsaMetadata.licenseType, request.vsaMetadata.instanceType, request.region,
    request.dataEncryptionType, request.ebsVolumeSize, request.ebsVolumeType)

  /**
   * The security group version of the first permutation matching the request's ONTAP version.
   */
  def securityGroupVersion: Future[Option[String]] = configClient.awsPermutations(Map(
    ConfigProtocol.VERSION -> Seq(request.vsaMetadata.ontapVersion)
  )) map {
    _.headOption.map(_.securityGroupVersion)
  } map (_.flatten)

  /**
   * One probe stack holds the probes of both nodes and of the mediator, each in its own subnet.
   */
  override def createConnectivityProbesStack(secGroupIdO: Option[String]): Future[ProbesInfo] =
    connectivityProbesOperations.createConnectivityProbesHa(request, secGroupIdO, toTagsMap(request.awsTags))

  override def checkConnectivity(probesInfo: ProbesInfo): Future[PortValidation] =
    connectivityProbesOperations.checkHaConnectivity(
      probesInfo.node1ProbeMgmtIp, probesInfo.node1ProbeClusterIp, probesInfo.node1SubnetCidr,
      probesInfo.node2ProbeMgmtIp, probesInfo.node2ProbeClusterIp, probesInfo.node2SubnetCidr,
      probesInfo.mediatorProbeIp, probesInfo.mediatorSubnetCidr, request)

  private def createInternalSecurityGroup: Future[String] = {
    for {
      securityGroupId <- awsClient.createSecurityGroup(
        awsCredentials,
        request.region,
        CreateSecurityGroupRequest(
          SecurityGroupOperations.internalSecurityGroupName(weName),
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
  private def stackParameters(template: String, internalSecurityGroupId: String, externalSecurityGroupIdO: Option[String],
                              mediator: MediatorIscsiTarget): Future[Map[String, String]] = {
    val haParameters = request.haParams
    val weName = this.weName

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
      amiId <- awsModule.validateMetadataRequestAndFindAmiToUse(request.vsaMetadata, request.region)
      node1SubnetInfo <- subnetInfo(haParameters.node1SubnetId)
      node2SubnetInfo <- subnetInfo(haParameters.node2SubnetId)
      capacityLimit <- awsModule.capacityStringForLicenseType(request.vsaMetadata.licenseType)
      optionalParams = awsModule.optionalParameters(template, capacityLimit, request.vsaMetadata.licenseType)
    } yield Map(
      VsaMetadataReader.AMI -> amiId,
      VsaMetadataReader.INSTANCE_TYPE -> request.vsaMetadata.instanceType,
      NODE1_INSTANCE_NAME -> s"$weName-1",
      NODE2_INSTANCE_NAME -> s"$weName-2",
      VsaMetadataReader.VPC_ID -> request.vpcId,
      CUSTOM_EXTERNAL_SECURITY_GROUP -> externalSecurityGroupIdO.getOrElse(""),
      NODE1_SUBNET -> haParameters.node1SubnetId,
      NODE2_SUBNET -> haParameters.node2SubnetId,
      NODE1_SUBNET_GATEWAY -> node1SubnetInfo._2,
      NODE2_SUBNET_GATEWAY -> node2SubnetInfo._2,
      NODE1_SUBNET_MASK -> node1SubnetInfo._1,
      NODE2_SUBNET_MASK -> node2SubnetInfo._1,
      MEDIATOR_ISCSI_IP_ADDRESS -> mediator.address,
      MEDIATOR_ISCSI_TARGET_NAME -> mediator.iqn,
      NODE1_PLATFORM_SERIAL_NUMBER -> haParameters.platformSerialNumberNode1.fold("")(_._1),
      NODE2_PLATFORM_SERIAL_NUMBER -> haParameters.platformSerialNumberNode2.fold("")(_._1),
      INTERNAL_SECURITY_GROUP -> internalSecurityGroupId
    ) ++ optionalParams
  }

  /**
   * The mediator's own stack (named after the working environment) from the mediator template of
   * the ONTAP version's mediator version, in the mediator subnet and the internal security group,
   * then, once its instance runs, the iSCSI target on the mediator that the nodes use.
   */
  private def createMediator(internalSecurityGroupId: String): Future[MediatorIscsiTarget] = {
    val mediatorName = MediatorOperations.mediatorName(weName)
    for {
      mediatorVersion <- configClient.awsHaPermutations(Map(ConfigProtocol.VERSION -> Seq(request.vsaMetadata.ontapVersion))).map(
        _.headOption.getOrElse(throw new BadRequestException(s"No HA configuration for ONTAP version ${request.vsaMetadata.ontapVersion}")).mediatorVersion)
      template <- configClient.awsTemplate(mediatorVersion, AwsTemplateType.AwsMediatorType)
      stack <- awsStackOperations.createStackWithEvents(awsCredentials, request.region, mediatorName, template, Map(
        "MediatorInstanceName" -> mediatorName,
        VsaMetadataReader.VPC_ID -> request.vpcId,
        "SubnetId" -> haParams.mediatorSubnetId,
        "KeyName" -> haParams.mediatorKeyPairName,
        INTERNAL_SECURITY_GROUP -> internalSecurityGroupId), true, Some(15.minutes))()
      _ <- instanceUtils.monitorStackInstances(stack, awsCredentials, request.region)
      address <- mediatorOperations.mediatorInstance(workingEnvironment).map(_.privateIpAddress)
      iqn <- retryAction(GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval)(mediatorOperations.createIscsiTarget(workingEnvironment, weName))
    } yield MediatorIscsiTarget(address, iqn)
  }

  /**
   * The security group is made first because its id is a parameter of the mediator's stack and of
   * the nodes' stack; the mediator comes next since the nodes' stack names its iSCSI target, and the
   * template is fetched before the parameters because optional parameters are derived from it. The
   * recover turns any NoSuchElementException raised anywhere in the chain, including in subnetInfo,
   * into the same two-instance message.
   */
  override def createVsaStack(externalSecurityGroupIdO: Option[String]): Future[CreateStackOutput] = {
    (for {
      internalSecurityGroupId <- createInternalSecurityGroup
      mediator <- createMediator(internalSecurityGroupId)
      template <- awsModule.awsTemplate(request.vsaMetadata.ontapVersion)
      stackParameters <- stackParameters(template, internalSecurityGroupId, externalSecurityGroupIdO, mediator)
      stack <- awsStackOperations.createStackWithEvents(awsCredentials, request.region, AwsModule.vsaStackName(weName), template, stackParameters, true, Some(15.minutes))()
      // instanceIds.head goes to node 1 and instanceIds(1) to node 2, so the order from
      // monitorStackInstances decides which instance is which node.
      instanceIds <- instanceUtils.monitorStackInstances(stack, awsCredentials, request.region) if instanceIds.size == 2
    } yield new HaAwsCreateStackOutput(stack, instanceIds.head, instanceIds(1))) recover {
      // the filter above fails with NoSuchElementException when the instance count is not 2
      case ex: NoSuchElementException => throw new RuntimeException(s"There should be 2 instance ids returned by HA cloud formation stack")
    }

  }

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
    Future.traverse(networkInfo.nodeInfoAsSeq.zip(Seq(networkInfo.node2NetworkInfo.subnetDetails, networkInfo.node1NetworkInfo.subnetDetails)))(configurePreClusterLifs.tupled).map(_ => Success())
  }

  /**
   * Adds one intercluster LIF per node on the SVM named after the working environment. For a name
   * "we", node 2 gets inter_2, home node we-02, on port e0a or e0b of its management interface,
   * using that interface's first non-primary private IP.
   */
  /**
   * Adds one intercluster LIF per node on the admin vserver named after the working environment,
   * homed on the node (e.g. we-02 for node 2) at its intercluster address.
   */
  override def setupPostClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    def configureLif(haNetworkNodeInfo: HaNetworkNodeInfo): Future[String] = {
      zapiClient.createLif(
        haNetworkNodeInfo.nodeManagementCredentials,
        ZapiMessages.CreateLifRequest(
          weName,
          s"inter_${haNetworkNodeInfo.nodeNumber}",
          LifRole.intercluster,
          haNetworkNodeInfo.nodeName,
          haNetworkNodeInfo.interclusterAddressAndPort.port,
          haNetworkNodeInfo.interclusterAddressAndPort.privateAddress,
          haNetworkNodeInfo.subnetDetails.netmask,
          None,
          Seq()
        )
      )
    }

    Future.traverse(networkInfo.nodeInfoAsSeq)(configureLif).map(_ => Success())
  }

  /**
   * HA nodes get no disks beyond those of the data aggregate, so this succeeds at once.
   */
  override def configureExtraDisks(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  /**
   * Builds the default data aggregate through the HA aggregate flow: one EBS volume of the
   * requested size and type per node is created and attached, and the aggregate is made from the
   * resulting disks. A failure after the volumes were created hands them to the flow's rollback.
   */
  override def createAggregateOne(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = {
    val aggregateFlow = awsHaAggregateFlowExecutor
    for {
      nodes <- aggregateFlow.providerNodes()
      deviceNames <- aggregateFlow.calculateDeviceNames(nodes, 1)
      volumeInfosO <- aggregateFlow.createProviderVolumes(deviceNames, nodes, request.ebsVolumeSize, request.ebsVolumeType)
      _ <- (for {
        diskNames <- aggregateFlow.attachProviderVolumes(aggregateFlow.validateProviderVolumesCreation(volumeInfosO), nodes)
        _ <- aggregateFlow.createVsaAggregate(AggregateFlowExecutor.DEFAULT_DATA_AGGR, request.isOntapEncryptionDefined, diskNames)
      } yield Success()) andThenFuture {
        case Failure(_) => aggregateFlow.aggregateCreateOrExtendRollback(volumeInfosO, nodes)
      }
    } yield Success()
  }

  /**
   * Creates the data SVM on node 1 with the same defaults as the single-node flow, then its users
   * and export policy. Its data LIFs are made by configureHa, on the NAS addresses of the nodes.
   */
  override def createSvmAndResources(networkInfo: NetworkInfo, svmName: String): Future[String] = {
    val clusterCredentials = networkInfo.nodeManagementPrimaryCredentials
    for {
      rootVolumeAggregate <- svmResources.findAggregate(clusterCredentials)
      _ <- zapiClient.createSvm(clusterCredentials, ZapiMessages.CreateSvmRequest(
        vserver = svmName,
        rootVolumeAggregate = rootVolumeAggregate.name,
        rootVolume = s"${svmName}_root",
        nameserverSwitch = ZapiMessages.NameServerSwitch.file,
        language = svmResources.languageDefault,
        quotaPolicy = svmResources.quotaPolicyDefault,
        rootVolumeSecurityStyle = ZapiMessages.VolumeSecurityStyle.unix,
        snapshotPolicy = svmResources.snapshotPolicyDefault))
      _ <- svmResources.createSvmSecurityResources(
        clusterCredentials,
        ZapiMessages.SvmCredentials(clusterCredentials.userName, clusterCredentials.password),
        svmName,
        networkInfo.vpcCidrBlock,
        request.clusterKeyPairName)
    } yield Success()
  }

  /**
   * Enables iSCSI on the data SVM, then the SVM admin user with the request's password.
   */
  override def configureIscsiAndSvmManagement(networkInfo: NetworkInfo): Future[String] =
    for {
      _ <- zapiClient.enableIscsi(workingEnvironment.zapiCredentials, svmName)
      _ <- svmResources.enableSvmAdminUser(workingEnvironment.zapiCredentials, svmName, request.svmPassword)
    } yield Success()

  /**
   * Floating-IP mode: the data LIFs of both nodes and the cluster-management LIF go on the floating
   * IPs of the request, the route tables that carry them are handed to ONTAP, and then the same
   * finish as in private-IP mode follows: cluster MTU, waiting for the pair to be ON, and a mediator
   * backup. Each step starts after the previous one.
   */
  override def configureHa(haNetworkNodeInfo: HaNetworkInfo, createStackOutput: CreateStackOutput): Future[String] = {
    val credentials = haNetworkNodeInfo.nodeManagementPrimaryCredentials
    def createDataLif(nodeInfo: HaNetworkNodeInfo): Future[String] =
      zapiClient.createLif(credentials,
        ZapiMessages.CreateLifRequest(svmName, s"${svmName}_data_lif${nodeInfo.nodeNumber}", LifRole.data,
          nodeInfo.nodeName, nodeInfo.nasAddressAndPort.port, nodeInfo.nasAddressAndPort.privateAddress,
          FLOATING_IP_NETMASK, None, Seq(Protocol.cifs, Protocol.nfs), None, dnsUpdate = true))

    def createClusterManagementLif(): Future[String] = {
      val node1 = haNetworkNodeInfo.node1NetworkInfo
      node1.clusterManagementAddressAndPort.fold(FSuccess[String]()) { addressAndPort =>
        zapiClient.createLif(credentials,
          ZapiMessages.CreateLifRequest(weName, "cluster-mgmt", LifRole.cluster_mgmt, node1.nodeName,
            addressAndPort.port, addressAndPort.privateAddress, FLOATING_IP_NETMASK, None, Seq(), None, dnsUpdate = true))
      }
    }

    for {
      _ <- createDataLif(haNetworkNodeInfo.node1NetworkInfo)
      _ <- createDataLif(haNetworkNodeInfo.node2NetworkInfo)
      _ <- createClusterManagementLif()
      _ <- serializeFutures(haParams.routeTableIds.getOrElse(Seq())) { routeTableId =>
        zapiClient.createExternalRouteTable(credentials, ZapiMessages.CreateExternalRouteTableRequest(routeTableId))
      }
      _ <- setClusterNetworkingMtu(haNetworkNodeInfo)
      _ <- monitorTrue(
        awsHaClusterStatusCalculator.calculate(workingEnvironment).map(_.status).map(_ == WorkingEnvironmentStatus.ON),
        retries = CLUSTER_MONITOR_RETRIES,
        failure = new RuntimeException("Timeout reached while waiting for working environment to be in status 'ON'"))
      _ <- mediatorOperations.backupMediator(workingEnvironment)
    } yield Success()
  }

  /**
   * Takeover between the nodes is in place once configureHa has seen the pair ON (the status
   * calculator reads the failover state and the mediator), so nothing is left to switch on here.
   */
  override def enableHa(networkInfo: NetworkInfo): Future[String] = FSuccess[String]()

  /**
   * The HA request carries no writing speed, so the normal speed is kept.
   */
  override def needToSetWritingSpeedToHigh: Boolean = false

  /**
   * For each node: the request's tags and the resource tags go on its volumes, each volume gets its
   * Name tag, and the instance gets the resource tags (the working environment's name and id, by which
   * discovery finds the pair), the serial number of its node (from system info, matched by node name),
   * its failover mode (FloatingIP or PrivateIP, which the delete and the describe read) and, with
   * ONTAP encryption, the encryption marker.
   */
  override def tagResources(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = {
    def tagNode(instanceId: String, nodeName: String, systemInfos: Seq[ZapiMessages.SystemInfo]): Future[String] = for {
      volumes <- volumesByInstanceId(instanceId)
      _ <- awsClient.createTags(awsCredentials, request.region,
        CreateTagsRequest(volumes.map(_.volumeId), toTagsMap(request.awsTags) ++ resourceTags(workingEnvironment)))
      _ <- Future.traverse(volumes) { volume =>
        awsClient.createTags(awsCredentials, request.region,
          CreateTagsRequest(Seq(volume.volumeId), Map("Name" -> VolumeUtils.volumeNameTag(volume, workingEnvironment.name))))
      }
      serialTags = systemInfos.find(_.nodeName == nodeName).map(info => Map(CLOUD_ONTAP_SERIAL_NUMBER_TAG -> info.serialNumber)).getOrElse(Map())
      encryptionTags = if (request.isOntapEncryptionDefined) Map(CLOUD_ONTAP_ENCRYPTION -> ONTAP_ENCRYPTION) else Map()
      failoverModeTag = Map(CLOUD_ONTAP_HA_FAILOVER_MODE -> (if (haParams.failoverModeFloatingIp) "FloatingIP" else "PrivateIP"))
      _ <- awsClient.createTags(awsCredentials, request.region, CreateTagsRequest(Seq(instanceId), resourceTags(workingEnvironment) ++ serialTags ++ encryptionTags ++ failoverModeTag))
    } yield Success()

    for {
      systemInfos <- zapiClient.describeSystemInfo(networkInfo.nodeManagementPrimaryCredentials)
      _ <- tagNode(createStackOutput.instanceId1, networkInfo.node1NetworkInfo.nodeName, systemInfos)
      _ <- tagNode(createStackOutput.instanceId2, networkInfo.node2NetworkInfo.nodeName, systemInfos)
    } yield Success()
  }

  /**
   * Logs the error, records a Failed audit entry with the error message, and then deletes the HA
   * pair (stack and all) whatever the audit write's outcome.
   */
  override def rollback(error: Throwable, forceDelete: Boolean): Future[String] = {
    logger.error(s"Could not create HA working environment with name ${workingEnvironment.name}", error)
    auditGroupFacade.addRecord(AddAuditGroupRecordRequest(
      requestContext.requestId,
      actionName = "Could not create VSA working environment",
      status = status2String(Failed),
      actionParameters = Option("Create ONTAP Cloud HA Working Environment"),
      errorMessage = Option(error.getMessage)
    )) andThenFuture {
      case _ => vsaExterminator.deleteVsaOnRollback(workingEnvironment, awsCredentialsWithReg,
        Option(workingEnvironment.stackId), forceDelete)
    }
  }

  private def bothInstances(createStackOutput: CreateStackOutput) = Seq(createStackOutput.instanceId1, createStackOutput.instanceId2)

  /**
   * Snapshots, on both instances, the volumes whose device needs one.
   */
  override def takeSnapshots(createStackOutput: CreateStackOutput): Future[String] =
    Future.traverse(bothInstances(createStackOutput)) { instanceId =>
      volumesByInstanceId(instanceId)
        .map(_ filter { v => v.attachment.exists(a => VolumeUtils.needsSnapshot(a.device)) })
        .flatMap(createSnapshots(_, request.region, instanceId))
    }.map(_ => Success())

  override def stopVsa(createStackOutput: CreateStackOutput): Future[String] =
    Future.traverse(bothInstances(createStackOutput)) { instanceId =>
      instanceUtils.stopAmazonInstance(awsCredentials, request.region, instanceId)
    }.map(_ => Success())

  override def start(createStackOutput: CreateStackOutput): Future[String] =
    Future.traverse(bothInstances(createStackOutput)) { instanceId =>
      instanceUtils.startAmazonInstance(awsCredentials, request.region, instanceId)
    }.map(_ => Success())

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
      _ <- createCluster(networkInfo.node1NetworkInfo.nodeManagementCredentials, weName)
      _ <- joinCluster(
        networkInfo.node2NetworkInfo.nodeManagementCredentials,
        networkInfo.node1NetworkInfo.clusterDataAddressAndPort.primaryPrivateAddress)
    } yield Success
  }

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
    }.map(_ => Success())

    Future.traverse(networkInfo.nodeInfoAsSeq)(changeNodeAdminPassword).map(_ => BasicSvmPassword(networkInfo.node1NetworkInfo.nodeManagementCredentials.password))
  }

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

    // Secondary private addresses of the node-management interface, on its port.
    val secondaryAddresses = primaryNodeManagement.networkInterface.privateIpAddresses.filterNot(_.isPrimary)
      .map(address => PrivateAddressAndPort(address.privateIpAddress, primaryNodeManagement.port))
    def requiredSecondary(index: Int) = secondaryAddresses.lift(index).getOrElse(
      // Without it there is no address for the LIF, so node setup is reported as an
      // initialization failure.
      throw new AwsInstanceOperations.InstanceInitializationFailureException("Insufficient secondary private IP addresses"))
    def onPort(floatingIp: Option[IpAddress]) = floatingIp.map(ip => PrivateAddressAndPort(ip._1, primaryNodeManagement.port))

    val floatingIpMode = haParams.failoverModeFloatingIp
    val nasAddressAndPort =
      if (floatingIpMode) onPort(if (nodeNumber == 1) haParams.dataFloatingIP else haParams.dataFloatingIP2)
        .getOrElse(throw new BadRequestException(s"A data floating IP for node $nodeNumber is required in floating IP mode"))
      else requiredSecondary(1)
    val clusterManagementAddressAndPort =
      if (nodeNumber != 1) None
      else if (floatingIpMode) onPort(haParams.clusterFloatingIP)
      else secondaryAddresses.lift(2)

    HaNetworkNodeInfo(
      SubnetDetails(subnet.subnetId, subnet.cidrBlock, subnetInfo.getNetmask, subnetInfo.getAllAddresses.head),
      primaryNodeManagement,
      primaryClusterData,
      nodeManagementCredentials,
      nodeNumber,
      s"$weName-0$nodeNumber",
      requiredSecondary(0),
      nasAddressAndPort,
      clusterManagementAddressAndPort
    )
  }

  /**
   * Needs the stack output, so it runs only after createVsaStack. AWS lookups run one after
   * another, and a missing VPC becomes a BadRequestException. Both nodes' infos are assembled in
   * the yield, so an exception there fails this future too.
   */
  override def fetchNetworkInfo(input: CreateStackOutput): Future[NetworkInfo] = {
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
   * Records both nodes' management IPs, node 1 first, as the cluster address (the form HA discovery
   * records too: the cluster is reached at the first that answers, so also while one node is taken
   * over) and the stack id on the shared workingEnvironment. save runs before the completed future
   * is returned, so an exception from it is thrown directly rather than carried in the future.
   */
  override def persistWorkingEnvironment(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = {
    workingEnvironment.clusterAddress = networkInfo.nodeInfoAsSeq.map(_.nodeManagementAddressAndPort.primaryPrivateAddress).mkString(",")
    workingEnvironment.stackId = createStackOutput.stack.id
    makeVsaWorkingEnvironmentDao.save(workingEnvironment)
    Future.successful(Success)
  }
}
