/*
 * Models a storage amount as a size plus a unit and does arithmetic, comparison and display on it.
 * Byte counts from toBytes are the common ground: equality, hashing, ordering and mixed-unit
 * arithmetic all convert both sides to whole bytes first. Results are converted back into the
 * receiver's unit. The companion object parses strings such as "10 GB", adds a Numeric instance
 * for summing collections, and adds implicit wrappers that turn plain numbers into capacities.
 */
package com.soltevo.oncloud.common.storage

import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.common.storage.CapacityUnits.CapacityUnits

import scala.annotation.tailrec

/**
  * Represent a storage capacity value at some degree of granularity (Bytes up to TBytes).
  * This class is ignorant of storage block sizes and the fact that physical storage is allocated at this granularity, and not in arbitrary values.
  * These details have to be accounted for separately.
  */
case class Capacity(size: Double, @JsonScalaEnumeration(classOf[CapacityUnitsT]) unit: CapacityUnits) {

  /**
   * Multiplies by the unit's byte factor and truncates to Long, so any fraction of a byte is
   * dropped.
   */
  def toBytes = {
    (CapacityUnits.bytesFactor(unit) * size).longValue()
  }

  def asBytes =
    convertTo(CapacityUnits.Byte)

  /**
   * Hashes the byte count from asBytes, the same value equals compares, so equal capacities in
   * different units share a hash.
   */
  override def hashCode(): Int = {
    asBytes.size.hashCode()
  }

  /**
   * Two capacities are equal when their whole-byte counts match, whatever their units.
   */
  override def equals(obj: Any): Boolean = {
    obj match {
      case c: Capacity => c.asBytes.size == asBytes.size
      case _ => false
    }
  }

  // todo enforce physical caps (like greater that 0...)
  def +(other: Capacity): Capacity = {
    // Same-unit sums skip the byte round-trip and keep fractional sizes exactly.
    if (other.unit == unit) {
      Capacity(size + other.size, unit)
    } else {
      // Mixed units go through whole bytes and come back in this capacity's unit.
      Capacity(toBytes + other.toBytes, CapacityUnits.Byte).convertTo(unit)
    }
  }

  /**
    * Capacity multiplication by a factor
    */
  def *(times: Double): Capacity = {
    Capacity(size * times, unit)
  }

  def *(times: Int): Capacity = {
    Capacity(size * times, unit)
  }

  /**
    * Capacity division by a factor
    */
  def /(times: Double): Capacity = {
    Capacity(size / times, unit)
  }

  /**
    * Capacity divided by a capacity produces a scalar
    * @return Integer result of dividing the byte counts
    */
  def /(other: Capacity): Long = {
    // Long division truncates toward zero, and a divisor of zero bytes throws ArithmeticException.
    toBytes / other.toBytes
  }

  // todo enforce physical caps (like at least 0...)
  def -(other: Capacity): Capacity = {
    if (other.unit == unit) {
      Capacity(size - other.size, unit)
    } else {
      Capacity(toBytes - other.toBytes, CapacityUnits.Byte).convertTo(unit)
    }
  }

  /**
   * Starts from the truncated byte count, so a value smaller than one byte converts to zero.
   */
  def convertTo(targetCapacityUnit: CapacityUnits): Capacity = {
    Capacity(toBytes / CapacityUnits.bytesFactor(targetCapacityUnit), targetCapacityUnit)
  }

  /**
   * Walks units from largest to smallest and takes the first one where the value is at least 1,
   * rounded half-up to two decimals. A value below 1 in every unit is given in the last unit.
   */
  @tailrec
  final def prettify(capacity: Capacity, descUnits: Seq[CapacityUnits]): Capacity = {
    val inLargestUnit = capacity.convertTo(descUnits.head)

    if (inLargestUnit.size >= 1 || descUnits.tail.isEmpty) {
      Capacity(BigDecimal(inLargestUnit.size).setScale(2, BigDecimal.RoundingMode.HALF_UP).doubleValue(), inLargestUnit.unit)
    } else {
      prettify(capacity, descUnits.tail)
    }
  }

  /**
   * All ordering is by truncated byte counts, matching equals.
   */
  def <(that: Capacity) = this.toBytes < that.toBytes
  def <=(that: Capacity) = this.toBytes <= that.toBytes
  def >(that: Capacity) = this.toBytes > that.toBytes
  def >=(that: Capacity) = this.toBytes >= that.toBytes

  /**
    * Converts bytes to KBytes, MBytes, GBytes or TBytes units based on size magnitude.
    * For example 1205 GBytes will be converted to something like 1.18 TBytes.
    * @return Prettified capacity
    */
  def prettifyUpToTB = {
    // Zero and negative sizes are returned unchanged without trying any unit.
    if (size > 0) {
      prettify(this, CapacityUnits.descendingUnits)
    } else {
      this
    }
  }

  /**
    * Converts bytes to KBytes, MBytes or GBytes units based on size magnitude.
    * For example 0.8 GBytes will be converted to something like 817.5 MBytes...
    * @return Prettified capacity in MB, GB...
    */
  def prettifyUpToGB = {
    if (size > 0) {
      prettify(this, Seq(CapacityUnits.GB, CapacityUnits.MB, CapacityUnits.KB, CapacityUnits.Byte))
    } else {
      this
    }
  }

  /**
   * Printed values are the rounded result of prettifyUpToTB, not the stored size.
   */
  override def toString(): String = {
    capacityToStr(prettifyUpToTB)
  }

  def prettifyUpToGBStr = {
    capacityToStr(prettifyUpToGB)
  }

  def capacityToStr(capacity: Capacity): String = {
    s"${capacity.size} ${capacity.unit}"
  }
}

object Capacity {

  implicit object CapacityIsNumeric extends Numeric[Capacity] {
    override def plus(x: Capacity, y: Capacity): Capacity = x + y
    /**
     * The numeric value of a capacity is its byte count.
     */
    override def toDouble(x: Capacity): Double = x.asBytes.size
    override def toFloat(x: Capacity): Float = toDouble(x).floatValue()
    override def toInt(x: Capacity): Int = toDouble(x).intValue()
    /**
     * Negation keeps the original unit rather than converting to bytes.
     */
    override def negate(x: Capacity): Capacity = Capacity(-x.size, x.unit)
    override def fromInt(x: Int): Capacity = Capacity(x, CapacityUnits.Byte)
    override def toLong(x: Capacity): Long = toDouble(x).longValue()
    override def times(x: Capacity, y: Capacity): Capacity = x * y
    override def minus(x: Capacity, y: Capacity): Capacity = x- y
    /**
     * Compares byte counts, consistent with the < and > operators.
     */
    override def compare(x: Capacity, y: Capacity): Int = x.toBytes.compareTo(y.toBytes)
  }

  /**
   * Matches the text against each unit's toString and throws RuntimeException when no unit
   * matches.
   */
  def fromString(strCapacityUnit: String) = {
    CapacityUnits.descendingUnits.find(du => du.toString.equals(strCapacityUnit))
      .getOrElse(throw new RuntimeException(s"Illegal capacity unit '$strCapacityUnit'"))
  }

  def apply(capacityStr: String): Capacity = {
    // Reads only the first run of digits and the first run of uppercase letters, so "10 GB" gives
    // size 10 and the unit text "GB".
    val sizePattern = "[0-9]+".r
    val unitPattern = "[A-Z]+".r

    (sizePattern.findFirstIn(capacityStr), unitPattern.findFirstIn(capacityStr)) match {
      case (Some(s), Some(u)) => Capacity(s.toDouble, fromString(u))
      case _ => throw new RuntimeException(s"invalid capacity limit $capacityStr")
    }
  }

  // Implicit class that helps enable things like 3.gigabytes, 120.terabytes, 5000.bytes and so forth. In short nicely readable capacity literals
  implicit class CapacityInt(val n: Int) extends AnyVal with CapacityConversions {
    override protected def capacityIn(unit: CapacityUnits): Capacity = Capacity(n, unit)
  }

  implicit class CapacityDouble(val d: Double) extends AnyVal with CapacityConversions {
    override protected def capacityIn(unit: CapacityUnits): Capacity = Capacity(d, unit)
  }

  /**
   * Zero in GB, equal to any other zero-byte capacity.
   */
  val empty = Capacity(0, CapacityUnits.GB)
}
