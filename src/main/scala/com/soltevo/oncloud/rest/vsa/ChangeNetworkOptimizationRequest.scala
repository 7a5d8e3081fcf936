/*
 * Request body with one Boolean flag that chooses whether network optimization is switched on.
 */
package com.soltevo.oncloud.rest.vsa

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Change network optimization request")
case class ChangeNetworkOptimizationRequest(
  @(ApiModelProperty @field) optimize: Boolean
)
