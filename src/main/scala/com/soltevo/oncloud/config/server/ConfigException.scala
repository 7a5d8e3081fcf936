/*
 * Unchecked exception carrying a message and an underlying cause.
 */
package com.soltevo.oncloud.config.server

case class ConfigException(message: String, cause: Throwable) extends RuntimeException(message, cause)

object ConfigException {
  /**
   * The message-only form sets the cause to null.
   */
  def apply(message: String): ConfigException = new ConfigException(message, null)
}
