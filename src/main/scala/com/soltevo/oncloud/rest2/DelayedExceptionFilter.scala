/*
 * Rethrows, during request filtering, an exception that an earlier filter stored as a request
 * property instead of throwing it; the priority value of HEADER_DECORATOR minus 9 runs it before
 * filters with higher values.
 */
package com.soltevo.oncloud.rest2

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container._
import javax.ws.rs.ext.Provider

/**
  * An (response) exception occurred during previous filters (input validation as well as authentication) process but
  * was not thrown. Now it is time for us to throw that exception and hopefully they will be mapped to something we
  * can put in the HTTP response.
  *
  * Those exceptions should be put to ContainerRequest properties with DELAYED_EXCEPTION (defined in Injection Filter)
  * as key.
  */
@Provider
@Priority(Priorities.HEADER_DECORATOR - 9)
class DelayedExceptionFilter extends ContainerRequestFilter {
  override def filter(requestContext: ContainerRequestContext): Unit = {
    // A missing property becomes None, so the request passes through untouched.
    Option(requestContext.getProperty(InjectionFilter.DELAYED_EXCEPTION)).map(any => throw any.asInstanceOf[Throwable])
  }
}
