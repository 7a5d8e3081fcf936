/*
 * Request filter that turns an error stored on the request under InjectionFilter.DELAYED_EXCEPTION
 * into a thrown exception.
 */
package com.soltevo.oncloud.rest

import javax.annotation.Priority
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter}
import javax.ws.rs.ext.Provider

@Provider
@Priority(2991)
class DelayedExceptionFilter extends ContainerRequestFilter {

  // Rethrows an exception that an earlier filter stored on the request, if any
  override def filter(requestContext: ContainerRequestContext): Unit = {
    // Unset property gives None and the request continues; a stored value that is not a Throwable
    // raises ClassCastException instead.
    Option(requestContext.getProperty(InjectionFilter.DELAYED_EXCEPTION)).map(any => throw any.asInstanceOf[Throwable])
  }
}
