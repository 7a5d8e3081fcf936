/*
 * The REST view of an ONTAP volume inside an aggregate listing: its sizes, whether it is thin
 * provisioned, a clone, or the root volume of its SVM.
 */
package com.soltevo.oncloud.rest.storage.model

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Aggregate Volume")
case class Volume(@(ApiModelProperty @field)(value = "Name") name: String,
                  @(ApiModelProperty @field)(value = "Total size") totalSize: Capacity,
                  @(ApiModelProperty @field)(value = "Used size") usedSize: Capacity,
                  @(ApiModelProperty @field)(value = "Thin provisioned") thinProvisioning: Boolean,
                  @(ApiModelProperty @field)(value = "Is clone") isClone: Boolean,
                  @(ApiModelProperty @field)(value = "Is root volume") rootVolume: Boolean)

object Volume {
  def apply(volume: Messages.Volume): Volume =
    Volume(volume.name, volume.sizeTotal, volume.usedSize, volume.thinProvisioning, Option(volume.parentVolumeName).exists(_.nonEmpty), volume.isVserverRoot)
}
