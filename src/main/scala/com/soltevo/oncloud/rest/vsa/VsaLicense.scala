/*
 * Describes a license by its name and capacity limit, with the Swagger annotations placed on the
 * generated fields.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.Capacity
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

case class VsaLicense(
  @(ApiModelProperty @field)(value = "License name") name: String,
  @(ApiModelProperty @field)(value = "Capacity limit") capacityLimit: Capacity)
