/*
 * Builds the describe response of a single-node working environment on AWS. Its provider part
 * comes from the CloudFormation stack and its instances (region, zones, instances, VPC and the
 * account the stack's id names); its cluster parts come from ZAPI like the Azure executor's, with
 * the node's instance, image, platform license and serial number taken from AWS. Environments that
 * failed, are gone, are being deleted or are still being created get placeholder values without
 * any cloud call. The disk sizes offered are the supported EBS sizes the license allows, each with
 * the volume types that size supports; magnetic (standard) disks are offered only to environments
 * that already have them, and without mixed aggregates only the type of the default data
 * aggregate is offered.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsModule, VpcOperations}
import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.operations.volumes.strategies.{AwsCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.rest.common.model.{LifResponse, Capacity => ModelCapacity}
import com.soltevo.oncloud.modules.encryption.dao.KeyManagerDao
import com.soltevo.oncloud.rest.encryption.{CertificateResponse, KeyManagerResponse}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterInfo, OntapFullVersion, SystemInfo, KeyManagerResponse => ZapiKeyManagerResponse}
import com.soltevo.oncloud.update.OntapUpdateImageMetadata
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentialsWithRegion, Instance, Stack, VolumeType}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future
import scala.util.Try

/**
 * Supplies the AWS pieces of the describe flow that DescribeVsaFlowExecutor runs for a VSA working
 * environment: provider properties, cluster views, encryption, supported disks and the final
 * response; the HA executor extends it and replaces the HA part, the ONTAP node view and the
 * capacity helper.
 */
class AwsDescribeFlowExecutor(val vsa: VsaWorkingEnvironment) extends DescribeVsaFlowExecutor(vsa) with AwsClient {

  /**
   * Fixes the response and property types of the flow to the single-node AWS ones; the HA executor
   * inherits these four types unchanged.
   */
  type UniqueVsaWorkingEnvironmentResponse = VsaWorkingEnvironmentResponse
  type UniqueProviderProperties = AwsProperties
  type UniqueClusterProperties = VsaClusterProperties
  type UniqueOntapClusterProperties = OntapClusterProperties

  /**
   * A strict val that supportedVolumes reads for the license; the HA executor overrides it with
   * its own helper.
   */
  val providerCapacityHelper: ProviderCapacityHelper = new AwsCapacityHelper

  /**
   * Lazy, so these are built only when a describe call first uses them.
   */
  lazy val vpcOperations = new VpcOperations
  lazy val encryptionModule = EncryptionModule()
  lazy val awsModule = AwsModule()

  /**
   * Names the response field that holds the provider part, matching awsProperties in
   * buildResponse.
   */
  def providerPropertiesName(): String = "awsProperties"

  /**
   * Statuses for which the cloud resources may not (or no longer) exist.
   */
  protected val placeholderStatuses = Seq(WorkingEnvironmentStatus.FAILED, WorkingEnvironmentStatus.NOT_FOUND, WorkingEnvironmentStatus.DELETING,
    WorkingEnvironmentStatus.FAILED_TO_CREATE, WorkingEnvironmentStatus.INITIALIZING)

  /**
   * A stack that the describe call does not find fails the future with
   * ResourceNotFoundInCloudProvider, so every caller that reads the stack (provider properties,
   * the live cluster data, encryption, isByol) fails with it.
   */
  def stack(): Future[Stack] =
    awsClient.describeCloudFormationStack(vsa.awsCredentials, vsa.region, vsa.stackId)
      .map(_.getOrElse(throw ResourceNotFoundInCloudProvider(s"Failed to get stack ${vsa.stackId}")))

  /**
   * Looked up by the stack's id, so the list holds the instances the stack created and may be
   * empty.
   */
  def instances(): Future[Seq[Instance]] = awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId)

  /**
   * The account is the fifth field of the stack's id (arn:aws:cloudformation:region:account:stack/...).
   */
  def accountId(stack: Stack): String = stack.id.split(":").lift(4).getOrElse("")

  /**
   * In a placeholder status no cloud call is made and only the region is filled in; otherwise
   * zones, instances, VPC and account come from AWS.
   */
  def cloudProviderProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[AwsProperties] =
    extendedStatusF.flatMap { extended =>
      if (placeholderStatuses.contains(extended.status))
        // The VPC and account are null here, so readers of a placeholder response must allow for
        // null.
        Future.successful(AwsProperties(vsa.region, Seq.empty, Seq.empty, null, null))
      else {
        // The three futures are created before the for-comprehension so the calls run at the same
        // time; created inside it, each would wait for the one before.
        val stackF = stack()
        val instancesF = instances()
        val vpcF = vpcOperations.vpc(AwsCredentialsWithRegion(vsa.awsCredentials, vsa.region), vsa.vpcId)
        for {
          stack <- stackF
          instances <- instancesF
          vpc <- vpcF
        } yield AwsProperties(vsa.region, instances.map(_.availabilityZone).distinct, instances.map(InstanceResponse(_)), vpc, accountId(stack))
      }
    }

  /**
   * The license's name with its capacity limit converted to the REST capacity type.
   */
  protected def license: Future[VsaLicense] =
    configService.licenseByVsa().map(license => VsaLicense(license.name, ModelCapacity.simplicatorCapacity2ModelCapacity(license.capacityLimit)))

  /**
   * What both cluster views read from a running environment, all fetched at once.
   */
  private case class LiveClusterData(lastModifiedOffbox: Option[Long], lifs: Seq[LifResponse], systemInfos: Seq[SystemInfo],
                                     clusterInfo: ClusterInfo, version: OntapFullVersion, stack: Stack, instances: Seq[Instance],
                                     license: VsaLicense, offboxTarget: Boolean, upgradeVersions: Option[Seq[OntapUpdateImageMetadata]],
                                     writingSpeed: Option[String])

  /**
   * Every call is started before the for-comprehension, so they run concurrently; the yield waits
   * for all of them, and the first to fail fails the whole result.
   */
  private def liveClusterData(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[LiveClusterData] = {
    // Read synchronously; an exception from the off-box lookup becomes None instead of failing the
    // describe.
    val lastModifiedOffbox = Try(offboxBackup.lastModifiedOffboxConfigurationFile(vsa.name, vsa.publicId)).getOrElse(None)
    val lifsF = zapiClient.describeLifs(vsa.zapiCredentials).map(_.map(LifResponse.apply))
    val systemInfosF = zapiClient.describeSystemInfo(vsa.zapiCredentials)
    val clusterInfoF = zapiClient.describeClusterInfo(vsa.zapiCredentials)
    val versionF = ontapFullVersion()
    val stackF = stack()
    val instancesF = instances()
    // A failed license lookup gives a null license type rather than failing the cluster view.
    val licenseF = license.recover { case _ => null }
    val offboxTargetF = offboxBackup.offboxTarget_?(vsa.zapiCredentials, vsa.publicId, awsModule.privateIpOfOccm())
    val upgradeVersionsF = upgradeVersions(fields)
    // Takes the status future itself, not its value.
    val writingSpeedF = writingSpeedState(vsa.zapiCredentials, extendedStatusF, vsa.name)
    for {
      lifs <- lifsF
      systemInfos <- systemInfosF
      clusterInfo <- clusterInfoF
      version <- versionF
      stack <- stackF
      instances <- instancesF
      license <- licenseF
      offboxTarget <- offboxTargetF
      upgradeVersions <- upgradeVersionsF
      writingSpeed <- writingSpeedF
    } yield LiveClusterData(lastModifiedOffbox, lifs, systemInfos, clusterInfo, version, stack, instances, license, offboxTarget,
      upgradeVersions, writingSpeed)
  }

  /**
   * Live data only for an environment that is ON; the others get empty values.
   */
  def clusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[VsaClusterProperties] =
    // Only the status field of the extended status is matched; the other three are ignored.
    extendedStatusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        liveClusterData(fields, extendedStatusF).map { case LiveClusterData(lastModifiedOffbox, lifs, systemInfos, clusterInfo, version, stack, instances, license, offboxTarget, upgradeVersions, writingSpeed) =>
          // Treated as a single node: the first system info and the first instance describe it,
          // and without an instance the AMI, instance id and instance type are empty strings.
          val systemInfo = systemInfos.head
          val instance = instances.headOption
          // The product code, license expiry date and public address fields are fixed values here,
          // and a stack without a platform license parameter gives an empty string.
          VsaClusterProperties(
            lifs = lifs,
            serialNumber = systemInfo.serialNumber,
            systemId = systemInfo.systemId,
            clusterName = clusterInfo.clusterName,
            ontapVersion = version.version,
            accountId = accountId(stack),
            productCode = "",
            amiId = instance.fold("")(_.imageId),
            systemManagerUrl = systemManagerUrl(vsa.clusterAddress),
            creationTime = stack.creationTime,
            instanceId = instance.fold("")(_.instanceId),
            platformLicense = stack.parameter(AwsModule.PLATFORM_LICENSE).getOrElse(""),
            licenseExpiryDate = 0,
            instanceType = instance.fold("")(_.instanceType),
            publicIp = None,
            publicDnsName = None,
            licenseType = license,
            lastModifiedOffbox = lastModifiedOffbox,
            offboxTarget = offboxTarget,
            upgradeVersions = upgradeVersions,
            writingSpeedState = writingSpeed)
        }
      case _ =>
        // Each field is empty, zero or None, and the license is a nameless one with a capacity of
        // 0 GB.
        Future.successful(VsaClusterProperties(Seq.empty, "", "", "", "", "", "", "", "", 0, "", "", 0, "", None, None,
          VsaLicense("", ModelCapacity.simplicatorCapacity2ModelCapacity(CapacityInt(0).gigabytes)), None, offboxTarget = false, None, None))
    }

  /**
   * One node per instance, matched to the ONTAP nodes in order; ON gives live data, the statuses in
   * which the cluster can still be reached give the license and management URL, the rest empty
   * values.
   */
  def ontapClusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[OntapClusterProperties] =
    // Three outcomes: full live data for ON, license and management URL for the statuses in which
    // the cluster can be reached, the URL alone otherwise.
    extendedStatusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        val liveF = liveClusterData(fields, extendedStatusF)
        // Nodes and broadcast domains are requested alongside the live data, not after it.
        val nodesF = zapiClient.describeNodes(vsa.zapiCredentials)
        val broadcastDomainsF = zapiClient.describeBroadcastDomains(vsa.zapiCredentials)
        for {
          LiveClusterData(lastModifiedOffbox, lifs, systemInfos, clusterInfo, version, stack, instances, license, offboxTarget, upgradeVersions, writingSpeed) <- liveF
          nodes <- nodesF
          broadcastDomains <- broadcastDomainsF
        } yield OntapClusterProperties(
          nodes = nodes.zipWithIndex.map { case (node, index) =>
            val systemInfo = systemInfos.find(_.nodeName == node.nodeName)
            OntapNodeProperties(
              name = node.nodeName,
              lifs = lifs.filter(_.nodeName == node.nodeName),
              serialNumber = systemInfo.fold("")(_.serialNumber),
              systemId = systemInfo.fold("")(_.systemId),
              platformLicense = stack.parameter(AwsModule.PLATFORM_LICENSE).filter(_.nonEmpty),
              platformSerialNumber = stack.parameter(AwsModule.PLATFORM_SERIAL_NUMBER).filter(_.nonEmpty),
              cloudProviderId = instances.lift(index).fold("")(_.instanceId),
              healthy = node.isNodeHealthy,
              inTakeover = false)
          },
          clusterName = clusterInfo.clusterName,
          ontapVersion = version.version,
          systemManagerUrl = systemManagerUrl(vsa.clusterAddress),
          creationTime = stack.creationTime,
          licenseType = license,
          lastModifiedOffbox = lastModifiedOffbox,
          offboxTarget = offboxTarget,
          upgradeVersions = upgradeVersions,
          writingSpeedState = writingSpeed,
          broadcastDomainInfos = broadcastDomains.map(b => BroadcastDomainInfo(b.broadcastDomain, b.ipSpace, b.mtu)))
      case WorkingEnvironmentStatusExtended(status, _, _, _) if WorkingEnvironmentStatus.statusesToFetchInfo.contains(status) =>
        // A failed license lookup gives a null license type, as in the live data.
        license.recover { case _ => null }.map { license =>
          OntapClusterProperties.empty.copy(systemManagerUrl = systemManagerUrl(vsa.clusterAddress), licenseType = license)
        }
      case _ =>
        Future.successful(OntapClusterProperties.empty.copy(systemManagerUrl = systemManagerUrl(vsa.clusterAddress)))
    }

  /**
   * ONTAP encryption with the cluster's key managers and certificates, and AWS encryption of the
   * EBS volumes as the stack was created.
   */
  def encryptionProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[EncryptionProperties] =
    // The ONTAP flag, key managers and certificates come from ONTAP; the AWS flag comes from the
    // stack.
    weStatusFuture.flatMap { extended =>
      // No stack or encryption lookup in a placeholder status; every flag is false and both lists
      // are empty.
      if (placeholderStatuses.contains(extended.status)) Future.successful(EncryptionProperties(false, false, false, Seq(), Seq()))
      else for {
        stack <- stack()
        ontapEncrypted <- encryptionModule.ontapEncryptedByVsaWe(vsa)
        // Key managers and certificates are asked from the cluster only when ONTAP encryption is
        // on and the environment is ON; otherwise both lists are empty.
        keyManagers <- if (ontapEncrypted && extended.status == WorkingEnvironmentStatus.ON) zapiClient.describeKeyManagers(vsa.zapiCredentials).map(_.map(keyManagerResponse)) else Future.successful(Seq.empty)
        certificates <- if (ontapEncrypted && extended.status == WorkingEnvironmentStatus.ON) zapiClient.describeCertificates(vsa.zapiCredentials).map(_.map(CertificateResponse(_))) else Future.successful(Seq.empty)
      } yield EncryptionProperties(ontapEncrypted, stack.parameter(AwsModule.ENCRYPT_ROOT).contains("true"), azureVolumeEncryption = false, keyManagers, certificates)
    }

  /**
   * A key manager the cluster uses, as the registered key manager of that address with the status
   * the cluster reports; one that is not registered here shows its address and status only.
   */
  private def keyManagerResponse(km: ZapiKeyManagerResponse): KeyManagerResponse = {
    // The cluster's status of the key manager is kept in both outcomes below.
    val status = km.status.toString
    // A new DAO is created for each key manager; a registered key manager contributes its stored
    // details, an unregistered one leaves every field but address and status null.
    new KeyManagerDao().byAddress(km.keyManagerIpAddress)
      .fold(KeyManagerResponse(null, null, km.keyManagerIpAddress, null, null, status))(KeyManagerResponse(_, status))
  }

  /**
   * A platform license or serial number in the stack's parameters marks a bring-your-own-license
   * system.
   */
  def isByol: Future[Boolean] = stack().map(awsClient.isBYOL)

  /**
   * A single node has no HA part, so it is empty whatever the status; the HA executor overrides
   * this.
   */
  def haProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[HaProperties] = Future.successful(HaProperties.empty)

  /**
   * The VSA's sync with the cloud-sync service (its data broker, location and relationships) once
   * its status is known.
   */
  override def cloudSyncProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[CloudSyncProperties] =
    // Waits for the status, then hands it with the VSA to a new cloud-sync operations object.
    extendedStatusF.flatMap(status => new AwsCloudSyncOperations().cloudSyncProperties(status.status, vsa))

  /**
   * True when any provider volume of any aggregate has the standard (magnetic) disk type, which
   * lets supportedVolumes offer that type.
   */
  def supportStandardVolType(aggregates: Seq[AggregateResponse]): Boolean =
    aggregates.exists(_.providerVolumes.exists(_.diskType == VolumeType.standard.toString))

  /**
   * Disk sizes come from the supported EBS sizes the license allows; each keeps the offered volume
   * types it supports, and the capacity check for the size is attached.
   */
  def supportedVolumes(supportStandardVolType: Boolean, supportsMixedAggregates: Boolean, aggregates: Seq[AggregateResponse],
                       providerTotalCapacity: Capacity, maxDisksAllowedToAddToInstance: Int): Future[Seq[ProviderVolumeTypeResponse]] =
    providerCapacityHelper.licenseByVsaWe(vsa).map { license =>
      // If the default provider volume cannot be determined, the type is None, and the
      // mixed-aggregates filter then lets every type through because forall on None is true.
      val defaultType = Try(defaultProviderVolume(aggregates).diskType).toOption
      // E.g. without standard disks and without mixed aggregates, with a default aggregate of type
      // X, the only type offered is X.
      val offeredTypes = VolumeType.values.toSeq
        .filter(volumeType => supportStandardVolType || volumeType != VolumeType.standard)
        .filter(volumeType => supportsMixedAggregates || defaultType.forall(_ == volumeType.toString))
      // A size that supports none of the offered types yields None and is dropped from the list.
      CapacityConstants.supportedEbsDiskSizes.filter(_.isSupportedForLicenseType(license)).flatMap { diskSize =>
        val types = offeredTypes.filter(diskSize.isSupportedForVolumeType).map(_.toString)
        if (types.isEmpty) None
        else Some(ProviderVolumeTypeResponse(diskSize.size, types,
          generalWorkingEnvironmentOperations.capacityLimitCheck(diskSize.size, license.capacityLimit, providerTotalCapacity, maxDisksAllowedToAddToInstance)))
      }
    }

  /**
   * Assembles the response from the parts the flow gathered; every part is passed through as given
   * except the few set here.
   */
  def buildResponse(basicData: BasicDataResponse, status: Option[WorkingEnvironmentStatusExtended], cloudProperties: Option[AwsProperties],
                    clusterProp: Option[VsaClusterProperties], ontapClusterProperties: Option[OntapClusterProperties], resSize: Option[Capacity],
                    mainSvmNameOpt: Option[String], snapshotPolicies: Option[Seq[SnapshotPolicy]], actionRequired: Option[Seq[ActionRequired]],
                    activeActions: Option[Seq[String]], encryptionProperties: Option[EncryptionProperties], interClusterLifs: Option[Seq[InterClusterLif]],
                    cronJobSchedulesF: Option[Seq[CronJobSchedule]], svms: Option[Seq[Svm]], replicationProperties: Option[ReplicationProperties],
                    schedules: Option[Seq[VsaSchedule]], ipaProperties: Option[SupportRegistrationProperties],
                    supportRegistrationInformation: Seq[SupportRegistrationInformation], haProperties: Option[HaProperties],
                    capacityFeatures: Option[CapacityFeatures], cloudSyncProperties: Option[CloudSyncProperties],
                    supportedFeatures: Option[SupportedFeatures]): VsaWorkingEnvironmentResponse =
    // The reserved size is converted to the REST capacity type, the support registration
    // information is always wrapped in Some, and isHA is read from the VSA, not from the
    // parameters.
    VsaWorkingEnvironmentResponse(
      publicId = basicData.publicId,
      name = basicData.name,
      tenantId = basicData.tenantId,
      svmName = mainSvmNameOpt,
      creatorUserEmail = basicData.creatorUserEmail,
      status = StatusProperties.toStatusPropertiesOption(status),
      awsProperties = cloudProperties,
      reservedSize = ModelCapacity.simplicatorCapacityOption2ModelCapacityOption(resSize),
      encryptionProperties = encryptionProperties,
      clusterProperties = clusterProp,
      ontapClusterProperties = ontapClusterProperties,
      actionsRequired = actionRequired,
      interClusterLifs = interClusterLifs,
      cronJobSchedules = cronJobSchedulesF,
      snapshotPolicies = snapshotPolicies,
      svms = svms,
      activeActions = activeActions,
      replicationProperties = replicationProperties,
      schedules = schedules,
      cloudProviderName = basicData.cloudProviderName,
      isHA = vsa.isAwsHa,
      supportRegistrationProperties = ipaProperties,
      supportRegistrationInformation = Some(supportRegistrationInformation),
      haProperties = haProperties,
      capacityFeatures = capacityFeatures,
      cloudSyncProperties = cloudSyncProperties,
      supportedFeatures = supportedFeatures)
}
