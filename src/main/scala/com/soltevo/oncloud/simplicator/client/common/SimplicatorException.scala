/*
 * Declares two kinds of client error: a base that carries a message and an optional service
 * response, and a connection-failure case class with prebuilt messages. The connection
 * error extends RuntimeException directly, so a catch for SimplicatorException does not see it.
 */
package com.soltevo.oncloud.simplicator.client.common

/**
  * exception type
  *
  * @param message  mainly used to indicate exception type
  * @param response response content from Cloud Resource Manager Service
  * @param cause    original cause
  */
class SimplicatorException(
                                     val message: String,
                                     val response: Option[String] = None,
                                     cause: Throwable = null
                                   ) extends RuntimeException(message, cause) {
}

object SimplicatorException {
  def apply(message: String, response: Option[String] = None, cause: Throwable = null): SimplicatorException =
    new SimplicatorException(message, response, cause)
}

object SimplicatorConnectionException {
  /**
   * stripMargin drops the spaces and pipe at the start of the second line, so the message reads as
   * two lines joined by CRLF.
   */
  val NO_CONNECTION_ERROR: String =
    ("Cloud Manager cannot connect to the cloud. Verify that the Cloud Manager host has access to the internet through an internet gateway,\r\n" +
      "                              |proxy, or VPN connection, and check your firewall settings.").stripMargin

  val SSL_EXCEPTION = "Connection attempt failed with SSLException"

  def noConnectionException() = new SimplicatorConnectionException(NO_CONNECTION_ERROR)
}

case class SimplicatorConnectionException(
                                           message: String,
                                           response: Option[String] = None,
                                           cause: Throwable = null
                                         ) extends RuntimeException(message, cause) {

}
