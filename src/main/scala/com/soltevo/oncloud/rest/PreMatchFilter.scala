/*
 * Runs before resource matching and tags empty-bodied requests as JSON, so methods that consume
 * JSON still match them.
 */
package com.soltevo.oncloud.rest

import javax.ws.rs.container.{PreMatching, ContainerRequestContext, ContainerRequestFilter}
import javax.ws.rs.ext.Provider

/**
 * Force the content type application/json on a request which has no body.
 */
@Provider
@PreMatching
class PreMatchFilter extends ContainerRequestFilter {

  override def filter(requestContext: ContainerRequestContext): Unit = {
    // getLength gives -1 when the length is unknown, so chunked requests are left as they are.
    if (requestContext.getLength == 0) {
      // putSingle replaces any content-type the client sent.
      requestContext.getHeaders.putSingle("content-type", "application/json")
    }
  }

}
