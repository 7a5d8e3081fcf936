/*
 * The current user may not perform the request on the resource (answered with HTTP 403).
 */
package com.soltevo.oncloud.common.exception

class OnCloudAuthorizationException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
