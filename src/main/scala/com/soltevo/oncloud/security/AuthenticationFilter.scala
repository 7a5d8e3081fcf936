/*
 * Turns away, with 401, every REST call that comes without a logged-in Shiro subject, unless its
 * resource method or class carries @ExcludeAuthentication (login, first-time setup, the about and
 * feature-flag pages, files pushed by VSAs, client logs, ...) or it is the Swagger listing of the
 * API (api-docs, which another instance reads before it logs in to restore from this one). It runs
 * after InitialSetupFilter and before InjectionFilter, which takes the caller from the subject's
 * principal.
 */
package com.soltevo.oncloud.security

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, ResourceInfo}
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.common.exception.OnCloudAuthenticationException
import com.soltevo.oncloud.logging.Loggable
import com.wordnik.swagger.jaxrs.listing.ApiListingResource
import org.apache.shiro.SecurityUtils

@Provider
@Priority(Priorities.AUTHENTICATION)
class AuthenticationFilter extends ContainerRequestFilter with Loggable {

  @Context var resourceInfo: ResourceInfo = _

  override def filter(context: ContainerRequestContext): Unit = {
    if (!AuthenticationFilter.excluded(resourceInfo) && !SecurityUtils.getSubject.isAuthenticated) {
      logger.debug(s"Refusing ${context.getMethod} ${context.getUriInfo.getPath}: no user is logged in")
      throw AuthenticationFilter.authenticationException
    }
  }
}

object AuthenticationFilter {
  final val NotLoggedInMessage = "No user is currently logged in"

  def authenticationException: OnCloudAuthenticationException = OnCloudAuthenticationException(NotLoggedInMessage)

  def excluded(resourceInfo: ResourceInfo): Boolean =
    resourceInfo.getResourceMethod.isAnnotationPresent(classOf[ExcludeAuthentication]) ||
      resourceInfo.getResourceClass.isAnnotationPresent(classOf[ExcludeAuthentication]) ||
      classOf[ApiListingResource].isAssignableFrom(resourceInfo.getResourceClass)
}
