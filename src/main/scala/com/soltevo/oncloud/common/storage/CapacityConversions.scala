/*
 * Unit-named methods that turn a value into a Capacity by passing their unit to capacityIn, which
 * each implementor supplies.
 */
package com.soltevo.oncloud.common.storage

import com.soltevo.oncloud.common.storage.CapacityUnits._

/**
 * Provides DSL for converting number to [[Capacity]]
 */
//noinspection ScalaStyle
trait CapacityConversions extends Any {

  /**
   * The only abstract member; each singular name returns the same result as its plural form.
   */
  protected def capacityIn(unit: CapacityUnits): Capacity

  def bytes     = capacityIn(Byte)
  def byte      = bytes

  def kilobytes = capacityIn(KB)
  def kilobyte  = kilobytes

  def megabytes = capacityIn(MB)
  def megabyte  = megabytes

  def gigabytes = capacityIn(GB)
  def gigabyte  = gigabytes

  def terabytes = capacityIn(TB)
  def terabyte  = terabytes
}
