/*
 * The REST view of one aggregate of a cloud working environment: its capacities, state and home
 * node from ONTAP, its ONTAP disks and volumes, and the cloud-provider volumes (EBS volumes or
 * Azure data disks) behind those disks. The encryption type says who encrypts its data: ONTAP
 * when the working environment uses ONTAP encryption, the cloud provider when every provider
 * volume is encrypted, otherwise nobody.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.storage.model.Volume
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Aggregate")
case class AggregateResponse(@(ApiModelProperty @field)(value = "Name") name: String,
                             @(ApiModelProperty @field)(value = "Available capacity") availableCapacity: Capacity,
                             @(ApiModelProperty @field)(value = "Total capacity") totalCapacity: Capacity,
                             @(ApiModelProperty @field)(value = "Used capacity") usedCapacity: Capacity,
                             @(ApiModelProperty @field)(value = "Volumes") volumes: Seq[Volume],
                             @(ApiModelProperty @field)(value = "Provider volumes") providerVolumes: Seq[ProviderVolumeResponse],
                             @(ApiModelProperty @field)(value = "Disks") disks: Seq[Disk],
                             @(ApiModelProperty @field)(value = "State") state: String,
                             @(ApiModelProperty @field)(value = "Encryption type", allowableValues = "notEncrypted, cloudEncrypted, ontapEncrypted") encryptionType: String,
                             @(ApiModelProperty @field)(value = "Encryption key id") encryptionKeyId: Option[String],
                             @(ApiModelProperty @field)(value = "Is root aggregate") isRoot: Boolean,
                             @(ApiModelProperty @field)(value = "Home node") homeNode: String)

object AggregateResponse {

  object EncryptionType extends Enumeration {
    type EncryptionType = Value
    val notEncrypted, cloudEncrypted, ontapEncrypted = Value
  }

  def apply(aggregate: Messages.Aggregate, disks: Seq[Disk], volumes: Seq[Volume], providerVolumes: Seq[ProviderVolumeResponse], vsaOntapEncrypted: Boolean): AggregateResponse = {
    val encryptionType =
      if (vsaOntapEncrypted) EncryptionType.ontapEncrypted
      else if (providerVolumes.nonEmpty && providerVolumes.forall(_.encrypted)) EncryptionType.cloudEncrypted
      else EncryptionType.notEncrypted
    AggregateResponse(
      name = aggregate.name,
      availableCapacity = aggregate.availableCapacity,
      totalCapacity = aggregate.totalCapacity,
      usedCapacity = aggregate.usedCapacity,
      volumes = volumes,
      providerVolumes = providerVolumes,
      disks = disks,
      state = aggregate.state,
      encryptionType = encryptionType.toString,
      encryptionKeyId = if (vsaOntapEncrypted) aggregate.encryptionKeyId else None,
      isRoot = aggregate.isRoot,
      homeNode = aggregate.homeNode)
  }
}

/**
 * An ONTAP disk of the aggregate; device is the path of its first path entry, which is how a disk
 * is matched to the provider volume attached under that device.
 */
@ApiModel(value = "Disk")
case class Disk(@(ApiModelProperty @field)(value = "Name") name: String,
                @(ApiModelProperty @field)(value = "Position") position: String,
                @(ApiModelProperty @field)(value = "Owner node") ownerNode: String,
                @(ApiModelProperty @field)(value = "Device") device: String)

object Disk {
  def apply(disk: Messages.Disk): Disk = Disk(disk.name, disk.position, disk.ownerNode, disk.pathInfos.headOption.fold("")(_.device))
}
