/*
 * Manages the AWS side of ONTAP aggregate work for a VSA working environment: it lists the EBS
 * volumes of the environment's instances, creates, tags, attaches and deletes EBS volumes, and
 * builds aggregate responses that pair each aggregate with its disks and matching EBS volumes. The
 * creation helpers chain by their types: calculateDeviceNamesBase reserves device names,
 * createEbsVolumes records per-device results, validateEbsVolumesCreation turns them into
 * confirmed ids, and tagEbsVolumes and attachEbsVolume consume those.
 * aggregateCreateOrExtendRollbackBase removes every volume that received an id. All AWS calls
 * share the credentials and region read from the working environment.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.capacity.{CapacityConstants, DeviceNameUtils}
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsEbsVolumeOperations}
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.AwsModule.ENCRYPT_ROOT
import com.soltevo.oncloud.operations.volumes.strategies.{AwsCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations._
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, Disk, ProviderVolumeResponse}
import com.soltevo.oncloud.rest.storage.model.Volume
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import BasicAwsVsaAggregateFlowExecutor._
import com.soltevo.oncloud.simplicator.client.{aws, zapi}

object BasicAwsVsaAggregateFlowExecutor {

  /**
   * Outcome of one creation attempt; createEbsVolumes builds it with exactly one of
   * providerVolumeId and exceptionInCreation set, so a failed device is recorded instead of
   * failing the whole batch.
   */
  case class AwsVolumeAttachmentInfoOptional(deviceName: String, providerVolumeId: Option[String], exceptionInCreation: Option[Throwable])

  /**
   * A creation confirmed by validateEbsVolumesCreation, so the volume id is always present.
   */
  case class AwsVolumeAttachmentInfo(deviceName: String, providerVolumeId: String)

}

abstract class BasicAwsVsaAggregateFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends AggregateFlowExecutor(workingEnvironment) with AwsClient {

  /**
   * Lazy so that awsClient, ec and actorSystem are read on first use rather than during
   * construction, when abstract members supplied elsewhere may not yet be set.
   */
  lazy val ebsVolumeUtils = new AwsEbsVolumeOperations(awsClient)(ec, actorSystem)
  lazy val awsCredentials = workingEnvironment.awsCredentials
  lazy val region = workingEnvironment.region
  val capacityHelper: ProviderCapacityHelper = new AwsCapacityHelper()

  override type ProviderVolume = Messages.Volume

  override def buildResponse(aggregates: Seq[zapi.Messages.Aggregate], disksByAggregate: Map[String, Seq[zapi.Messages.Disk]],
                             volumesByAggregate: Map[String, Seq[zapi.Messages.Volume]], providerVolumes: Seq[Messages.Volume],
                             vsaOntapEncrypted: Boolean) = {
    // An aggregate missing from disksByAggregate gets no disks and therefore no EBS volumes;
    // volumes are matched by comparing their attachment device with the aggregate's disk devices.
    aggregates map { aggregate =>
      val disks = disksByAggregate.getOrElse(aggregate.name, Seq.empty).map(Disk(_))
      val filteredEbsVolumes = providerVolumes.filter(volume => isEbsVolumeContainedInDisk(volume, disks.map(_.device)))
        .map(ProviderVolumeResponse(_))

      AggregateResponse(aggregate, disks,
        volumesByAggregate.getOrElse(aggregate.name, Seq.empty).map(com.soltevo.oncloud.rest.storage.model.Volume(_)),
        filteredEbsVolumes, vsaOntapEncrypted)
    }
  }

  private def userTagsFromDataVolumes(volumes: Seq[Messages.Volume]) = {
    // Tags come from the first volume only, and keys with the reserved "aws:" prefix are dropped;
    // an empty list yields an empty map.
    volumes.headOption.map(_.tags).getOrElse(Map.empty).filterNot { t =>
      t._1.startsWith("aws:")
    }
  }

  private def isEbsVolumeContainedInDisk(ebsVolume: Messages.Volume, disksDevice: Seq[String]) = {
    // A volume without an attachment never belongs to any disk.
    ebsVolume.attachment.fold(false)(attachment => DeviceNameUtils.isDeviceContained(attachment.device, disksDevice))
  }

  override def detachAndDeleteProviderVolumes(aggregate: AggregateResponse) = {
    // All detach-and-delete calls are started together; the result fails if any one fails.
    Future.traverse(aggregate.providerVolumes) { volume =>
      ebsVolumeUtils.detachAndDeleteVolume(awsCredentials, region, volume.id, volume.instanceId, volume.device)
    }
  }

  override def providerVolumes(): Future[Seq[ProviderVolume]] = {
    // Volumes of every instance in the stack are gathered and flattened into one sequence.
    instances.flatMap { instances =>
      Future.traverse(instances) { instance =>
        awsClient.volumesByInstanceId(awsCredentials, region, instance.instanceId)
      }.map(_.flatten)
    }
  }

  def ontapEncrypted() = {
    encryptionModule.ontapEncryptedByVsaWe(workingEnvironment)
  }

  def ebsVolumeEncrypted(): Future[Boolean] = {
    vsaStack.map { stack =>
      // A missing ENCRYPT_ROOT parameter means unencrypted; a value that is neither true nor false
      // makes toBoolean throw and fails the future.
      stack.parameters.getOrElse(ENCRYPT_ROOT, "false").toBoolean
    }
  }

  /**
   * None falls back to the default EBS disk size.
   */
  def diskSize(diskSize: Option[Capacity]): Capacity = diskSize.getOrElse(CapacityConstants.defaultEbsDiskSize)

  def vsaStack(): Future[Stack] = {
    awsClient.vsaStack(awsCredentials, region, weStackId)
  }

  def instances() = {
    awsClient.instancesByStackId(awsCredentials, region, workingEnvironment.vsa.stackId)
  }

  def validateEbsVolumesCreation(volumeList: Seq[AwsVolumeAttachmentInfoOptional]): Seq[AwsVolumeAttachmentInfo] = {
    // If any entry carries an exception, this throws synchronously with the first failure's
    // message; otherwise every entry has a volume id, as createEbsVolumes pairs them.
    volumeList.find(_.exceptionInCreation.isDefined).fold[Seq[AwsVolumeAttachmentInfo]](volumeList.map(
      providerVolume => AwsVolumeAttachmentInfo(providerVolume.deviceName, providerVolume.providerVolumeId.get)))(
      providerVolume => throw new RuntimeException(providerVolume.exceptionInCreation.get.getMessage))
  }

  /**
    * Creates an EBS volume in the availability zone of the specified instance.
    * The volume is encrypted if the VSA stack requests root encryption; in that case the KMS key of the
    * first existing data volume of the instance is reused. User tags are copied from the existing data volumes.
    *
    * @param instance   the instance whose data volumes and availability zone are used
    * @param deviceName a device name string
    * @param ebsVolumeSize aws volume size by instance
    * @param diskType  the type of the volume
    * @return
    */
  def createEbsVolume(instance: Instance, deviceName: String, ebsVolumeSize: Capacity, diskType: String): Future[AwsVolumeAttachmentInfoOptional] = {
    // Encryption follows the stack's ENCRYPT_ROOT flag, so new volumes match the existing setup.
    ebsVolumeEncrypted.flatMap { encrypted =>
      awsClient
        .volumesByInstanceIdAndTag(awsCredentials, region, instance.instanceId, "Name" -> s"data::$weName").map { dataVolumes =>
        // The KMS key is reused from the first tagged data volume only when encrypting; with no
        // data volume or no key, None is passed on.
        val kmsKeyId = if (encrypted) {
          dataVolumes.headOption.flatMap(_.kmsKeyId)
        } else {
          None
        }
        (dataVolumes, kmsKeyId)

      }.flatMap { case (dataVolumes, kmsKeyId) =>
        // The volume is created in the instance's availability zone, since EBS volumes attach only
        // within their own zone.
        ebsVolumeUtils.createVolume(awsCredentials, region, instance.availabilityZone, ebsVolumeSize, encrypted, weName, VolumeType.withName(diskType), userTagsFromDataVolumes(dataVolumes), kmsKeyId)
          .map { volId =>
          AwsVolumeAttachmentInfoOptional(deviceName, Some(volId), None)
        }
      }
    }
  }

  def calculateDeviceNamesBase(instance: Messages.Instance, numberOfDisks: Int): Future[Set[String]] = {
    // An instance without a devices list is treated as having none.
    val existingDeviceNames = instance.devices.getOrElse(Seq.empty).toSet
    // findAndReserve applies this function to the environment's ongoing state: the next
    // numberOfDisks names are chosen from the instance's devices as seen through that state, then
    // reserved in it.
    capacityStateUpdater.findAndReserve(weId, { (state: VsaOngoingState) =>
      state.reserveNewDeviceNames(
        DeviceNameUtils.nextDeviceNames(state.updatedDeviceNames(existingDeviceNames), numberOfDisks))
    })
  }

  def createEbsVolumes(deviceNames: Set[String], instance: Messages.Instance, diskSize: Capacity, diskType: String): Future[Seq[AwsVolumeAttachmentInfoOptional]] = {
    // deviceNames is a Set, so each distinct name gets one volume, in set iteration order.
    Future.traverse(deviceNames.toSeq) { deviceName =>
      createEbsVolume(instance, deviceName, ebsVolumeSize = diskSize, diskType = diskType)
        .recover {
          // Only Exceptions become failure records; other Throwables still fail the whole future.
          case e: Exception =>
            AwsVolumeAttachmentInfoOptional(deviceName, None, Some(e))
        }
    }
  }

  def tagEbsVolumes(providerVolumeInfos: Seq[AwsVolumeAttachmentInfo]) = {
    val providerVolumesIds = providerVolumeInfos.map(_.providerVolumeId)
    // One CreateTags request covers all ids with the working environment's resource tags.
    awsClient.createTags(awsCredentials, region, aws.Messages.CreateTagsRequest(providerVolumesIds, resourceTags(workingEnvironment)))

  }

  /**
    * Attaches the volume to the <code>instanceId</code>, and adds the attached volume as a disk to ONTAP Node <code>nodeToAdd</code>
    *
    * @param providerVolumeInfo the ebs volume attachment infos
    * @param instanceId the instanceId to attach the volume to
    * @param nodeToAdd the name of the node to add the disk to
    * @param pool  disk's pool can be optionally specified
    */
  def attachEbsVolume(providerVolumeInfo: AwsVolumeAttachmentInfo, instanceId: String, nodeToAdd: String, pool: Option[Int] = None): Future[String] = {
    // Order: attach, mark the volume deleteOnTermination so it goes with the instance, then
    // register the disk in ONTAP; the result is the ONTAP disk name.
    ebsVolumeUtils.attachVolume(awsCredentials, region, providerVolumeInfo.providerVolumeId, instanceId, providerVolumeInfo.deviceName).flatMap { attachVolumeResponse =>
      awsClient.modifyVolumeDeletionPolicy(awsCredentials, region, Messages.ModifyVolumeDeletionPolicyRequest(instanceId, providerVolumeInfo.providerVolumeId, providerVolumeInfo.deviceName, deleteOnTermination = true)).flatMap { unit =>
        addDiskToNode(nodeToAdd, { disk: zapi.Messages.Disk =>
          // The ONTAP disk is picked by comparing the device of its first path info with the
          // device the volume was attached as.
          DeviceNameUtils.isDeviceEqual(disk.pathInfos.head.device, providerVolumeInfo.deviceName)
        }, pool)
          .map { disk =>
          disk.name
        }
      }
    }
  }

  def aggregateCreateOrExtendRollbackBase(providerVolumeInfos: Seq[AwsVolumeAttachmentInfoOptional], instance: Instance) = {
    // Only entries with a volume id are removed, since failed creations left nothing behind; the
    // result is Success once every deletion finishes, or fails if one does.
    Future.traverse(providerVolumeInfos.filter(_.providerVolumeId.isDefined)) { providerVolumeInfo =>
      ebsVolumeUtils.detachAndDeleteVolume(awsCredentials, region, providerVolumeInfo.providerVolumeId.get, instance.instanceId, providerVolumeInfo.deviceName)
    }.map { _ => Success }
  }

  /**
   * For 30 this yields "VSA Limit of 30 EBS volumes was reached".
   */
  def maxAllowedDisksExceptionMessage(maxAllowedDisks: Int) = s"VSA Limit of $maxAllowedDisks EBS volumes was reached"

  def validateAwsEncryptionKeyValid(): Future[String] = {
    vsaDescriber.encryptionProperties.flatMap { properties =>
      // Without a configured key there is nothing to check; "Enabled" passes, "not_found" fails
      // naming the key id, and any other status fails naming the alias if present, e.g. alias "x"
      // in state "Disabled" gives "...master key with alias 'x' is in state 'Disabled'".
      properties.awsEncryptionKey.fold(FSuccess[String]) { key =>
        key.status match {
          case "Enabled" => FSuccess[String]
          case "not_found" => Future.failed(new RuntimeException(s"Unable to create new EBS volumes since AWS encryption master key ${key.keyId} was not found"))
          case _ =>
            Future.failed(new RuntimeException(s"Unable to create new EBS volumes since AWS encryption master key " +
              key.alias.fold(key.keyId)(alias => s"with alias '$alias'") +
              s" is in state '${key.status}'"))
        }
      }.map { _ => Success }
    }
  }
}
