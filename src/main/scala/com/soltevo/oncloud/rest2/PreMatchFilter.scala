/*
 * Before resource matching, sets a JSON content type on requests whose declared length is zero.
 */
package com.soltevo.oncloud.rest2

import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, PreMatching}
import javax.ws.rs.ext.Provider

@Provider
@PreMatching
class PreMatchFilter extends ContainerRequestFilter {
  /**
   * An unknown length is reported as -1, so such requests are left alone.
   */
  override def filter(requestContext: ContainerRequestContext): Unit = {
    // Requests with a zero length get a JSON content type.
    if (requestContext.getLength == 0) { requestContext.getHeaders.putSingle("content-type", "application/json") }
  }
}
