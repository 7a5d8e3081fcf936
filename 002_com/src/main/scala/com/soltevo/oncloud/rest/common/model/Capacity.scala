/*
 * Carries a size and unit string as a REST payload that converts implicitly to two capacity types,
 * so it can be passed wherever either is expected.
 */
package com.soltevo.oncloud.rest.common.model

import scala.annotation.meta.field
import scala.language.implicitConversions

import com.wordnik.swagger.annotations.ApiModel
import com.wordnik.swagger.annotations.ApiModelProperty

@ApiModel(value = "Positive Capacity")
case class PositiveCapacity(
  @(ApiModelProperty @field)(value = "Size") size: Double,
  @(ApiModelProperty @field)(value = "Unit") unit: String)

object PositiveCapacity {
  /**
   * Only this conversion parses the unit string, through fromString; the other passes it on raw.
   */
  implicit def restCapacity2ModelCapacity(capacity: PositiveCapacity) = new com.soltevo.oncloud.common.storage.Capacity(capacity.size, com.soltevo.oncloud.common.storage.Capacity.fromString(capacity.unit))

  implicit def positiveCapacityToCapacity(pc: PositiveCapacity): Capacity = new Capacity(pc.size, pc.unit)
}
