/*
 * Drives the creation of a single-node ONTAP VSA working environment on AWS, filling in the
 * platform steps of the inherited create flow. The steps hand results to each other.
 * createVsaStack yields an AwsCreateStackOutput, and fetchNetworkInfo turns that output into an
 * AwsNetworkInfo; most later steps then take one or both of these values. The LIF steps split
 * around configureCluster: setupPreClusterLifs puts the secondary node-management address on a
 * LIF, configureCluster talks to that address, and setupPostClusterLifs rebuilds the management
 * LIFs afterwards. The mutable workingEnvironment is shared state: persistWorkingEnvironment
 * writes its cluster address and stack id, and rollback later reads that stack id to delete the
 * stack.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.capacity.DeviceNameUtils.isDeviceEqual
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.AuditActionStatus.Failed
import com.soltevo.oncloud.common.audit.model.status2String
import com.soltevo.oncloud.common.utils.VolumeUtils._
import com.soltevo.oncloud.common.vsa.OperationsData.ClusterSetupAddresses
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.config.client.ConfigProtocol
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor
import com.soltevo.oncloud.flow.executor.AwsVsaAggregateFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsEbsVolumeOperations
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.CLOUD_ONTAP_ENCRYPTION
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.CLOUD_ONTAP_SERIAL_NUMBER_TAG
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.ONTAP_ENCRYPTION
import com.soltevo.oncloud.modules.operations.aws.AwsInstanceOperations
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations.resourceTags
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations.toTagsMap
import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2SimplicatorCapacity
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.vsa.WritingSpeedState
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.soltevo.oncloud.workingenvironment.execution.vsa.AwsVsaCreateFlowExecutor.AwsCreateStackOutput
import com.soltevo.oncloud.workingenvironment.execution.vsa.AwsVsaCreateFlowExecutor.AwsNetworkInfo
import com.soltevo.oncloud.workingenvironment.execution.vsa.ConnectivityProbesOperations.PortValidation
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.SvmNetworking.NetworkConfig
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiOperations.toZapiOperationsHelper
import com.twitter.util.NonFatal
import org.apache.commons.net.util.SubnetUtils
import scala.async.Async.async
import scala.async.Async.await
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Try

object AwsVsaCreateFlowExecutor {

  /**
   * deploymentId holds the created stack's id; persistWorkingEnvironment stores it as the working
   * environment's stackId. instanceId is the first instance returned by stack creation.
   */
  case class AwsCreateStackOutput(deploymentId: String, instanceId: String, stack: aws.Messages.Stack)

  /**
   * Addresses and credentials that fetchNetworkInfo gathers once after the stack exists. The LIF,
   * cluster, SVM and tagging steps all read from it, so none of them look these values up again.
   */
  case class AwsNetworkInfo(clusterSetupAddresses: ClusterSetupAddresses,
                            subnetCidrBlock: String,
                            subnetId: String,
                            override val nodeManagementPrimaryCredentials: ZapiMessages.ZapiCredentials,
                            override val vpcCidrBlock: String,
                            override val dhcpDomainNames: Seq[String]
                           ) extends BasicVsaCreateFlowExecutor.BasicNetworkInfo
}

class AwsVsaCreateFlowExecutor(override val workingEnvironment: VsaWorkingEnvironment,
                               override val request: CreateVSAWorkingEnvironmentRequest,
                               override val ontapEncryption: Option[EncryptionModule.OntapEncryptionInfo])
  extends BasicAwsVsaCreateFlowExecutor[CreateVSAWorkingEnvironmentRequest] {

  type CreateStackOutput = AwsCreateStackOutput
  type NetworkInfo = AwsNetworkInfo
  type ProbesInfo = SingleProbeInfo

  val awsModule = AwsModule()
  /**
   * Lazy, so the current user's credentials are read from requestContext on first use rather than
   * when the executor is built.
   */
  lazy val awsCredentials = requestContext.currentUser.awsCredentials
  /**
   * Pairs the user's credentials with the working environment's region; nearly every AWS call
   * below passes these two parts.
   */
  lazy val awsCredentialsWithReg = AwsCredentialsWithRegion(awsCredentials, workingEnvironment.region)
  val encryptionModule = EncryptionModule()
  lazy val ebsVolumeUtils = new AwsEbsVolumeOperations(awsClient)
  lazy val vsaExterminator: VsaExterminator = new VsaExterminatorImpl
  lazy val instanceUtils = new AwsInstanceOperations()
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
  lazy val awsVsaAggregateFlowExecutor = new AwsVsaAggregateFlowExecutor(workingEnvironment)
  lazy val configClient = new ConfigClient()

  override protected def isOntapVersion84AndUp: Boolean = false

  override protected def createCloudInstanceDetails = BasicVsaCreateFlowExecutor.CreateCloudInstanceDetails(
    request.vsaMetadata.licenseType, request.vsaMetadata.instanceType, request.region,
    request.dataEncryptionType, request.ebsVolumeSize, request.ebsVolumeType)

  /**
   * Requires platformSerialNumber to be defined; if it is None, .get throws
   * NoSuchElementException. The result always holds exactly one serial number.
   */
  override protected def platformSerialNumbers(): Seq[String] = Seq(request.vsaMetadata.platformSerialNumber.get)

  /**
   * Resolves the working environment's VPC from all VPCs in the region. When no VPC id matches,
   * the throw happens inside flatMap, so the returned Future fails with IllegalArgumentException
   * rather than the caller throwing.
   */
  protected def fetchVpc = {
    awsClient.describeVpcs(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region)
      .map(_.find(_.vpcId == workingEnvironment.vpcId))
      .flatMap(_.fold {
        throw new IllegalArgumentException(s"VPC with id ${workingEnvironment.vpcId} does not exist.")
      }(Future(_)))
  }

  protected def byolEnabled = request.vsaMetadata.platformLicense.isDefined ||
    request.vsaMetadata.platformSerialNumber.isDefined

  /**
   * Runs strictly in order: create the SVM management LIF, enable iSCSI on the main SVM, then
   * enable the SVM admin user with the request's password. The LIF is created through the
   * node-management primary credentials, on the intercluster port, with the svmManagement address.
   */
  override def configureIscsiAndSvmManagement(networkInfo: NetworkInfo) = async {
    // The netmask comes from the subnet CIDR, so every LIF made here and below shares the subnet's
    // mask.
    val netmask = subnetNetmask(networkInfo.subnetCidrBlock)
    val svmName = await(zapiClient.mainSvmName(workingEnvironment.zapiCredentials))
    await(svmResources.createSvmManagementLif(
      zapiCreds = networkInfo.nodeManagementPrimaryCredentials,
      svmName = svmName,
      port = networkInfo.clusterSetupAddresses.interclusterPort.port,
      address = networkInfo.clusterSetupAddresses.svmManagement.address,
      netmask = netmask
    ))
    await(zapiClient.enableIscsi(workingEnvironment.zapiCredentials, svmName))
    await(svmResources.enableSvmAdminUser(
      zapiCreds = workingEnvironment.zapiCredentials,
      svmName = svmName,
      svmPassword = request.svmPassword
    ))
    Success()
  }

  /**
   * Builds the CloudFormation-style stack and then hardens its first instance. Stack creation must
   * return at least one instance id, because .head throws on an empty list.
   */
  override def createVsaStack(externalSecurityGroupIdO: Option[String]): Future[CreateStackOutput] = async {
    val (stack, instanceIds) = await(awsModule.createVsaStack(request, AwsModule.vsaStackName(workingEnvironment.name),
      awsCredentialsWithReg, workingEnvironment, externalSecurityGroupIdO))
    // Turns on API termination protection for the VSA instance, so it cannot be terminated through
    // the API until that flag is cleared.
    await(awsClient.modifyInstanceTerminationPolicy(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
      InstanceTerminationPolicy(instanceId = instanceIds.head, disableApiTermination = true))
    )
    // Requests autoEnableIO on every volume attached to the new instance, one modify call per
    // volume.
    await(volumesByInstanceId(instanceIds.head).flatMap(volumes => Future.traverse(volumes) { volume =>
      awsClient.modifyVolumeAutoEnableIO(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
        ModifyVolumeAutoEnableIORequest(volume.volumeId, autoEnableIO = true))
    }))
    AwsCreateStackOutput(deploymentId = stack.id, instanceId = instanceIds.head, stack = stack)
  }

  /**
   * Collects everything later steps need about the network: the VPC, the cluster setup addresses
   * for the instance in the request's subnet, the subnet CIDR, and the DHCP option domain names.
   */
  override def fetchNetworkInfo(createStackOutput: CreateStackOutput) = async {
    val vpc = await(fetchVpc)

    val clusterSetupAddresses = await(awsModule.awsOperations.clusterSetupAddresses(awsCredentialsWithReg,
      request.subnetId, createStackOutput.instanceId))
    // Cluster creation connects through the secondary node-management address, so a missing one
    // fails the flow here instead of at configureCluster.
    if (clusterSetupAddresses.nodeManagementSecondary.address.isEmpty) {
      throw new RuntimeException("Failed to find node management secondary address")
    }

    val subnetCidrBlock = await(awsModule.awsOperations.cidrBlock(awsCredentialsWithReg, request.subnetId))

    val dhcpDomainNames = await(awsClient.dhcpDomainNames(awsCredentialsWithReg.credentials,
      awsCredentialsWithReg.region, vpc.dhcpOptionsId))

    // Primary node-management credentials pair the primary address with the admin user and the SVM
    // password from the request.
    val nodeManagementPrimaryZapiCredentials = ZapiMessages.ZapiCredentials(
      clusterSetupAddresses.nodeManagementPrimary.address,
      BasicVsaCreateFlowExecutor.ADMIN_USER_NAME,
      request.svmPassword
    )

    AwsNetworkInfo(
      nodeManagementPrimaryCredentials = nodeManagementPrimaryZapiCredentials,
      vpcCidrBlock = vpc.cidrBlock,
      dhcpDomainNames = dhcpDomainNames,
      subnetId = request.subnetId,
      subnetCidrBlock = subnetCidrBlock,
      clusterSetupAddresses = clusterSetupAddresses
    )
  }

  /**
   * Must run after createVsaStack and fetchNetworkInfo, since it needs both of their results. It
   * mutates the shared workingEnvironment before saving it, and rollback later reads the stackId
   * written here.
   */
  override def persistWorkingEnvironment(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo) = Future {
    workingEnvironment.clusterAddress = networkInfo.clusterSetupAddresses.clusterManagementPrimary.address
    workingEnvironment.stackId = createStackOutput.deploymentId
    makeVsaWorkingEnvironmentDao.save(workingEnvironment)
    Success()
  }

  /**
   * Connects through the secondary node-management address with the given SVM password and names
   * the cluster admin vserver after the working environment.
   */
  override def configureCluster(networkInfo: NetworkInfo, svmPassword: BasicVsaCreateFlowExecutor.BasicSvmPassword) = {
    val nodeManagementSecondaryCredentials = ZapiMessages.ZapiCredentials(
      networkInfo.clusterSetupAddresses.nodeManagementSecondary.address,
      BasicVsaCreateFlowExecutor.ADMIN_USER_NAME,
      svmPassword.password
    )
    val svmName = workingEnvironment.name
    // A def rather than a val, so every reference starts a new createCluster call followed by
    // monitoring with monitorTrue. It succeeds once describeClusterActive reports isActive.
    def createCluster = zapiClient.createCluster(nodeManagementSecondaryCredentials,
      ZapiMessages.CreateClusterRequest(clusterName = svmName)).flatMap { _ =>
      Workflow.monitorTrue(zapiClient.describeClusterActive(nodeManagementSecondaryCredentials).map(_.isActive),
        retries = BasicVsaCreateFlowExecutor.CLUSTER_MONITOR_RETRIES) map { _ => Success() }
    }
    // Retries the whole create-and-monitor sequence once after a non-fatal failure. A second
    // failure is returned as the result.
    createCluster.recoverWith {
      case NonFatal(e) => createCluster
    }
  }

  protected def subnetNetmask(cidrBlock: String): String = new SubnetUtils(cidrBlock).getInfo.getNetmask

  /**
   * Before the cluster exists, adds a node-management LIF named mgmt1 on the Default vserver
   * through the primary address. It carries the secondary address and port, which configureCluster
   * then connects to.
   */
  override def setupPreClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword) = {
    val netmask = subnetNetmask(networkInfo.subnetCidrBlock)
    zapiClient.createLif(
      networkInfo.nodeManagementPrimaryCredentials,
      ZapiMessages.CreateLifRequest(
        dataProtocols = None,
        homePort = networkInfo.clusterSetupAddresses.nodeManagementSecondary.port,
        homeNode = BasicVsaCreateFlowExecutor.LOCALHOST,
        address = networkInfo.clusterSetupAddresses.nodeManagementSecondary.address,
        vserver = "Default",
        lif = "mgmt1",
        role = ZapiMessages.LifRole.node_mgmt,
        dataProtocolAccesses = Seq.empty,
        netmask = netmask,
        failoverPolicy = Some(ZapiMessages.FailoverPolicy.disabled)
      )
    )
  }

  /**
   * Replaces the pre-cluster management LIFs with the final set. The two credential sets differ
   * only in address.
   */
  override def setupPostClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword) = {
    val netmask = subnetNetmask(networkInfo.subnetCidrBlock)
    val nodeManagementPrimaryCredentials = networkInfo.nodeManagementPrimaryCredentials
    val nodeManagementSecondaryCredentials = ZapiMessages.ZapiCredentials(
      networkInfo.clusterSetupAddresses.nodeManagementSecondary.address,
      BasicVsaCreateFlowExecutor.ADMIN_USER_NAME,
      svmPassword.password
    )
    // Each await finishes before the next step starts. The first two calls go through the
    // secondary address: delete the auto-created "<name>-01_mgmt_auto" LIF, then create node-mgmt
    // on the primary address. The last three calls use the primary address: delete
    // "<name>-01_mgmt1", then create the cluster-mgmt and intercluster LIFs.
    async {
      await(
        zapiClient.deleteLif(nodeManagementSecondaryCredentials,
          ZapiMessages.DeleteLifRequest(
            lif = workingEnvironment.name + "-01_mgmt_auto",
            vserver = workingEnvironment.name
          )
        ))
      await(zapiClient.createLif(nodeManagementSecondaryCredentials,
        ZapiMessages.CreateLifRequest(
          dataProtocols = None,
          homePort = networkInfo.clusterSetupAddresses.nodeManagementPrimary.port,
          homeNode = BasicVsaCreateFlowExecutor.LOCALHOST,
          address = networkInfo.clusterSetupAddresses.nodeManagementPrimary.address,
          vserver = workingEnvironment.name,
          lif = "node-mgmt",
          role = ZapiMessages.LifRole.node_mgmt,
          dataProtocolAccesses = Seq.empty,
          netmask = netmask,
          failoverPolicy = Some(ZapiMessages.FailoverPolicy.disabled)
        )))
      await(zapiClient.deleteLif(nodeManagementPrimaryCredentials,
        ZapiMessages.DeleteLifRequest(
          lif = workingEnvironment.name + "-01_mgmt1",
          vserver = workingEnvironment.name
        )))
      await(
        zapiClient.createLif(
          nodeManagementPrimaryCredentials,
          ZapiMessages.CreateLifRequest(
            dataProtocols = None,
            homePort = networkInfo.clusterSetupAddresses.clusterManagementPrimary.port,
            homeNode = BasicVsaCreateFlowExecutor.LOCALHOST,
            address = networkInfo.clusterSetupAddresses.clusterManagementPrimary.address,
            vserver = workingEnvironment.name,
            lif = "cluster-mgmt",
            role = ZapiMessages.LifRole.cluster_mgmt,
            dataProtocolAccesses = Seq.empty,
            netmask = netmask,
            failoverPolicy = Some(ZapiMessages.FailoverPolicy.disabled)
          )
        ))
      await(
        zapiClient.createLif(
          nodeManagementPrimaryCredentials,
          ZapiMessages.CreateLifRequest(
            dataProtocols = None,
            homePort = networkInfo.clusterSetupAddresses.interclusterPort.port,
            homeNode = BasicVsaCreateFlowExecutor.LOCALHOST,
            address = networkInfo.clusterSetupAddresses.interclusterPort.address,
            vserver = workingEnvironment.name,
            lif = "intercluster",
            role = ZapiMessages.LifRole.intercluster,
            dataProtocolAccesses = Seq.empty,
            netmask = netmask,
            failoverPolicy = Some(ZapiMessages.FailoverPolicy.disabled)
          )
        ))

      Success()
    }
  }

  /**
   * AWS single-node needs no disks beyond the aggregate disk added in createAggregateOne, so this
   * succeeds at once.
   */
  override def configureExtraDisks(createStackOutput: AwsCreateStackOutput, networkInfo: AwsNetworkInfo) = {
    FSuccess()
  }

  /**
   * Creates an EBS volume in the subnet's availability zone, attaches it to the instance as
   * /dev/xvdg and keeps it deleted on termination. It then hands the matching disk to the node and
   * builds the default data aggregate from that single disk.
   */
  override def createAggregateOne(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo) = {
    for {
      nodeName <- node1Name
      // A subnet that describeSubnet cannot find becomes a failed Future with RuntimeException.
      subnet <- awsClient.describeSubnet(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region, networkInfo.subnetId).map {
        _.getOrElse {
          throw new RuntimeException(s"Subnet with id ${networkInfo.subnetId} not found")
        }
      }
      // Encryption follows the stack's own volume-encryption setting. The optional KMS key comes
      // from the request's AWS encryption parameters, and no extra tags are passed.
      volumeId <- ebsVolumeUtils.createVolume(awsCredentialsWithReg.credentials,
        awsCredentialsWithReg.region, subnet.availabilityZone, request.ebsVolumeSize,
        awsModule.awsStackOperations.volumeEncryptionIsOn(createStackOutput.stack), workingEnvironment.name,
        VolumeType.withName(request.ebsVolumeType), Map.empty[String, String], request.awsEncryptionParameters.map(_.kmsKeyId))
      // Matches only a Failure. It detaches and deletes the just-created volume from the same
      // /dev/xvdg device, so a failed attach or deletion-policy change does not leave the volume
      // behind.
      rollback: PartialFunction[Try[Any], Future[String]] = {
        case Failure(_) =>
          ebsVolumeUtils.detachAndDeleteVolume(awsCredentialsWithReg.credentials,
            awsCredentialsWithReg.region, volumeId, createStackOutput.instanceId, "/dev/xvdg")
      }
      deviceName <- ebsVolumeUtils.attachVolume(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
        volumeId, createStackOutput.instanceId, "/dev/xvdg") andThenFuture rollback
      _ <- awsClient.modifyVolumeDeletionPolicy(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
        ModifyVolumeDeletionPolicyRequest(createStackOutput.instanceId, volumeId, deviceName,
          deleteOnTermination = true)) andThenFuture rollback
      // Picks the node disk whose first path device equals the attached device name, using
      // isDeviceEqual. It assumes every candidate disk has at least one pathInfo.
      disk <- awsVsaAggregateFlowExecutor.addDiskToNode(nodeName, disk => isDeviceEqual(disk.pathInfos.head.device, deviceName))
      _ <- awsVsaAggregateFlowExecutor.createAggregate(AggregateFlowExecutor.DEFAULT_DATA_AGGR,
        request.isOntapEncryptionDefined)(Seq(disk.name))
    } yield Success()
  }

  /**
   * Tags AWS resources after setup. A shared tag set goes on the created security group, the
   * cluster-management and node-management primary address resources, and all instance volumes.
   * Each volume then also gets its own Name tag, and the instance gets serial-number and
   * encryption tags.
   */
  override def tagResources(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo) = async {
    val systemInfo = await(zapiClient.describeSystemInfo(networkInfo.nodeManagementPrimaryCredentials))

    def tagInitialVsaVolumes(volumes: Seq[Volume], weName: String) = Future.sequence(volumes.map { volume =>
      awsClient.createTags(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
        CreateTagsRequest(Seq(volume.volumeId), Map("Name" -> volumeNameTag(volume, workingEnvironment.name))))
    })

    // The instance always gets the ONTAP serial number from system info. The encryption marker tag
    // is added only when the request defines ONTAP encryption.
    def instanceTagsMap(systemInfo: ZapiMessages.SystemInfo) = {
      val map = Map(CLOUD_ONTAP_SERIAL_NUMBER_TAG -> systemInfo.serialNumber)
      request.isOntapEncryptionDefined match {
        case true => map + (CLOUD_ONTAP_ENCRYPTION -> ONTAP_ENCRYPTION)
        case false => map
      }
    }

    val volumes = await(volumesByInstanceId(createStackOutput.instanceId))
    // The stack's security group is looked up only when the request gave no security group id, so
    // a group the user supplied is never tagged.
    val securityGroup = request.securityGroupId.isEmpty match {
      case true => await(awsClient.securityGroupByStackId(awsCredentialsWithReg.credentials,
        awsCredentialsWithReg.region, createStackOutput.stack.id))
      case false => None // user-defined SG won't be tagged
    }

    // For example, a created group plus two volumes gives five ids: the group, the two address
    // ids, then the two volume ids.
    val resourcesToTag = securityGroup.map(sg => Seq(sg.securityGroupId)).getOrElse(Seq.empty[String]) ++
      Seq(networkInfo.clusterSetupAddresses.clusterManagementPrimary.id,
        networkInfo.clusterSetupAddresses.nodeManagementPrimary.id) ++ volumes.map(_.volumeId)

    // The request's user tags are merged first and resourceTags second. With Map ++, a key present
    // in both keeps the resourceTags value.
    await(awsClient.createTags(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
      CreateTagsRequest(resourcesToTag, toTagsMap(request.awsTags) ++ resourceTags(workingEnvironment))))
    await(tagInitialVsaVolumes(volumes, workingEnvironment.name))
    // Uses the first system info record, so describeSystemInfo must return at least one entry or
    // .head throws.
    await(instanceUtils.addTagsToVsaInstance(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
      createStackOutput.instanceId, instanceTagsMap(systemInfo.head)))
    Success()
  }

  /**
   * Builds the data SVM on node 1 through the primary node-management address. The SVM reuses that
   * address's user name and password. The root volume is named from the SVM name, e.g. "svm1"
   * gives "svm1_root". The SVM network uses the subnet CIDR, the svmNAS address for management and
   * the svmData addresses for data.
   */
  override def createSvmAndResources(networkInfo: NetworkInfo, svmName: String) = {
    for {
      nodeName <- node1Name
      _ <- svmResources.createSvmAndResources(
        clusterCredentials = networkInfo.nodeManagementPrimaryCredentials,
        svmName = svmName,
        svmCredentials = ZapiMessages.SvmCredentials(
          userName = networkInfo.nodeManagementPrimaryCredentials.userName,
          password = networkInfo.nodeManagementPrimaryCredentials.password),
        rootVolumeName = s"${svmName}_root",
        networkConfig = NetworkConfig(
          cidr = networkInfo.subnetCidrBlock,
          svmMgmtIp = Some(networkInfo.clusterSetupAddresses.svmNAS),
          svmDataIp = networkInfo.clusterSetupAddresses.svmData),
        subnetCidr = networkInfo.subnetCidrBlock,
        node = nodeName,
        clusterKeyPairName = request.clusterKeyPairName)
    } yield Success()
  }

  /**
   * Logs the error, records a Failed audit entry with the error message, and then deletes the VSA.
   */
  override def rollback(error: Throwable, forceDelete: Boolean) = {
    logger.error(s"Could not create VSA working environment with name ${workingEnvironment.name}", error)
    auditGroupFacade.addRecord(AddAuditGroupRecordRequest(
      requestContext.requestId,
      actionName = "Could not create VSA working environment",
      status = Failed,
      actionParameters = Option("Create ONTAP Cloud Working Environment"),
      errorMessage = Option(error.getMessage)
    )) andThenFuture {
      // The pattern `case _` matches any outcome, so deletion is attempted whether or not the
      // audit write succeeded. Option(...) turns a null stackId into None, which covers a rollback
      // that happens before persistWorkingEnvironment has run.
      case _ => vsaExterminator.deleteVsaOnRollback(workingEnvironment, awsCredentialsWithReg,
        Option(workingEnvironment.stackId), forceDelete)
    }
  }

  /**
   * Snapshots only the instance volumes that have an attachment whose device passes needsSnapshot.
   * Volumes with no attachment are skipped, and the result is mapped to a plain success.
   */
  override def takeSnapshots(createStackOutput: CreateStackOutput) = {
    volumesByInstanceId(createStackOutput.instanceId)
      .map(_ filter { v => v.attachment.exists(a => needsSnapshot(a.device))})
      .flatMap { volumes =>
        createSnapshots(volumes, awsCredentialsWithReg.region, createStackOutput.instanceId)
      } flatMap { _ => FSuccess() }
  }

  override def stopVsa(createStackOutput: CreateStackOutput) = {
    instanceUtils.stopAmazonInstance(workingEnvironment.awsCredentials, awsCredentialsWithReg.region,
      createStackOutput.instanceId)
  }

  override def start(createStackOutput: CreateStackOutput) = {
    instanceUtils.startAmazonInstance(awsCredentialsWithReg.credentials, awsCredentialsWithReg.region,
      createStackOutput.instanceId)
  }

  /**
   * No writing speed in the request means false. A value that is not a WritingSpeedState name
   * fails in withName rather than returning false.
   */
  override def needToSetWritingSpeedToHigh = request.writingSpeedState.fold(false) { state =>
    WritingSpeedState.withName(state) == WritingSpeedState.HIGH
  }

  /**
   * Single-node AWS has no HA pair, so both HA steps succeed without any calls.
   */
  override def configureHa(networkInfo: AwsNetworkInfo, createStackOutput: CreateStackOutput): Future[String] = FSuccess()

  override def enableHa(networkInfo: NetworkInfo): Future[String] = FSuccess()

  override protected def isByol: Boolean = request.vsaMetadata.platformLicense.isDefined || request.vsaMetadata.platformSerialNumber.isDefined

  /**
   * Asks the config service for permutations matching the request's ONTAP version and takes the
   * security group version of the first one. An empty result, or a first entry without a version,
   * gives None.
   */
  def securityGroupVersion: Future[Option[String]] = configClient.awsPermutations(Map(
      ConfigProtocol.VERSION -> Seq(request.vsaMetadata.ontapVersion)
  )) map {
    _.headOption.map(_.securityGroupVersion)
  } map (_.flatten)

  /**
   * The probe stack goes into the request's VPC, region and subnet, optionally reuses a given
   * security group, and carries the request's user tags.
   */
  override def createConnectivityProbesStack(secGroupIdO: Option[String]): Future[ProbesInfo] = {
    connectivityProbesOperations.createConnectivityProbes(
      workingEnvironmentName = request.name,
      vpcId = request.vpcId,
      region = request.region,
      securityGroupIdO = secGroupIdO,
      subnetId = request.subnetId,
      userTags = toTagsMap(request.awsTags)
    )
  }

  /**
   * Checks that a single node can reach the probe at its IP, given the probe's subnet CIDR.
   */
  override def checkConnectivity(probesInfo: ProbesInfo): Future[PortValidation] = {
    connectivityProbesOperations.checkSingleNodeConnectivity(probesInfo.probeIp, probesInfo.subnetCidr)
  }
}
