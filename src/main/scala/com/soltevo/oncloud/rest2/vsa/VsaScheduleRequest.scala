package com.soltevo.oncloud.rest2.vsa

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
  * This class is for updating the select status of a specific VSA working environment schedule.
  */
@ApiModel("VSA Working Environment Schedule Request")
case class VsaScheduleRequest(@(ApiModelProperty@field) publicId: String,
                              @(ApiModelProperty@field) selected: Boolean)
