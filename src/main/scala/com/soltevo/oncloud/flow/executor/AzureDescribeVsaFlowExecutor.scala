/*
 * Builds the describe response for an Azure-hosted working environment. It fills in the provider,
 * cluster, ONTAP cluster, encryption and HA sections, then merges them in buildResponse into an
 * AzureVsaWorkingEnvironmentResponse. Each section method takes a future of the extended status
 * and uses it to decide how much to fetch. Failed, deleting or initializing environments get
 * placeholder values without any cloud calls, while live environments get data from Azure (VM,
 * resource group, deployment, NICs) and from ZAPI calls against the cluster. All Azure lookups
 * share one resource group name derived from the environment name, and supportedVolumes turns
 * storage account disk sizes into volume-type offers filtered by the ONTAP license.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.{AzureClient, AzureResourceGroupResponse, AzureStorageAccountTypeResponse, AzureVsaMetadataOperations, AzureVsaWorkingEnvironmentResponse, ProviderProperties}
import com.soltevo.oncloud.azure.Tags.{CIDR_TAG, ENCRYPTION_TYPE}
import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.operations.volumes.strategies.{AzureCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol.paramPlatformSerialNumber
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.common.model.{LifResponse, Capacity => ModelCapacity}
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy

import scala.concurrent.Future
import scala.util.Try

class AzureDescribeVsaFlowExecutor(val vsa: VsaWorkingEnvironment) extends DescribeVsaFlowExecutor(vsa) with AzureClient {
  /**
   * Binds the per-provider type members of the shared describe flow to the Azure response and
   * property types, so the inherited flow returns Azure-specific results.
   */
  type UniqueVsaWorkingEnvironmentResponse = AzureVsaWorkingEnvironmentResponse
  type UniqueProviderProperties = ProviderProperties
  type UniqueClusterProperties = VsaClusterProperties
  type UniqueOntapClusterProperties = OntapClusterProperties

  /**
   * Computed once on first use from vsa.name; the VM, resource group and NIC lookups all read it,
   * so they must agree on the same group.
   */
  lazy val resourceGroupName = AzureHelperMethods.toResourceGroupName(vsa.name)

  lazy val nodeOperations = new NodeOperations()
  lazy val azureVsaMetadataOperations = new AzureVsaMetadataOperations()
  lazy val azureCapacityHelper = new AzureCapacityHelper()

  /**
   * Typed as the general ProviderCapacityHelper, while supportedVolumes reads license data through
   * the lazy azureCapacityHelper above.
   */
  val providerCapacityHelper: ProviderCapacityHelper = new AzureCapacityHelper()
  def providerPropertiesName(): String = "providerProperties"

  /**
   * Returns provider properties for the status. Unusable environments get a placeholder built from
   * local data only, and every other status queries Azure.
   */
  def cloudProviderProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[ProviderProperties] = {
    extendedStatusF.flatMap { extended =>
      extended.status match {
        // Placeholder for environments with nothing to query: only region and subscription are
        // real, the deployment timestamp is Long.MinValue and the NIC count is -1, so callers must
        // treat these as "unknown".
        case WorkingEnvironmentStatus.FAILED | WorkingEnvironmentStatus.NOT_FOUND | WorkingEnvironmentStatus.DELETING | WorkingEnvironmentStatus.FAILED_TO_CREATE =>
          Future.successful(ProviderProperties(
            vsa.region,
            null,
            null,
            Map.empty,
            vsa.creatorUser.azureCredentials.subscriptionId,
            null,
            Long.MinValue,
            null,
            -1))
        // INITIALIZING yields the same placeholder as the failure statuses, because the cloud
        // resources may not exist yet.
        case WorkingEnvironmentStatus.INITIALIZING =>
          Future.successful(ProviderProperties(
            vsa.region,
            null,
            null,
            Map.empty,
            vsa.creatorUser.azureCredentials.subscriptionId,
            null,
            Long.MinValue,
            null,
            -1
          ))
        case _ =>
          // The deployment ID comes from the node only when the status is ON; any other status
          // that reaches this branch gets an empty string without contacting the node.
          val deploymentIdF = {
            if (extended.status == WorkingEnvironmentStatus.ON)
              nodeOperations.virtualMachineAccountIdInfo(vsa.zapiCredentials).map(_.deploymentId)
            else
              Future.successful("")
          }

          // Fetch VM tags
          val vMachineF = virtualMachine(vsa.creatorUser.azureCredentials, resourceGroupName, vsa.name)
          // Every lookup is started before the for-comprehension, so the Azure requests run in
          // parallel and the comprehension only waits for them.
          val resourceGroupOF = resourceGroup(vsa.creatorUser.azureCredentials, resourceGroupName)
          val deploymentF = deployment(vsa.creatorUser.azureCredentials, vsa.name)
          val numOfNicsF = allNicsInResourceGroup(vsa.creatorUser.azureCredentials, resourceGroupName).map(_.length)

          for {
            deployment <- deploymentF
            deploymentId <- deploymentIdF
            resourceGroupO <- resourceGroupOF
            // A missing resource group fails the whole future with ResourceNotFoundInCloudProvider
            // instead of falling back to the placeholder.
            resourceGroup = resourceGroupO.getOrElse(throw ResourceNotFoundInCloudProvider(s"Failed to get resource group ${resourceGroupName}"))
            rgTags = resourceGroup.tags
            vMachine <- vMachineF
            instanceTags = vMachine.tags
            // A VM without the CIDR tag gives an empty subnet CIDR rather than a failure.
            subnetCidr = instanceTags.getOrElse(CIDR_TAG.name, "")
            numOfNics <- numOfNicsF
          } yield {
            // The resource group's own tags fill both the nested resource group response and the
            // separate tags field.
            ProviderProperties(
              vsa.region,
              AzureResourceGroupResponse(resourceGroup.name, resourceGroup.location, resourceGroup.tags),
              subnetCidr,
              rgTags,
              vsa.creatorUser.azureCredentials.subscriptionId,
              deploymentId,
              deployment.timestamp,
              vMachine.size,
              numOfNics
            )
          }
      }
    }
  }

  /**
   * Always returns fixed empty or zero values without reading its arguments; live cluster data for
   * Azure is produced by ontapClusterProperties.
   */
  def clusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[VsaClusterProperties] = {

    Future.successful(
      VsaClusterProperties(
        lifs = Seq.empty,
        serialNumber = "",
        systemId = "",
        clusterName = "",
        ontapVersion = "",
        accountId = "",
        productCode = "",
        amiId = "",
        systemManagerUrl = "",
        creationTime = 0,
        instanceId = "",
        platformLicense = "",
        licenseExpiryDate = 0,
        instanceType = "",
        publicIp = None,
        publicDnsName = None,
        licenseType = VsaLicense("", ModelCapacity.simplicatorCapacity2ModelCapacity(Capacity.empty)),
        lastModifiedOffbox = None,
        offboxTarget = false,
        upgradeVersions = None,
        writingSpeedState = None
      )
    )
  }

  def encryptionProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[EncryptionProperties] = {
    weStatusFuture.flatMap {
      // These five statuses skip the VM lookup entirely and report every encryption flag as false.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED | WorkingEnvironmentStatus.NOT_FOUND | WorkingEnvironmentStatus.INITIALIZING | WorkingEnvironmentStatus.DELETING | WorkingEnvironmentStatus.FAILED_TO_CREATE, _, _, _) =>
        Future.successful(EncryptionProperties(false, false, false, Seq(), Seq()))
      case _ =>
        for {
          vm <- virtualMachine(vsa.creatorUser.azureCredentials, resourceGroupName, vsa.name)
          // The key must match the encryption tag name exactly, but the value is compared in lower
          // case. For example, "Azure" and "AZURE" both count, while "azure-kv" does not.
          azureEncryption = vm.tags.exists(t => t._1 == ENCRYPTION_TYPE.name && t._2.toLowerCase == "azure")
        } yield {
          // Only the third flag can ever be true here; the other flags and both sequences are
          // fixed.
          EncryptionProperties(false, false, azureEncryption, Seq(), Seq())
        }
    }
  }

  /**
   * Copies the collected sections into the Azure response. reservedSize is converted to the model
   * capacity type, and supportRegistrationInformation is always wrapped in Some, so it is present
   * even when empty.
   */
  def buildResponse(basicData: BasicDataResponse, status: Option[WorkingEnvironmentStatusExtended], cloudProperties: Option[ProviderProperties], clusterProp: Option[VsaClusterProperties], ontapClusterProperties: Option[OntapClusterProperties], resSize: Option[Capacity], mainSvmNameOpt: Option[String], snapshotPolicies: Option[Seq[SnapshotPolicy]], actionRequired: Option[Seq[ActionRequired]], activeActions: Option[Seq[String]], encryptionProperties: Option[EncryptionProperties], interClusterLifs: Option[Seq[InterClusterLif]], cronJobSchedulesF: Option[Seq[CronJobSchedule]], svms: Option[Seq[Svm]], replicationProperties: Option[ReplicationProperties], schedules: Option[Seq[VsaSchedule]], ipaProperties: Option[SupportRegistrationProperties], supportRegistrationInformation: Seq[SupportRegistrationInformation], haProperties: Option[HaProperties], capacityFeatures: Option[CapacityFeatures], cloudSyncProperties: Option[CloudSyncProperties], supportedFeatures: Option[SupportedFeatures]): AzureVsaWorkingEnvironmentResponse =
    AzureVsaWorkingEnvironmentResponse(
      publicId = basicData.publicId,
      name = basicData.name,
      tenantId = basicData.tenantId,
      svmName = mainSvmNameOpt,
      creatorUserEmail = basicData.creatorUserEmail,
      status = StatusProperties.toStatusPropertiesOption(status),
      providerProperties = cloudProperties,
      reservedSize = com.soltevo.oncloud.rest.common.model.Capacity.simplicatorCapacityOption2ModelCapacityOption(resSize),
      clusterProperties = clusterProp,
      ontapClusterProperties = ontapClusterProperties,
      snapshotPolicies = snapshotPolicies,
      actionsRequired = actionRequired,
      activeActions = activeActions,
      replicationProperties = replicationProperties,
      schedules = schedules,
      svms = svms,
      supportRegistrationProperties = ipaProperties,
      supportRegistrationInformation = Some(supportRegistrationInformation),
      capacityFeatures = capacityFeatures,
      encryptionProperties = encryptionProperties,
      supportedFeatures = supportedFeatures
    )

  /**
   * Has three branches. ON fetches full node and cluster data. Statuses in statusesToFetchInfo
   * fetch only the license and management URL. Everything else fetches no license at all.
   */
  def ontapClusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[UniqueOntapClusterProperties] = {

    // Evaluated for every status before branching; an exception from the lookup becomes None
    // instead of failing the result.
    val lastModifiedOffbox = Try(offboxBackup.lastModifiedOffboxConfigurationFile(vsa.name, vsa.publicId)).getOrElse(None)

    extendedStatusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>

        val lifsSeqF = zapiClient.describeLifs(vsa.zapiCredentials).map(_.map(LifResponse.apply))

        // Fetch VM tags
        val vMachineF = virtualMachine(vsa.creatorUser.azureCredentials, resourceGroupName, vsa.name) recover {
          case _ =>
            throw ResourceNotFoundInCloudProvider(s"Failed to get virtual machine ${vsa.name}")
        }

        val deploymentF = deployment(vsaWorkingEnvironment.creatorUser.azureCredentials, vsaWorkingEnvironment.name)

        val writingSpeedStateF = writingSpeedState(vsa.zapiCredentials, extendedStatusF, vsa.name)
        val ontapFullVersionF = ontapFullVersion

        val offboxTargetF = offboxBackup.offboxTarget_?(
          vsa.zapiCredentials,
          vsa.publicId,
          AzureHelperMethods.privateIpOfOccm
        )

        val clusterInfoF = zapiClient.describeClusterInfo(vsa.zapiCredentials)

        // Only the first system info and the first node are used. An empty reply makes head throw,
        // which fails the future.
        val systemInfoF = zapiClient.describeSystemInfo(vsa.zapiCredentials).map(_.head)
        val nodeF = zapiClient.describeNodes(vsa.zapiCredentials).map(_.head)

        // A license lookup failure leaves the license type as null
        val licenseTypeF: Future[VsaLicense] = configService.licenseByVsa() map { license =>
          VsaLicense(license.name, ModelCapacity.simplicatorCapacity2ModelCapacity(license.capacityLimit))
        } recover { case _ => null }

        val upgradeVersionsF = upgradeVersions(fields)

        val broadcastDomainsF = zapiClient.describeBroadcastDomains(vsa.zapiCredentials)

        val clusterManagementIpF = clusterManagementIp

        // Joins futures that were already started. The order of the generators only affects which
        // failure surfaces first, not the total time.
        for {
          lifsSeq <- lifsSeqF
          firstNode <- nodeF
          vMachine <- vMachineF
          writingSpeed <- writingSpeedStateF
          ontapFullVersionV <- ontapFullVersionF
          offboxTarget <- offboxTargetF
          ip <- clusterManagementIpF
          clusterInfo <- clusterInfoF
          systemInfo <- systemInfoF
          upgradeVersions <- upgradeVersionsF
          // The deployment value is discarded, but the generator still makes a failed deployment
          // lookup fail the whole result.
          _ <- deploymentF
          licenseType <- licenseTypeF
          broadcastDomains <- broadcastDomainsF
        } yield {
          OntapClusterProperties(
            nodes = Seq(OntapNodeProperties(
              name = firstNode.nodeName,
              lifs = lifsSeq,
              serialNumber = systemInfo.serialNumber,
              systemId = systemInfo.systemId,
              platformLicense = None,
              platformSerialNumber = None,
              cloudProviderId = "",
              healthy = firstNode.isNodeHealthy,
              inTakeover = false
            )),
            clusterName = clusterInfo.clusterName,
            ontapVersion = ontapFullVersionV.version,
            systemManagerUrl = systemManagerUrl(ip),
            creationTime = 0,
            licenseType = licenseType,
            lastModifiedOffbox = lastModifiedOffbox,
            offboxTarget = offboxTarget,
            upgradeVersions = upgradeVersions,
            writingSpeedState = writingSpeed,
            broadcastDomainInfos = broadcastDomains.map(b => BroadcastDomainInfo(b.broadcastDomain, b.ipSpace, b.mtu))
          )
        }
      // A reachable but not fully running environment gets an empty node list, with only the
      // management URL and license filled in.
      case WorkingEnvironmentStatusExtended(status, _, _, _) if WorkingEnvironmentStatus.statusesToFetchInfo.contains(status) =>
        val licenseTypeF: Future[VsaLicense] = configService.licenseByVsa() map { license =>
          VsaLicense(license.name, ModelCapacity.simplicatorCapacity2ModelCapacity(license.capacityLimit))
        } recover { case _ => null }

        clusterManagementIp.flatMap(ip => licenseTypeF map { licenseType =>
          OntapClusterProperties(
            nodes = Seq.empty,
            clusterName = "",
            ontapVersion = "",
            systemManagerUrl = systemManagerUrl(ip),
            creationTime = 0,
            licenseType = licenseType,
            lastModifiedOffbox = None,
            offboxTarget = false,
            upgradeVersions = None,
            writingSpeedState = None,
            broadcastDomainInfos = Seq.empty
          )
        })
      // Remaining statuses never query the license: they report an unnamed license with a 0 GB
      // limit instead of null.
      case _ =>
        clusterManagementIp.map { ip =>
          OntapClusterProperties(
            nodes = Seq.empty,
            clusterName = "",
            ontapVersion = "",
            systemManagerUrl = systemManagerUrl(ip),
            creationTime = 0,
            licenseType = VsaLicense("", ModelCapacity.simplicatorCapacity2ModelCapacity(CapacityInt(0).gigabytes)),
            lastModifiedOffbox = None,
            offboxTarget = false,
            upgradeVersions = None,
            writingSpeedState = None,
            broadcastDomainInfos = Seq.empty
          )
        }
    }

  }

  /**
   * Treats the environment as BYOL when its deployment parameters contain the platform serial
   * number parameter with a non-empty value. An empty string yields false.
   */
  override def isByol: Future[Boolean] = {
    for {
      deployment <- deployment(vsaWorkingEnvironment.creatorUser.azureCredentials, vsaWorkingEnvironment.name) map Some.apply map { deploymentOpt =>
        deploymentOpt.getOrElse(throw new RuntimeException(s"Can't find deployment for vsa ${vsaWorkingEnvironment.name}"))
      }
    } yield {
      deployment.parameters.exists(param => param._1 == paramPlatformSerialNumber && param._2.nonEmpty)
    }
  }

  /**
   * Always returns empty HA properties, whatever the status.
   */
  def haProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[HaProperties] = {
    Future(HaProperties.empty)
  }

  /**
   * Lists the Azure storage account types with their disk sizes and availability types, which
   * supportedVolumes reads.
   */
  def storageAccounts: Future[Seq[AzureStorageAccountTypeResponse]] = azureVsaMetadataOperations.storageAccountTypes

  def supportedVolumes(
                        supportStandartVolType: Boolean,
                        supportsMixedAggregates: Boolean,
                        aggregates: Seq[AggregateResponse],
                        providerTotalCapacity: Capacity,
                        maxDisksAllowedToAddToInstance: Int): Future[Seq[ProviderVolumeTypeResponse]] = {
    // Keyed by disk size, so each size appears once in the result. It is filled inside the for
    // step below, after the license and storage accounts have both resolved.
    var storageAccountTypesMap: Map[Capacity, (Seq[String], MaxDisksAllow)] = Map.empty
    for {
      ontapLicenseType <- azureCapacityHelper.licenseByVsaWe(vsa)
      storageAccountResponses <- storageAccounts
      // A value binding, so the loop runs synchronously inside the comprehension's mapping, before
      // the yield reads the map.
      _ = storageAccountResponses.foreach { storageAccountResponse =>
        storageAccountResponse.sizes.foreach { azureDiskSize =>
          val size = azureDiskSize.size
          val availabilityTypes = storageAccountResponse.availabilityTypes

          val maxDisksAllow: MaxDisksAllow =
            // Computed per size for every storage account type, but only the first type's value
            // for a given size is kept when sizes repeat.
            generalWorkingEnvironmentOperations.capacityLimitCheck(azureDiskSize.size, ontapLicenseType.capacityLimit, providerTotalCapacity, maxDisksAllowedToAddToInstance)

          // Only disk sizes supported by the license type are offered
          if (ModelCapacity.capacityToDiskSize(size).isSupportedForLicenseType(ontapLicenseType)) {
            // Merges repeated sizes. If two storage account types both offer 512 GB, with
            // availability types ["a"] then ["b"], the entry becomes (["a","b"], first
            // maxDisksAllow).
            storageAccountTypesMap = storageAccountTypesMap.updated(
              size,
              storageAccountTypesMap.get(size).fold(
                (availabilityTypes, maxDisksAllow)
              )(
                existing => (existing._1 ++ availabilityTypes, existing._2)
              )
            )
          }
        }
      }
    } yield {
      // Because the map has no order, the result is sorted by size in bytes, smallest first.
      storageAccountTypesMap.toSeq.map(
        sizeToDiskTypesAndMaxDisksAllow =>
          ProviderVolumeTypeResponse(
            ModelCapacity.simplicatorCapacity2ModelCapacity(sizeToDiskTypesAndMaxDisksAllow._1), sizeToDiskTypesAndMaxDisksAllow._2._1,
            sizeToDiskTypesAndMaxDisksAllow._2._2
          )
      ).sortBy (_.size.inBytes.size)
    }
  }

  /**
   * Always false on Azure, whatever aggregates are passed.
   */
  def supportStandardVolType(aggr: Seq[AggregateResponse]): Boolean = false

}
