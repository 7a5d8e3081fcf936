/*
 * Defines four unchecked exception case classes, each passing its message to RuntimeException, so
 * callers can tell failure kinds apart by pattern matching.
 */
package com.soltevo.oncloud.common.cloudsync

case class CloudSyncBadRequestError(errorMessage: String) extends RuntimeException(errorMessage)

case class CloudSyncConnectionError(errorMessage: String) extends RuntimeException(errorMessage)

case class CloudSyncDecodingError(errorMessage: String) extends RuntimeException(errorMessage)

case class CloudSyncAuthenticationError(errorMessage: String) extends RuntimeException(errorMessage)
