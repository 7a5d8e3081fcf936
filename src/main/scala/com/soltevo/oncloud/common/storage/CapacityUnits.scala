/*
 * Enumerates storage units from Byte to TB; bytesFactor gives each unit's size in bytes as powers
 * of 1024, so GB is 1024 cubed bytes.
 */
package com.soltevo.oncloud.common.storage

/**
 * The units of storage
 */
object CapacityUnits extends Enumeration {
  type CapacityUnits = Value

  val Byte  = Value
  val KB  = Value
  val MB  = Value
  val GB  = Value
  val TB  = Value

  // noinspection ScalaStyle
  val bytesFactor = Map(
    Byte  -> 1D,
    KB  -> 1024D,
    MB  -> math.pow(1024, 2),
    GB  -> math.pow(1024, 3),
    TB  -> math.pow(1024, 4)
  )

  /**
   * Get an ordered (desc) sequence of units
   */
  def descendingUnits = Seq(TB, GB, MB, KB, Byte)
}
