/*
 * Runs the Azure single-node VSA side of the aggregate flow. It reads the working environment's
 * Azure VM, reserves new data-disk device names, creates those disks and assigns them to the ONTAP
 * node, then builds or extends an aggregate from them. On rollback it removes the disks, and on
 * delete it detaches and deletes the disks behind an aggregate. A disk's LUN links the Azure side
 * to the ONTAP side: it is read from the device name after "datadisk", matched in ONTAP paths as
 * "LUN 3.<lun>", and compared with the part after the first '.' of an aggregate disk's device.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.azure.AzureVsaMetadataOperations
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.capacity.CapacityConstants._
import com.soltevo.oncloud.capacity.AzureDeviceNameUtils._
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.AuditActionStatus.Success
import com.soltevo.oncloud.common.audit.model.status2String
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.operations.volumes.strategies.{AzureCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.aggregate.model.ProviderVolumeResponse
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.{DataDisk, VirtualMachine}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Aggregate, Disk, Volume}
import com.soltevo.oncloud.futures.{FSuccess, serializeFutures}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

/**
 * Pairs one VM data disk with the VM id and its storage account type; providerVolumes produces
 * these and buildResponse matches them to aggregates.
 */
case class AzureVolume(vmId: String, diskType: String, disk: DataDisk)

class AzureVsaAggregateFlowExecutor(workingEnvironment: VsaWorkingEnvironment)
    extends AggregateFlowExecutor(workingEnvironment) with AzureClient {

  override type ProviderVolume = AzureVolume
  type ProviderNodeData = AzureMessages.VirtualMachine
  type ProviderVolumeInfosOptional = Set[String]
  type ProviderVolumeInfos = Set[String]
  type DiskNames = Seq[Disk]

  /**
   * Fixed at one node, and addDiskToOntapNode likewise always uses the first node that ONTAP
   * reports.
   */
  val nodeCount: Int = 1
  override val capacityHelper: ProviderCapacityHelper = new AzureCapacityHelper

  lazy val azureVsaMetadataOperations = new AzureVsaMetadataOperations

  /**
   * The VM carries the working environment's name and sits in the resource group derived from that
   * same name, the same lookup used throughout this class.
   */
  def providerNodes(): Future[ProviderNodeData] = {
    virtualMachine(workingEnvironment.creatorUser.azureCredentials,
      AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
      workingEnvironment.name)
  }

  def addAuditRecordForAddDisks(numberOfDisks: Int, diskSize: Capacity): Future[String] = {
    // Recorded under the current request id, with the disk size converted to GB for the message.
    auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId,
      actionName = s"User has approved purchasing $numberOfDisks Azure disks of ${diskSize.convertTo(CapacityUnits.GB)}",
      status = Success))
  }

  /**
   * Delegates to the protected overload, supplying this executor's working environment.
   */
  def calculateDeviceNames(providerNodeData: ProviderNodeData, numberOfDisks: Int): Future[Set[String]] = {
    calculateDeviceNames(workingEnvironment, providerNodeData, numberOfDisks)
  }

  def createProviderVolumes(deviceNames: Set[String], providerNodeData: ProviderNodeData,
                            diskSize: Capacity, diskType: String): Future[ProviderVolumeInfosOptional] = {
    for {
      // Disks are created in the storage account chosen for this VM and disk type; the yield
      // returns the requested device names, not names read back from Azure.
      res <- createAzureDisks(diskSize, diskType, deviceNames, AzureVsaWorkingEnvironmentOperations.storageAccountName(providerNodeData, diskType))
      // The flow continues only once the cluster reports ready after the disks are added.
      _ <- waitForClusterToBeReady()
    } yield deviceNames
  }

  /**
   * Returns the set unchanged; the optional and required info types are the same Set[String] here.
   */
  def validateProviderVolumesCreation(providerVolumeInfos: ProviderVolumeInfosOptional): ProviderVolumeInfos = {
    providerVolumeInfos
  }

  def postOperationOnProviderVolumes(providerVolumeInfos: ProviderVolumeInfos): Future[String] = {
    // Azure needs no step after creation, so this completes at once.
    FSuccess[String]()
  }

  def attachProviderVolumes(providerVolumeInfos: ProviderVolumeInfos, providerNodeData: ProviderNodeData,
                            homeNode: Option[String] = None): Future[DiskNames] = {
    for {
      // A configured delay runs before assignment, then each device name is mapped to an ONTAP
      // disk; results follow the set's iteration order.
      assignDisksDelay <- configDao.getDuration(ASSIGN_DISKS_DELAY_INTERVAL)
      _ <- Workflow.withDelay(assignDisksDelay)(FSuccess[String]())
      disks <- Future.traverse(providerVolumeInfos.toSeq)(addDiskToOntapNode)
    } yield disks
  }

  def ontapEncrypted(): Future[Boolean] = {
    // ONTAP encryption is always reported as off for this provider.
    Future.successful(false)
  }

  def createVsaAggregate(aggregateName: String, ontapEncrypted: Boolean,
                         diskNames: DiskNames): Future[String] = {
    // The aggregate is built from ONTAP disk names, not from Azure device names.
    createAggregate(aggregateName, ontapEncrypted)(diskNames.map(_.name))
  }

  def diskSize(diskSize: Option[Capacity]): Capacity = {
    // Uses the Azure default size when the caller gives none.
    diskSize.getOrElse(defaultAzureDiskSize)
  }

  def aggregateCreateOrExtendRollback(providerVolumeInfos: ProviderVolumeInfosOptional,
                                      provideNodeData: ProviderNodeData): Future[String] = {
    // Rollback rebuilds disk descriptors from the device names with the toAzureDisks defaults (1
    // TB, premium LRS caching) and removes them from the VM.
    removeDisks(workingEnvironment.creatorUser.azureCredentials,
      AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
      workingEnvironment.name,
      toAzureDisks(providerVolumeInfos))
  }

  def addDisksToVsaAggregate(aggregateName: String, diskNames: DiskNames): Future[String] = {
    addDisksToAggregate(aggregateName)(diskNames.map(_.name))
  }

  def detachAndDeleteProviderVolumes(aggregate: AggregateResponse): Future[Seq[String]] = {
    // A disk is removed when its LUN, as a string, equals some provider volume's device; for
    // example device "2" selects the disk with lun 2.
    def toRemovedDisks(disks: Seq[DataDisk], providerVolumes: Seq[ProviderVolumeResponse]): Seq[DataDisk] = {
      val luns = providerVolumes.map(_.device)
      disks.filter(disk => luns.contains(disk.lun.toString))
    }

    for {
      vm <- virtualMachine(workingEnvironment.creatorUser.azureCredentials,
        AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
        workingEnvironment.name)
      removedDisks = toRemovedDisks(vm.disks, aggregate.providerVolumes)
      // Detach uses the VM's own resource group and name; each detached disk's VHD is then deleted
      // through serializeFutures, and only the detach result is returned.
      res <- removeDisks(workingEnvironment.creatorUser.azureCredentials, vm.resourceGroup, vm.name, removedDisks)
      _ <- serializeFutures(removedDisks)(disk => deleteDisk(workingEnvironment.creatorUser.azureCredentials,
        AzureHelperMethods.toResourceGroupName(workingEnvironment.name), disk.vhdId))
      _ <- waitForClusterToBeReady()
    } yield Seq(res)
  }

  def buildResponse(aggregates: Seq[Aggregate],
                    disksByAggregate: Map[String, Seq[Disk]],
                    volumesByAggregate: Map[String, Seq[Volume]],
                    providerVolumes: Seq[ProviderVolume],
                    vsaOntapEncrypted: Boolean): Seq[AggregateResponse] = {
    // Aggregates are sorted by name, and an aggregate with no entry in either map gets empty disk
    // and volume lists.
    aggregates.sortWith(_.name < _.name).map(aggregate => {
      val disks: Seq[com.soltevo.oncloud.rest.aggregate.model.Disk] = disksByAggregate.getOrElse(aggregate.name, Seq[Disk]()).map(com.soltevo.oncloud.rest.aggregate.model.Disk(_))
      val filteredAzureVolumes = providerVolumes.filter(
        azureVolume => isAzureVolumeContainedInDisk(azureVolume.disk, disks.map(_.device))).map(azureVolume => {
        com.soltevo.oncloud.rest.aggregate.model.ProviderVolumeResponse(azureVolume.disk, azureVolume.vmId, azureVolume.diskType)
      })

      val volumes = volumesByAggregate.getOrElse(aggregate.name, Seq()).map(com.soltevo.oncloud.rest.storage.model.Volume(_))
      AggregateResponse.apply(aggregate, disks, volumes, filteredAzureVolumes, vsaOntapEncrypted)
    })
  }

  def providerVolumes(): Future[Seq[AzureVolume]] = {
    for {
      virtualMachine <- virtualMachine(workingEnvironment.creatorUser.azureCredentials,
        AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
        workingEnvironment.name)
    } yield virtualMachine.disks.map(disk => {
      // The disk type comes from the disk's storage account type, and the size is normalised with
      // toAzureSizeIfTera before it is reported.
      AzureVolume(virtualMachine.id, AzureHelperMethods.storageAccountType(disk), disk.copy(diskSizeGB = AzureHelperMethods.toAzureSizeIfTera(disk.diskSizeGB)))
    })
  }

  def maxAllowedDisksExceptionMessage(maxAllowedDisks: Int): String = {
    s"Virtual Machine Limit of $maxAllowedDisks Azure disks was reached"
  }

  /**
   * Counts every disk listed on the VM, not only the disks of this flow.
   */
  def currentTotalDisksPerInstance(): Future[Int] = {
    for {
      virtualMachine <- virtualMachine(workingEnvironment.creatorUser.azureCredentials,
        AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
        workingEnvironment.name)
    } yield virtualMachine.disks.length
  }

  // The part after the first '.' of the device name is compared with the disk's LUN
  private def isAzureVolumeContainedInDisk(disk: DataDisk, disksDevice: Seq[String]): Boolean = {
    // For example, device "3.2" yields "2" and matches a disk with lun 2; a device without '.'
    // throws instead of returning false.
    disksDevice.exists(device => device.split('.')(1) == disk.lun.toString)
  }

  protected def waitForClusterToBeReady(): Future[String] = {
    AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(workingEnvironment.zapiCredentials, workingEnvironment.clusterAddress)
  }

  private def addDiskToOntapNode(diskName: String): Future[Disk] = {
    for {
      // Only the first node is used; an empty node list makes head throw, which fails the future.
      node <- zapiClient.describeNodes(workingEnvironment.zapiCredentials).map(_.head)
      lun = toLun(diskName)
      // The wanted disk is the one whose first path device contains "LUN 3.<lun>" with no further
      // digit after it, so "datadisk4" looks for "LUN 3.4".
      eseriesDisk <- addDiskToNode(node.nodeName, disk => s"LUN 3\\.$lun(?!\\d)".r.findFirstIn(disk.pathInfos.head.device).isDefined)
    } yield eseriesDisk
  }

  // The LUN is the number that follows "datadisk" in the disk name
  private def toLun(diskName: String): Int = {
    // For example, "vm1datadisk7" splits into "vm1" and "7", giving 7; a name without "datadisk"
    // or with a non-numeric tail throws.
    diskName.split("datadisk")(1).toInt
  }

  protected def calculateDeviceNames(vsa: VsaWorkingEnvironment, vm: VirtualMachine, numOfDisks: Int): Future[Set[String]] = {
    // Existing names are those of the VM disks whose names contain "datadisk", ignoring case.
    val existingDeviceNames = vm.disks.filter(disk => disk.name.toLowerCase.contains("datadisk")).map(_.name).toSet
    for {
      maxAllowedDisk <- describeVirtualMachineSizeInfo(vsa.creatorUser.azureCredentials, vm.location, vm.size)
      // Inside findAndReserve on the VSA's capacity state, the VM's existing names are merged in,
      // then up to numOfDisks next names are chosen within the VM size's disk limit and recorded
      // as reserved.
      deviceNames <- capacityStateUpdater.findAndReserve(vsa.publicId,
        current => current.reserveNewDeviceNames(
          nextDeviceNames(current.updatedDeviceNames(existingDeviceNames), numOfDisks, maxAllowedDisk.maxNumberOfDisks)))
    } yield deviceNames
  }

  protected def toAzureDisks(deviceNames: Set[String], diskSize: Capacity = 1.terabyte,
                             storageAccountType: String = AzureMessages.StorageAcountType.premiumLRS.toString) = {
    // The size is converted to whole GB and truncated to Int, the LUN is parsed from each name,
    // and the caching mode follows the storage account type.
    deviceNames.toSeq.map(d => AzureMessages.DataDisk(d, diskSize.convertTo(CapacityUnits.GB).size.toInt, toLun(d), "", AzureHelperMethods.dataDiskCaching(storageAccountType)))
  }

  protected def createAzureDisks(diskSize: Capacity, diskType: String, deviceNames: Set[String], storageAccountName: String): Future[String] = {
    // Disks are attached to the VM named after the working environment, in its derived resource
    // group.
    addDisks(workingEnvironment.creatorUser.azureCredentials,
      AzureHelperMethods.toResourceGroupName(workingEnvironment.name),
      workingEnvironment.name,
      toAzureDisks(deviceNames, diskSize, diskType), storageAccountName)
  }

  /**
   * There is no AWS key to check on Azure, so this always succeeds at once.
   */
  def validateAwsEncryptionKeyValid(): Future[String] = FSuccess[String]()
}
