/*
 * Converts epoch values: formats milliseconds as a UTC date string, and multiplies seconds by 1000
 * to get milliseconds.
 */
package com.soltevo.oncloud.common.utils

import org.joda.time.{DateTime, DateTimeZone}

object DateUtils {
  def epochTimeToDateString(epoch: Long) : String = {
    new DateTime(epoch).withZone(DateTimeZone.UTC).toString("MMM d, y hh:mm:ss a ZZZ")
  }

  def toValidDateInMillis(millis:Long): Long = millis * 1000
}
