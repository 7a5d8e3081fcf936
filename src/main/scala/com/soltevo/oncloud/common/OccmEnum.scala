/*
 * Enumerations that can check a name against the string forms of their values and throw on a
 * mismatch.
 */
package com.soltevo.oncloud.common

import org.apache.commons.lang.StringUtils

class OccmEnum extends Enumeration {
  def validate(name: String): Unit = {
    // Null or empty names pass without any check.
    if (StringUtils.isNotEmpty(name) && !values.map(_.toString).contains(name)) {
      throw InvalidEnumValue(values.mkString(", "))
    }
  }
}

case class InvalidEnumValue(validValuesString: String)
  extends RuntimeException(s"Invalid Enum value, only: '$validValuesString' are supported")
