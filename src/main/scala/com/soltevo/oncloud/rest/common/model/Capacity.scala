/*
 * Carries a size and unit string as a REST payload that converts implicitly to two capacity types,
 * so it can be passed wherever either is expected. Capacity is the REST form of the storage
 * Capacity (the unit is the storage unit's name: Byte, KB, MB, GB or TB); its companion converts
 * between the two both ways, so a storage capacity can be handed to a REST model and back.
 */
package com.soltevo.oncloud.rest.common.model

import scala.annotation.meta.field
import scala.language.implicitConversions

import com.soltevo.oncloud.capacity.DiskSize
import com.soltevo.oncloud.common.storage
import com.soltevo.oncloud.common.storage.CapacityUnits.CapacityUnits
import com.wordnik.swagger.annotations.ApiModel
import com.wordnik.swagger.annotations.ApiModelProperty

@ApiModel(value = "Capacity")
case class Capacity(
  @(ApiModelProperty @field)(value = "Size") size: Double,
  @(ApiModelProperty @field)(value = "Unit", allowableValues = "Byte,KB,MB,GB,TB") unit: String) {

  def inBytes: storage.Capacity = Capacity.modelCapacity2SimplicatorCapacity(this).asBytes
}

object Capacity {
  def apply(size: Double, unit: CapacityUnits): Capacity = Capacity(size, unit.toString)

  /**
   * An absent capacity becomes null, the way the REST responses show a missing value.
   */
  def apply(capacity: Option[storage.Capacity]): Capacity = simplicatorCapacityOption2ModelCapacityOption(capacity).orNull

  implicit def simplicatorCapacity2ModelCapacity(capacity: storage.Capacity): Capacity = Capacity(capacity.size, capacity.unit)

  /**
   * Parses the unit through storage.Capacity.fromString, which throws on an unknown unit name.
   */
  implicit def modelCapacity2SimplicatorCapacity(capacity: Capacity): storage.Capacity = storage.Capacity(capacity.size, storage.Capacity.fromString(capacity.unit))

  def simplicatorCapacityOption2ModelCapacityOption(capacity: Option[storage.Capacity]): Option[Capacity] = capacity.map(simplicatorCapacity2ModelCapacity)

  def capacityToDiskSize(capacity: Capacity): DiskSize = DiskSize(capacity)
}

@ApiModel(value = "Positive Capacity")
case class PositiveCapacity(
  @(ApiModelProperty @field)(value = "Size") size: Double,
  @(ApiModelProperty @field)(value = "Unit") unit: String)

object PositiveCapacity {
  /**
   * The size of something that already exists (a volume), where the request models want one.
   */
  def apply(capacity: Capacity): PositiveCapacity = PositiveCapacity(capacity.size, capacity.unit)

  /**
   * Only this conversion parses the unit string, through fromString; the other passes it on raw.
   */
  implicit def restCapacity2ModelCapacity(capacity: PositiveCapacity) = new com.soltevo.oncloud.common.storage.Capacity(capacity.size, com.soltevo.oncloud.common.storage.Capacity.fromString(capacity.unit))

  implicit def positiveCapacityToCapacity(pc: PositiveCapacity): Capacity = new Capacity(pc.size, pc.unit)
}
