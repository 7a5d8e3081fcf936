/*
 * Request body carrying a schedule publicId and a selected flag, which here has no default, unlike
 * the response.
 */
package com.soltevo.oncloud.rest.vsa

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("ONTAP Cloud Working Environment Schedule Request")
case class VsaScheduleRequest(
  @(ApiModelProperty @field) publicId: String,
  @(ApiModelProperty @field) selected: Boolean)
