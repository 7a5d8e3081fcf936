/*
 * A resource the request names does not exist (answered with HTTP 404).
 */
package com.soltevo.oncloud.common.exception

class ResourceNotFoundException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
