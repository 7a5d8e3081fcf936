/*
 * Models the request body for updating the system image. The caller sends updateType as a plain
 * string, and the implicit conversion in the companion object turns it into an
 * UpdateSystemImageType value, failing on unknown names.
 */
package com.soltevo.oncloud.rest.vsa

import com.fasterxml.jackson.core.`type`.TypeReference
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType.UpdateSystemImageType
import com.wordnik.swagger.annotations.{ ApiModel, ApiModelProperty }

import scala.annotation.meta.field

object UpdateSystemImageType extends Enumeration {
  type UpdateSystemImageType = Value
  /**
   * These three names must stay in step with the allowableValues list documented on updateType.
   */
  val EXTERNAL_FILE, LOCAL_IMAGE, OCCM_PROVIDED = Value

  class UpdateSystemImageTypeType extends TypeReference[UpdateSystemImageType.type]
}

object UpdateSystemImageRequest {

  /**
   * withName throws NoSuchElementException for any other string, so "LOCAL_IMAGE" converts but
   * "local_image" does not.
   */
  implicit def stringToUpdateType(updateType: String): UpdateSystemImageType = UpdateSystemImageType.withName(
    updateType)

}

@ApiModel(value = "Update System Image Request")
case class UpdateSystemImageRequest(
  @(ApiModelProperty @field)(
    value = "System update type. System update can be performed by providing either: an external URL from which ONTAP will download the image file, a local image already in ONTAP or a name of an image provided by Cloud Manager",
    allowableValues = "EXTERNAL_FILE, LOCAL_IMAGE, OCCM_PROVIDED"
  ) updateType: String,
  @(ApiModelProperty @field)(value =
    "Parameter specific to the specified update type. External file URL, local image name or Cloud Manager provided image name") updateParameter: String)
