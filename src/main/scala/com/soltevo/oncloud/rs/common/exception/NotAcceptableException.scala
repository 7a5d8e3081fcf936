/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.soltevo.oncloud.rs.common.exception

class NotAcceptableException(message: String) extends RuntimeException(message)
