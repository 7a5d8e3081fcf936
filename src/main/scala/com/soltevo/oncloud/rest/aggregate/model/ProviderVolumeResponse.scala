/*
 * Maps cloud-provider volumes, either AWS volumes or Azure data disks, into one Swagger-described
 * REST model, with factories per provider and a blank default.
 */
package com.soltevo.oncloud.rest.aggregate.model

import com.soltevo.oncloud.common.storage.CapacityUnits
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.common.model.Capacity.{simplicatorCapacity2ModelCapacity, modelCapacity2SimplicatorCapacity}
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.DataDisk
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.annotation.meta.field

object ProviderVolumeResponse {

  /**
   * Calls attachment.get, which throws when the volume is unattached, and uses volumeId as both id
   * and name.
   */
  def apply(volume: Messages.Volume): ProviderVolumeResponse = ProviderVolumeResponse(
    volume.volumeId,
    volume.volumeId,
    volume.size.prettifyUpToTB,
    volume.state.toString,
    volume.attachment.get.device,
    volume.attachment.get.instanceId,
    volume.volumeType.toString,
    volume.encrypted
  )

  /**
   * Azure disks use vhdId as id, the LUN number as device and the caller's storage account type as
   * disk type, with state always available and encrypted always false.
   */
  def apply(disk: DataDisk, vmId: String, storageAccountType: String): ProviderVolumeResponse = ProviderVolumeResponse(
    disk.vhdId,
    disk.name,
    Capacity(disk.diskSizeGB, CapacityUnits.GB).prettifyUpToTB,
    state = "available",
    device = disk.lun.toString,
    instanceId = vmId,
    diskType = storageAccountType,
    encrypted = false
  )

  /**
   * Blank placeholder with empty strings and a size of 0 GB.
   */
  val empty = ProviderVolumeResponse("", "", Capacity(0, CapacityUnits.GB), "", "", "", "", encrypted = false)

}

@ApiModel(value = "Volume")
case class ProviderVolumeResponse(@(ApiModelProperty @field)(value = "Id") id: String,
                                  @(ApiModelProperty @field)(value = "Name") name: String,
                                  @(ApiModelProperty @field)(value = "Size") size: Capacity,
                                  @(ApiModelProperty @field)(value = "State") state: String,
                                  @(ApiModelProperty @field)(value = "Device") device: String,
                                  @(ApiModelProperty @field)(value = "InstanceId") instanceId: String,
                                  @(ApiModelProperty @field)(value = "Type") diskType: String,
                                  @(ApiModelProperty @field)(value = "Encrypted") encrypted: Boolean)
  extends Serializable
