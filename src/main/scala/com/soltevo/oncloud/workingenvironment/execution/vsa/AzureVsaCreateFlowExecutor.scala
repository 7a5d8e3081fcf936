/*
 * Carries out the Azure side of creating an ONTAP working environment, by implementing the step
 * methods of BasicVsaCreateFlowExecutor. A resource group and a network security group come first.
 * Storage accounts and a template-based VM deployment follow, and their names travel onward as
 * DeploymentData. Addresses read back from Azure become AzureNetworkInfo, which the ONTAP steps
 * use to reach the node over ZAPI: cluster creation, LIFs, the SVM and the first aggregate. The
 * shared workingEnvironment object is changed and saved along the way, later steps read its
 * cluster address and credentials, and steps with no Azure work return FSuccess.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.azure.Tags
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.common.SuperCool
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.manifest.AzureConfiguration
import com.soltevo.oncloud.common.manifest.AzureTemplateType.AzureOntapTemplateType
import com.soltevo.oncloud.common.manifest.AzureTemplateType.AzureSecurityGroupTemplateType
import com.soltevo.oncloud.common.storage.CapacityUnits._
import com.soltevo.oncloud.common.vsa.OperationsData.ClusterSetupAddresses
import com.soltevo.oncloud.config.{ConfigClient, ConfigService}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.config.client.ConfigProtocol
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor.DEFAULT_DATA_AGGR
import com.soltevo.oncloud.flow.executor.AzureVsaAggregateFlowExecutor
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods.{dataDiskCaching, privateIpOfOccm}
import com.soltevo.oncloud.operations.workingenvironments._
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.VsaSvmPassword
import com.soltevo.oncloud.rest.vsa.{CreateAzureVSAWorkingEnvironmentRequest, WritingSpeedState}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.simplicator.client.Workflow.{monitorTrue, retryAction}
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.workingenvironment.execution.vsa.AzureVsaCreateFlowExecutor.{AzureNetworkInfo, DeploymentData}
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.{ADMIN_USER_NAME, BasicNetworkInfo, BasicSvmPassword, GENERAL_WORKFLOW_RETRIES, LOCALHOST}
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.SvmNetworking
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiOperations._
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.Future

class AzureVsaCreateFlowExecutor(
                                  override val workingEnvironment: VsaWorkingEnvironment,
                                  override val request: CreateAzureVSAWorkingEnvironmentRequest,
                                  override val ontapEncryption: Option[OntapEncryptionInfo]
                                ) extends BasicVsaCreateFlowExecutor[VsaWorkingEnvironment, CreateAzureVSAWorkingEnvironmentRequest] with AzureClient {

  /**
   * Binds the base executor's abstract types to this file's case classes: createVsaStack produces
   * a DeploymentData and fetchNetworkInfo an AzureNetworkInfo, and the later steps receive these
   * values.
   */
  type CreateStackOutput = DeploymentData
  type NetworkInfo = AzureNetworkInfo

  override protected val defaultPassword = "<DEFAULT_ADMIN_PASSWORD>"
  /**
   * Number of polls monitorTrue makes in configureCluster while waiting for describeClusterActive
   * to report the new cluster as active.
   */
  val clusterActiveRetries = 50
  lazy val azureVsaAggregateFlowExecutor = new AzureVsaAggregateFlowExecutor(workingEnvironment)
  lazy val configClient = new ConfigClient
  lazy val configDao = new ConfigDao(actorSystem)
  /**
   * All Azure resources for this environment go into this one group, which is why rollback can
   * clean up by deleting the group by the same derived name.
   */
  val resourceGroupName = AzureHelperMethods.toResourceGroupName(workingEnvironment.name)

  /**
   * Turns request tags into a plain map: a missing tag list gives an empty map, a tag without a
   * value maps to "", and if a key repeats, toMap keeps the last one.
   */
  private def userTags: Map[String, String] = {
    request.azureTags.getOrElse(Seq.empty).map(tag => tag.tagKey._1 -> tag.tagValue.map(_._1).getOrElse("")).toMap
  }

  /**
   * Uses .get on serialNumber, so it relies on a serial number being present; isByol reports
   * exactly that condition.
   */
  override protected def platformSerialNumbers(): Seq[String] = Seq(pimpMyValidatable(request.serialNumber.get))

  /**
   * The resource group is always created first, because both the security group deployment and the
   * lookup are scoped to it. If the request names a security group, nothing is deployed and that
   * id is returned as-is. Otherwise the security-group template is deployed and the group is then
   * looked up by its derived name to obtain its id.
   */
  override def createOrFetchSecurityGroup(): Future[Option[String]] = {
    for {
      rsgCreation <- createResourceGroup(
        workingEnvironment.creatorUser.azureCredentials,
        workingEnvironment.region,
        resourceGroupName,
        userTags
      )
      sgDeploymentParams = Map(
        "location" -> workingEnvironment.region,
        "networkSecurityGroupName" -> AzureHelperMethods.toSecuirtyGroupName(workingEnvironment.name)
      )
      securityGroupDeployment <- {
        request.securityGroupId.map {
          _ => FSuccess()
        } getOrElse {
          deploySecurityGroup(
            workingEnvironment.creatorUser.azureCredentials,
            resourceGroupName,
            AzureHelperMethods.toDeploymentName(AzureHelperMethods.toSecuirtyGroupName(workingEnvironment.name)),
            sgDeploymentParams,
            request.vsaMetadata
          )
        }
      }
      securityIdO <- {
        request.securityGroupId.map {
          sgId => Future.successful(Some(sgId))
        } getOrElse {
          SuperCool.FutureOpt(
            getSecurityGroup(
              workingEnvironment.creatorUser.azureCredentials,
              resourceGroupName,
              AzureHelperMethods.toSecuirtyGroupName(workingEnvironment.name)
            )
          ).map {
            _.id
          }
            .future
        }
      }
    } yield {
      securityIdO
    }
  }

  /**
   * Builds the VM template parameters: the premium account holds the disk container and the
   * standard account receives boot diagnostics. A missing serial number becomes an empty string.
   * The NIC count is "4" when the config features include FOUR_NICS and "6" otherwise.
   */
  def fillDeploymentParams(premiumStorageAccName: String, standardStorageAccName: String, azureConfig: AzureConfiguration): Map[String, String] = {
    val serialNumber = request.serialNumber.map { _.toString }

    Map(
      paramInstanceName -> workingEnvironment.name,
      paramStorageAccountName -> premiumStorageAccName,
      paramStorageDiskContainerNamee -> "vhds",
      paramAdminPassword -> "<DEFAULT_ADMIN_PASSWORD>",
      paramMarketplaceOffer -> azureConfig.marketplace.marketplaceOffer,
      paramMarketplaceSKU -> azureConfig.marketplace.sku,
      paramMarketplaceVersion -> azureConfig.marketplace.version,
      paramBootDiagStorageAccountNamee -> standardStorageAccName,
      paramSubnetId -> request.subnetId,
      paramInstanceType -> azureConfig.config.instanceType,
      paramPlatformSerialNumber -> serialNumber.getOrElse(""),
      paramLocation -> workingEnvironment.region,
      paramNumNICs -> (if (azureConfig.config.features.contains(ConfigProtocol.FOUR_NICS)) "4" else "6")
    )
  }

  /**
   * Runs strictly in sequence: metadata config, security id, premium then standard storage
   * account, then the VM deployment that needs both account names.
   */
  def createVsaStack(externalSecurityGroupIdO: Option[String]): Future[DeploymentData] = {
    val deploymentName = AzureHelperMethods.toDeploymentName(workingEnvironment.name)
    for {
      azureConfig <- ConfigService.azureMetadataConfiguration(request.vsaMetadata, request.region)
      // The request's security group wins over the one passed in. Because this runs inside a
      // flatMap, the throw fails the returned future instead of escaping the call.
      securityId <- request.securityGroupId
        .orElse(externalSecurityGroupIdO)
        .map { Future.successful }
        .getOrElse(throw new RuntimeException("Error getting security group"))
      bootStorageAccountName <- createStorageAccount(
        workingEnvironment.creatorUser.azureCredentials,
        resourceGroupName,
        workingEnvironment.region,
        Map(),
        StorageAcountType.premiumLRS,
        request.dataEncryptionType == "AZURE"
      )
      standardStorageAccount <- createStorageAccount(
        workingEnvironment.creatorUser.azureCredentials,
        resourceGroupName,
        workingEnvironment.region,
        Map(),
        StorageAcountType.standardLRS,
        request.dataEncryptionType == "AZURE"
      )
      deployedVirtualMachineOutput <- deployVirtualMachine(
        workingEnvironment.creatorUser.azureCredentials,
        resourceGroupName,
        deploymentName,
        fillDeploymentParams(bootStorageAccountName, standardStorageAccount, azureConfig),
        securityId,
        request.vsaMetadata
      )
    } yield {
      // Carries the generated account names forward, since later steps (adding data disks,
      // tagging) need them and cannot derive them from the working environment name.
      DeploymentData(resourceGroupName, deploymentName, bootStorageAccountName, standardStorageAccount)
    }
  }

  def deploySecurityGroup(cred: AzureCredentials,
                          resourceGroupName: String,
                          deploymentName: String,
                          params: Map[String, String],
                          metadata: VsaMetadataRequest

                         ) = {
    // A fresh client for this call; it shadows the lazy configClient field.
    val configClient = new ConfigClient()

    for {
      template <- {
        // The template is selected by the ONTAP version in the request metadata, so each version
        // can deploy a different security-group template.
        configClient.azureTemplate(metadata.ontapVersion, AzureSecurityGroupTemplateType)
      }
      sgDeployment <- {
        deploySecurityGroupTemplate(cred, resourceGroupName, deploymentName, params, template)
      }
    } yield {
      Success()
    }

  }

  def deployVirtualMachine(cred: AzureCredentials,
                           resourceGroupName: String,
                           deploymentName: String,
                           params: Map[String, String],
                           securityId: String,
                           metadata: VsaMetadataRequest
                          ) = {

    val configClient = new ConfigClient()

    for {
      template <- {
        // As in deploySecurityGroup, the template depends on the ONTAP version, and the version is
        // passed on to the deployment as well.
        configClient.azureTemplate(metadata.ontapVersion, AzureOntapTemplateType)
      }
      deployedVMOutput <- {
        deployVirtualMachineTemplate(cred, resourceGroupName, deploymentName, params, securityId, template, metadata.ontapVersion)
      }
    } yield {
      Success()
    }
  }

  def needToTakeSnapshot: Boolean = !request.skipSnapshots

  def fetchNetworkInfo(input: DeploymentData): Future[AzureNetworkInfo] = {
    for {
      // Cluster setup addresses are read from the deployed resource group, so this needs
      // createVsaStack to have finished.
      clusterSetupAddresses <- clusterSetupAddresses(workingEnvironment.creatorUser.azureCredentials, input.resourceGroupName)
      virtualNetworkO <- virtualNetwork(workingEnvironment.creatorUser.azureCredentials, request.vnetId)
      virtualNetwork = virtualNetworkO.getOrElse {
        // Thrown inside the for-comprehension, this fails the returned future with the vnet id in
        // the message.
        throw new RuntimeException(s"Virtual ${request.vnetId} Network doesn't exist")
      }
      // Takes the CIDR of the request's subnet; if the vnet has no subnet with that id, head
      // throws and the future fails.
      subnetCidrBlock = virtualNetwork.subnets.filter(_.id == request.subnetId).head.cidrBlock
    } yield {
      AzureNetworkInfo(
        clusterSetupAddresses,
        subnetCidrBlock,
        request.subnetId,
        ZapiCredentials(clusterSetupAddresses.nodeManagementPrimary.address, ADMIN_USER_NAME, pimpMyValidatable(request.svmPassword)),
        request.cidr,
        Seq("google-public-dns-a.google.com")
      )
    }
  }

  def rollback(error: Throwable, forceDelete: Boolean): Future[String] = {
    // The COT_ROLLBACK_ENABLED config flag decides whether Azure resources are removed after a
    // failed create.
    configDao.getBoolean(ConfigPaths.COT_ROLLBACK_ENABLED) flatMap {
      case (cotRollbackEnabled) =>
        auditGroupFacade.addRecord(
          AddAuditGroupRecordRequest(
            requestId = requestContext.requestId,
            actionName = "Could not create VSA working environment",
            status = AuditActionStatus.Failed,
            actionParameters = Option("Create ONTAP Cloud Working Environment"),
            errorMessage = Option(error.getMessage)
          )
        ) recover {
          // A failure to write the audit record is only logged, so the rollback still goes ahead.
          case fail => logger.error("Failed to add audit record", fail)
        } map { _ =>
          logger.error(s"Could not create VSA working environment with name ${workingEnvironment.name}", error)
        } flatMap { _ =>
          if (cotRollbackEnabled) {
            makeVsaWorkingEnvironmentDao.removeWeOrSetFailedToCreateFlag(workingEnvironment.publicId)
            // Deleting the resource group removes every resource created in it, such as the
            // storage accounts, the VM and a security group deployed by this flow.
            deleteResourceGroup(workingEnvironment.creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(workingEnvironment.name))
          }
          else {
            logger.info(s"Resource Group ${AzureHelperMethods.toResourceGroupName(workingEnvironment.name)} will not be deleted as Rollback is disabled")
            FSuccess()
          }
        } map { response => Success() }
    }
  }

  /**
   * Sets the cluster management address and the deployment name as stackId on the shared
   * workingEnvironment before saving it; start and other steps later read clusterAddress from that
   * same object.
   */
  def persistWorkingEnvironment(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = {
    Future {
      workingEnvironment.clusterAddress = networkInfo.clusterSetupAddresses.clusterManagementPrimary.address
      workingEnvironment.stackId = createStackOutput.deploymentName
      makeVsaWorkingEnvironmentDao.save(workingEnvironment)
      Success()
    }
  }

  def stopVsa(createStackOutput: DeploymentData): Future[String] = {
    stopVM(workingEnvironment.creatorUser.azureCredentials, createStackOutput.resourceGroupName, workingEnvironment.name)
  }

  def start(createStackOutput: DeploymentData): Future[String] = {
    for {
      // After starting the VM it waits on workingEnvironment.clusterAddress, so this depends on
      // persistWorkingEnvironment having set that field.
      _ <- startVM(workingEnvironment.creatorUser.azureCredentials, createStackOutput.resourceGroupName, workingEnvironment.name)
      _ <- AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(workingEnvironment.zapiCredentials, workingEnvironment.clusterAddress)
    } yield Success()
  }

  def setupEncryption(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = FSuccess()

  def createSvmAndResources(networkInfo: NetworkInfo, svmName: String): Future[String] = {
    // The SVM is created through the node management address, with the request's SVM password for
    // both the ZAPI and SVM credentials.
    val zapiCredentials = ZapiCredentials(networkInfo.clusterSetupAddresses.nodeManagementPrimary.address, ADMIN_USER_NAME, pimpMyValidatable(request.svmPassword))
    for {
      nodeName <- node1Name
      _ <- svmResources.createSvmAndResources(
        zapiCredentials,
        svmName,
        SvmCredentials(zapiCredentials.userName, zapiCredentials.password),
        s"${svmName}_root",
        SvmNetworking.NetworkConfig(networkInfo.subnetCidrBlock, None, networkInfo.clusterSetupAddresses.svmData),
        networkInfo.subnetCidrBlock,
        nodeName
      )
    } yield (Success())
  }

  private def dataStorageAccountNameFromRequest(createStackOutput: DeploymentData): String = {
    // Chooses where the data disk's VHD goes: premium when storageType maps to premiumLRS,
    // otherwise the standard account.
    if (StorageAcountType.fromString(request.storageType) == StorageAcountType.premiumLRS) {
      createStackOutput.premiumStorageAccountName
    }
    else {
      createStackOutput.standardStorageAccountName
    }
  }

  def createAggregateOne(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = {
    for {
      nodeName <- node1Name
      _ <- addDisks(
        workingEnvironment.creatorUser.azureCredentials,
        createStackOutput.resourceGroupName,
        workingEnvironment.name,
        Seq(DataDisk("datadisk1", request.diskSize.convertTo(GB).size.toInt, 1, "", dataDiskCaching(request.storageType))),
        storageAccountName = dataStorageAccountNameFromRequest(createStackOutput)
      )
      //the device for the first data disk is always "LUN 3.1"
      _ <- waitForClusterToBeReady(networkInfo)
      // Among the disks seen by the node, it picks the one whose first path device is "LUN 3.1".
      newDisk <- azureVsaAggregateFlowExecutor.addDiskToNode(nodeName, _.pathInfos.head.device == "LUN 3.1")
      // The aggregate is encrypted only when the request carries ONTAP encryption parameters.
      _ <- azureVsaAggregateFlowExecutor.createAggregate(DEFAULT_DATA_AGGR, request.ontapEncryptionParameters.isDefined)(Seq(newDisk.name))
    } yield (Success())
  }

  def configureExtraDisks(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = FSuccess()

  def tagResources(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = {
    for {
      // The ONTAP system serial number is taken from the first system-info record, and an empty
      // result fails the future. It is stored as a VM tag next to the ids and storage account
      // names.
      serialNumber <- zapiClient.describeSystemInfo(workingEnvironment.zapiCredentials).map { _.head.serialNumber }
      _ <- addTagsToVM(workingEnvironment.creatorUser.azureCredentials, createStackOutput.resourceGroupName, workingEnvironment.name,
        Map(
          Tags.ID_TAG.name -> workingEnvironment.publicId,
          Tags.CIDR_TAG.name -> networkInfo.vpcCidrBlock,
          Tags.DIAGNOSTICS_TAG.name -> createStackOutput.standardStorageAccountName,
          Tags.PREMIUM_TAG.name -> createStackOutput.premiumStorageAccountName,
          Tags.PLATFORM_SERIAL_NUMBER.name -> serialNumber,
          Tags.ENCRYPTION_TYPE.name -> request.dataEncryptionType
        )
      )
      // Tagging touches the VM, so the cluster is polled again until it responds before the step
      // reports success.
      _ <- waitForClusterToBeReady(networkInfo)
    } yield (Success())
  }

  override def takeSnapshots(createStackOutput: DeploymentData): Future[String] = {
    AzureVsaWorkingEnvironmentOperations.takeSnapshots(workingEnvironment)
  }

  override def setupPreClusterLifs(networkInfo: AzureVsaCreateFlowExecutor.AzureNetworkInfo, svmPassword: BasicVsaCreateFlowExecutor.BasicSvmPassword): Future[String] = {
    // no pre cluster LIFs are needed for AZURE
    FSuccess()
  }

  override def setupPostClusterLifs(networkInfo: AzureVsaCreateFlowExecutor.AzureNetworkInfo, svmPassword: BasicVsaCreateFlowExecutor.BasicSvmPassword): Future[String] = {
    val netmask = new SubnetUtils(networkInfo.subnetCidrBlock).getInfo.getNetmask
    val nodeManagementPrimaryCredentials = ZapiCredentials(networkInfo.clusterSetupAddresses.nodeManagementPrimary.address, ADMIN_USER_NAME, svmPassword.password)

    for {
      // Only the cluster management LIF is retried, up to GENERAL_WORKFLOW_RETRIES times at the
      // configured interval. The intercluster LIF is created after it with a single attempt.
      clusterMgmtLif <- retryAction(GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval) {
        zapiClient.createLif(
          nodeManagementPrimaryCredentials,
          CreateLifRequest(
            workingEnvironment.name, "cluster-mgmt", LifRole.cluster_mgmt, LOCALHOST,
            networkInfo.clusterSetupAddresses.clusterManagementPrimary.port,
            networkInfo.clusterSetupAddresses.clusterManagementPrimary.address,
            netmask, None, Seq(), Some(FailoverPolicy.disabled)
          )
        )
      }
      interClusterLif <- zapiClient.createLif(
        nodeManagementPrimaryCredentials,
        CreateLifRequest(
          workingEnvironment.name, "intercluster", LifRole.intercluster, LOCALHOST,
          networkInfo.clusterSetupAddresses.interclusterPort.port,
          networkInfo.clusterSetupAddresses.interclusterPort.address,
          netmask, None, Seq(), Some(FailoverPolicy.disabled)
        )
      )
    } yield Success()
  }

  override def configureCluster(networkInfo: AzureVsaCreateFlowExecutor.AzureNetworkInfo, svmPassword: BasicVsaCreateFlowExecutor.BasicSvmPassword): Future[String] = {
    val nodeManagementCredentials = ZapiCredentials(
      networkInfo.clusterSetupAddresses.nodeManagementPrimary.address,
      ADMIN_USER_NAME,
      svmPassword.password
    )
    val svmName = workingEnvironment.name

    // Creates the cluster and then polls describeClusterActive until isActive is true, for at most
    // clusterActiveRetries attempts.
    def createCluster(nodeManagementCredentials: ZapiCredentials, svmName: String): Future[String] = {
      for {
        _ <- zapiClient.createCluster(nodeManagementCredentials, CreateClusterRequest(svmName))
        _ <- monitorTrue(zapiClient.describeClusterActive(nodeManagementCredentials).map {
          _.isActive
        }, clusterActiveRetries)
      } yield Success()
    }

    // Any failure of the first attempt leads to exactly one more full attempt, create plus
    // polling; a second failure is returned to the caller.
    createCluster(nodeManagementCredentials, svmName)
      .recoverWith { case _ => createCluster(nodeManagementCredentials, svmName) }
  }

  override def createUser(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    FSuccess()
  }

  /**
   * At boot the node still accepts the default admin password, so this polls the node management
   * IP with defaultPassword instead of the request's password.
   */
  override def waitForVsaBootUp(createStackOutput: DeploymentData, networkInfo: NetworkInfo): Future[String] = {
    AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(
      ZapiCredentials(networkInfo.nodeManagementPrimaryCredentials.ip, ADMIN_USER_NAME, defaultPassword),
      networkInfo.nodeManagementPrimaryCredentials.ip
    )
  }

  protected def privateIP(): Future[String] = privateIpOfOccm

  protected def waitForClusterToBeReady(networkInfo: AzureNetworkInfo): Future[String] = {
    // waits on the node management address first, then on the cluster management address
    for {
      // Node management is polled with the network info's credentials, while cluster management is
      // polled with workingEnvironment.zapiCredentials.
      _ <- AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(networkInfo.nodeManagementPrimaryCredentials, networkInfo
        .nodeManagementPrimaryCredentials.ip)
      _ <- AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(workingEnvironment.zapiCredentials, networkInfo
        .clusterSetupAddresses.clusterManagementPrimary.address)
    } yield Success()
  }

  /**
   * No writing-speed state gives false; otherwise it is true only when the value names
   * WritingSpeedState.HIGH.
   */
  override def needToSetWritingSpeedToHigh: Boolean = request.writingSpeedState.fold(false)
  { state => WritingSpeedState.withName(pimpMyValidatable(state)) == WritingSpeedState.HIGH }

  override def configureHa(networkInfo: AzureVsaCreateFlowExecutor.AzureNetworkInfo, createStackOutput: AzureVsaCreateFlowExecutor.DeploymentData): Future[String] = FSuccess()

  override def configureNetworkOptimization(): Future[String] = FSuccess()

  override def enableHa(networkInfo: NetworkInfo): Future[String] = FSuccess()

  override def setupPassword(networkInfo: AzureNetworkInfo): Future[BasicSvmPassword] = {
    // When the requested password equals the default, it is returned as-is without calling the
    // base password setup; any other password goes through super.setupPassword.
    if (request.svmPassword == VsaSvmPassword(defaultPassword)) {
      Future.successful(BasicVsaCreateFlowExecutor.BasicSvmPassword(pimpMyValidatable(request.svmPassword)))
    } else {
      super.setupPassword(networkInfo)
    }
  }

  override protected def isByol: Boolean = request.serialNumber.isDefined

  override protected def createCloudInstanceDetails = BasicVsaCreateFlowExecutor.CreateCloudInstanceDetails(
    request.vsaMetadata.licenseType, request.vsaMetadata.instanceType, request.region,
    request.dataEncryptionType, request.diskSize, request.storageType)

  override def executeConnectivityCheckIfRequired(secGroupIdO: Option[String], forceDelete: Boolean): Future[String] = FSuccess()

  override def configureIscsiAndSvmManagement(networkInfo: NetworkInfo): Future[String] = {

    val netmask = new SubnetUtils(networkInfo.subnetCidrBlock).getInfo.getNetmask

    for {
      // The main SVM name is read from the cluster, so these LIFs attach to whatever SVM ONTAP
      // reports.
      svmName <- zapiClient.mainSvmName(workingEnvironment.zapiCredentials)
      // create Svm Mgmt and ISCSI Lifs if their IP have been specified
      _ <- {
        // Option(...) turns a null address into None, which skips the step with FSuccess.
        // Otherwise the SVM management LIF is created first and then the SVM admin user is enabled
        // with the request's password.
        Option(networkInfo.clusterSetupAddresses.svmManagement).fold(FSuccess[String]()) { addressAndPort =>
          svmResources.createSvmManagementLif(workingEnvironment.zapiCredentials, svmName, addressAndPort.port, addressAndPort.address, netmask)
            .flatMap { _ =>
              svmResources.enableSvmAdminUser(workingEnvironment.zapiCredentials, svmName, pimpMyValidatable(request.svmPassword))
                .map { _ => Success() }
            }
        }
      }
      _ <- {
        // The same null check applies to svmNAS: when it is present, an iSCSI LIF is created on
        // that address and iSCSI is then enabled on the SVM. This runs only after the management
        // step has finished.
        Option(networkInfo.clusterSetupAddresses.svmNAS).fold(FSuccess[String]()) { addressAndPort =>
          svmResources.createIscsiLif(workingEnvironment.zapiCredentials, svmName, addressAndPort.port, addressAndPort.address, netmask).flatMap {
            _ => zapiClient.enableIscsi(workingEnvironment.zapiCredentials, svmName).map { _ => Success() }
          }
        }
      }
    } yield Success()
  }
}

object AzureVsaCreateFlowExecutor {

  /**
   * Names returned by createVsaStack; the resource group and the two storage accounts are used by
   * the disk, tagging, start and stop steps.
   */
  case class DeploymentData(resourceGroupName: String, deploymentName: String, premiumStorageAccountName: String, standardStorageAccountName: String)

  case class AzureVolumeInfo()

  /**
   * Network facts gathered by fetchNetworkInfo. The inherited fields fill the BasicNetworkInfo
   * contract, and vpcCidrBlock holds the request's cidr, which tagResources writes as the CIDR
   * tag.
   */
  case class AzureNetworkInfo(
                               clusterSetupAddresses: ClusterSetupAddresses,
                               subnetCidrBlock: String,
                               subnetId: String,
                               override val nodeManagementPrimaryCredentials: ZapiCredentials,
                               override val vpcCidrBlock: String,
                               override val dhcpDomainNames: Seq[String]
                             ) extends BasicNetworkInfo

}
