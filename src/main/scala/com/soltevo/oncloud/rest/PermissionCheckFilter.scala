/*
 * Rejects REST calls that the current user may not perform, based on the @RequiresPermission
 * annotation on the matched resource method. Jersey runs it as a request filter at priority 3020.
 * The filter throws an authentication exception when there is no user and an authorization
 * exception when a working environment is required but absent. Unannotated methods pass through
 * untouched.
 */
package com.soltevo.oncloud.rest

import com.soltevo.oncloud.security._
import javax.annotation.Priority
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.container.{ ContainerRequestContext, ContainerRequestFilter }
import javax.ws.rs.core.Context
import javax.ws.rs.ext.{ Provider }
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.common.ShiroPermissionValidator
import com.soltevo.oncloud.rs.RequiresPermission
import com.soltevo.oncloud.rs.RequiresPermissionType
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.common.CommonPermissionValidatorHelper

/**
 * Provides authorization functionality.
 *
 * This filter requires the user to be authenticated. User identity
 * should be available through Request Context.
 *
 */
@Provider
@Priority(3020)
class PermissionCheckFilter extends ContainerRequestFilter with Loggable {

  /**
   * Current Resource information.
   *
   * This information can be used to retrieve resource method annotations
   * in order to customize authorization based on annotations used on
   * resource methods.
   */
  @Context
  var resourceInfo: ResourceInfo = _

  /**
   * Lazy, so it is built on the first checked request and then reused by this filter instance.
   */
  private lazy val permissionValidator: ShiroPermissionValidator = new ShiroPermissionValidator()

  /**
   * {@inheritDoc} If the user doesn't have access to perform this operation,
   * an exception is thrown.
   */
  override def filter(requestContext: ContainerRequestContext) = {
    // Returns normally to let the request proceed, and rejects it only by throwing.
    validatePermissionRequired()
  }

  /**
   * Validates that current user has permission to perform this action.
   */
  def validatePermissionRequired(): Unit = {
      // getAnnotation returns null for unannotated methods, so Option turns that into a no-op and
      // no user is required for them.
      Option(resourceInfo.getResourceMethod.getAnnotation(classOf[RequiresPermission])).foreach { requiresPermissionAnnotation =>
        // The user is looked up only once a permission is required, and a missing user yields the
        // authentication exception rather than an authorization one.
        val user = requestContext.callerInfo.user.getOrElse(throw AuthenticationFilter.authenticationException)

        requiresPermissionAnnotation.`type` match {
            // User-scoped checks use the user's own tenant, and the working environment's public
            // id is passed only if the request has one.
            case RequiresPermissionType.User =>
              permissionValidator.checkPermissions(
                  requiresPermissionAnnotation.resource,
                  requiresPermissionAnnotation.action,
                  user.getTenantPublicIdForPermissionCheck,
                  requestContext.subjectWorkingEnvironment.map(_.publicId)
                  )
            // Any other permission type needs a working environment in the request, so without one
            // the error is logged and the request is rejected naming the annotated action.
            case _ =>
                requestContext.subjectWorkingEnvironment.fold {
                  logger.error(s"Permission of type ${RequiresPermissionType.WorkingEnvironment.toString} can only be done on operation with working environment parameter")
                  throw new OnCloudAuthorizationException(s"Subject does not have permission: ${requiresPermissionAnnotation.action}")
                }{ we =>
                  // The check runs against the working environment's tenant, not the user's,
                  // before the user's role on that environment is checked.
                  permissionValidator.checkPermissions(
                      requiresPermissionAnnotation.resource,
                      requiresPermissionAnnotation.action,
                      we.tenantId,
                      Some(we.publicId)
                      )
                      CommonPermissionValidatorHelper.userRolePermitted(we.publicId, we.tenantId, we.name, user)
                }
        }
      }
  }

}
