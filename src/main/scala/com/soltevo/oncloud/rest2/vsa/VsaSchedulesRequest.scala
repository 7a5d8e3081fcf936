/*
 * Request body that carries a whole list of VsaSchedule entries, shown to Swagger as a model with
 * a single field.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * The field meta-target puts ApiModelProperty on the generated field, not on the constructor
 * parameter.
 */
@ApiModel("VSA Working Environment Schedules Request")
case class VsaSchedulesRequest(@(ApiModelProperty@field) schedules: Seq[VsaSchedule])
