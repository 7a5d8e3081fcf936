/*
 * Blocks API requests until initial setup has been run. The filter's priority value is lower than
 * authentication's, so it runs first. While the setup flag is on, it aborts any request whose path
 * holds none of the allowed fragments, answering with status 420 and a message.
 */
package com.soltevo.oncloud.setup

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter}
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider
import com.soltevo.oncloud.common.properties.OCCMProperties

@Provider
@Priority(Priorities.AUTHENTICATION - 10)
class InitialSetupFilter() extends ContainerRequestFilter {

  override def filter(ctx: ContainerRequestContext): Unit =
    checkSystemSetup(ctx)

  // Request paths that are served even before the initial setup is done
  val ALLOWED_REQUESTS = Set( "setup", "system/about", "system/support-services",
    "client-logs", "api-docs", "system/feature-flags", "system/occm-instance-placement")

  def checkSystemSetup(ctx: ContainerRequestContext): Unit = {
    if(OCCMProperties.shouldRunSetup) {
      // The match is by substring, so a path such as /api/setup/init passes because it contains
      // "setup".
      if (!ALLOWED_REQUESTS.exists(ctx.getUriInfo.getRequestUri.getPath.contains(_))) {
        ctx.abortWith(Response.status(420).entity(Message("OCCM must be setup before performing this operation.")).build())
      }
    }
  }
}

case class Message(message: String)
