/*
 * Signals that metadata content could not be processed, with an optional underlying cause.
 */
package com.soltevo.oncloud.metadata

/**
 * Exception for failed content processing
 */
case class InvalidMetadataException(message: String, cause: Throwable) extends RuntimeException(message, cause)

object InvalidMetadataException {
  /**
   * Leaves the cause null when none is given.
   */
  def apply(message: String): InvalidMetadataException = new InvalidMetadataException(message, null)
}
