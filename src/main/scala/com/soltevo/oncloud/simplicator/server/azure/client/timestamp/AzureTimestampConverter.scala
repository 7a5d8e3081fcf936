/*
 * Parses Azure timestamp strings into epoch milliseconds with a Joda formatter fixed to one zone,
 * GMT unless another ID is given. The quoted Z is matched literally, so the zone comes from the
 * formatter, not the text. Bad input surfaces as TimeFormatException.
 */
package com.soltevo.oncloud.simplicator.server.azure.client.timestamp

import com.soltevo.oncloud.simplicator.server.azure.client.timestamp.AzureTimestampConverter._
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class AzureTimestampConverter(val timezoneID: String = DEFAULT_TIME_ZONE_ID) {

  val ISO_24H_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSS'Z'"
  val fmt = DateTimeFormat.forPattern(ISO_24H_FORMAT).withZone(DateTimeZone.forID(timezoneID))

  /**
    * Convert azure time to epoch time in millisecond
    */
  def toTimestamp(azureTimestamp: String): Long = {
    handleExceptionWith(azureTimestamp) {
      fmt.parseMillis(azureTimestamp)
    }
  }

  /**
   * Any RuntimeException thrown by the body, such as a Joda parse error, is rethrown with the
   * input and pattern in the message and the original kept as cause.
   */
  protected final def handleExceptionWith[In, R](input: In)(f: => R): R = {
    try {
      f
    } catch {
      case e: RuntimeException =>
        throw new TimeFormatException(
          s"Incorrect time format of $input, doesn't fit the required pattern: $ISO_24H_FORMAT",
          e)
    }
  }

  class TimeFormatException(message: String, cause: Throwable) extends RuntimeException(message, cause)

}

/**
  * From azure time string to corresponding timestamp
  */
object AzureTimestampConverter {
  val DEFAULT_TIME_ZONE_ID = "GMT"

  def apply() = new AzureTimestampConverter()

  def convert = AzureTimestampConverter()
}
