/*
 * Blocks a matched resource method annotated with RequiresPermission unless the caller holds the
 * named resource and action permission, as checked by a Shiro-based validator. Its priority value
 * of HEADER_DECORATOR plus 20 runs it after filters with lower values, such as the
 * delayed-exception filter. For User-type checks the tenant comes from the user; otherwise it
 * comes from the subject working environment.
 */
package com.soltevo.oncloud.rest2

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container._
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.common.ShiroPermissionValidator
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresPermissionType}
import com.soltevo.oncloud.security.AuthenticationFilter

@Provider
@Priority(Priorities.HEADER_DECORATOR + 20)
class PermissionCheckFilter extends ContainerRequestFilter with Loggable {

  /**
   * Injected by JAX-RS; gives the resource method whose annotation drives the check.
   */
  @Context
  var resourceInfo: ResourceInfo = _

  private lazy val permissionValidator = new ShiroPermissionValidator()

  override def filter(requestContext: ContainerRequestContext): Unit = {
    validatePermissionRequired()
  }

  def validatePermissionRequired(): Unit = {
    // Methods without the annotation pass with no check.
    Option(resourceInfo.getResourceMethod.getAnnotation(classOf[RequiresPermission])).foreach {
      requiresPermissionAnnotation =>
        if (requiresPermissionAnnotation.`type` == RequiresPermissionType.User) {
          // A caller with no user gets an authentication failure rather than an authorization one.
          val user = requestContext.callerInfo.user getOrElse {
            throw AuthenticationFilter.authenticationException()
          }

          permissionValidator.checkPermissions(
            resource = requiresPermissionAnnotation.resource(),
            action = requiresPermissionAnnotation.action(),
            tenantId = user.getTenantPublicIdForPermissionCheck,
            workingEnvId = requestContext.subjectWorkingEnvironment.map(_.publicId)
          )
        }
        else {
          // A non-User check needs a working environment; without one the request is refused.
          requestContext.subjectWorkingEnvironment.fold {
            logger.error(s"Permission of type ${RequiresPermissionType.WorkingEnvironment.toString} can only be done on operation" +
              s" with working environment parameter")
            throw new OnCloudAuthorizationException(
              "Subject does not have permission: " + requiresPermissionAnnotation.action())
          } {
            we =>
              permissionValidator.checkPermissions(
                resource = requiresPermissionAnnotation.resource(),
                action = requiresPermissionAnnotation.action(),
                tenantId = we.tenantId,
                workingEnvId = Some(we.publicId))
          }
        }
    }
  }
}
