/*
 * The client's error for a call the remote service refused for its credentials (HTTP 401, or an
 * authentication failure the service reports in its body), as a subtype of SimplicatorException.
 */
package com.soltevo.oncloud.simplicator.client.common

object SimplicatorAuthenticationException {
  def apply(message: String, response: Option[String] = None): SimplicatorAuthenticationException =
    new SimplicatorAuthenticationException(message, response)
}

class SimplicatorAuthenticationException(
                                          override val message: String,
                                          override val response: Option[String]
                                        ) extends SimplicatorException(message, response) {
}
