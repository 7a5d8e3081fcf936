/*
 * Adds a no-cache Cache-Control header to the responses of GET requests, so clients revalidate
 * them.
 */
package com.soltevo.oncloud.cache

import javax.annotation.Priority
import javax.ws.rs.HttpMethod
import javax.ws.rs.container.{ContainerResponseContext, ContainerRequestContext, ContainerResponseFilter}
import javax.ws.rs.ext.Provider

@Provider
@Priority(3040)
class CacheCanceller extends ContainerResponseFilter {

  override def filter(containerRequestContext: ContainerRequestContext, containerResponseContext: ContainerResponseContext) {
    // Other methods are left alone, so their responses keep whatever caching headers they already
    // carry.
    if (HttpMethod.GET equals containerRequestContext.getMethod) {
      containerResponseContext.getHeaders.add("Cache-Control", "no-cache")
    }
  }
}
