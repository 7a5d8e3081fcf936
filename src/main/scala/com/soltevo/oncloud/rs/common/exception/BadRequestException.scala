/*
 * A request the server refuses for its content (answered with HTTP 400).
 */
package com.soltevo.oncloud.rs.common.exception

class BadRequestException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
