/*
 * Request model for cloning a volume, documented for Swagger through ApiModel and ApiModelProperty
 * annotations.
 */
package com.soltevo.oncloud.rest.volume.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value="Volume Clone Request")
case class VolumeCloneRequest(
                               @(ApiModelProperty @field)(value="New volume name")
                               newVolumeName: String,
                               @(ApiModelProperty @field)(value="Snapshot name to use for clone")
                               parentSnapshot: Option[String]
                             )

object VolumeCloneRequest {
  /**
   * Builds a clone request with parentSnapshot set to None when no snapshot is named.
   */
  def apply(newVolumeName: String): VolumeCloneRequest = VolumeCloneRequest(newVolumeName, None)
}
