/*
 * A resource cannot be deleted while others depend on it (answered with HTTP 409).
 */
package com.soltevo.oncloud.common.exception

class DeleteResourceNotAllowedException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
