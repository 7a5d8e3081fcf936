/*
 * Request body that carries a sequence of schedules for an ONTAP Cloud working environment, each
 * field exposed to Swagger.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.annotation.meta.field

@ApiModel(value = "ONTAP Cloud Working Environment Schedules Request")
case class VsaSchedulesRequest(@(ApiModelProperty@field) schedules: Seq[VsaSchedule])
