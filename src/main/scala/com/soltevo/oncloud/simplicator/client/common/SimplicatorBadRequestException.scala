/*
 * Defines the client's bad-request error as a subtype of SimplicatorException. Its companion
 * builds it with or without a response body and lets callers pattern match on both.
 */
package com.soltevo.oncloud.simplicator.client.common

object SimplicatorBadRequestException extends Serializable {
  def apply(message: String): SimplicatorBadRequestException = new SimplicatorBadRequestException(message, None)

  def apply(message: String, response: Option[String]): SimplicatorBadRequestException = {
    new SimplicatorBadRequestException(message, response)
  }

  /**
   * Always matches, yielding message and response as a pair.
   */
  def unapply(exception: SimplicatorBadRequestException) = Some((exception.message, exception.response))

}

class SimplicatorBadRequestException(
                                      override val message: String,
                                      override val response: Option[String]
                                    ) extends SimplicatorException(message, response) {
}
