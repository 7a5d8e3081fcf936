/*
 * Response row for one schedule: its publicId, name and from/to bounds as strings, plus a selected
 * flag.
 */
package com.soltevo.oncloud.rest.vsa

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * selected defaults to false, so a row is marked selected only when the caller passes true.
 */
@ApiModel("ONTAP Cloud Working Environment Schedule Response")
case class VsaWorkingEnvironmentScheduleResponse(@(ApiModelProperty @field) publicId: String,
                                                 @(ApiModelProperty @field) name: String,
                                                 @(ApiModelProperty @field) from: String,
                                                 @(ApiModelProperty @field) to: String,
                                                 @(ApiModelProperty @field) selected: Boolean = false)
