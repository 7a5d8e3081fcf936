/*
 * Checks the logged-in user's rights for REST calls that name what they act on. A right is a Shiro
 * permission "resource:action:target", where target is the tenant public id (and, when the call
 * is about one working environment, its public id as a fourth part), or for checks about another
 * user the role public id of that user. The permissions come from the user's role rows
 * (security.OnCloudRealm), so "we:*" grants every action on every working environment. On top of
 * that, a Tenant Admin acts only inside its own tenant and a Working Environment Admin only on the
 * working environments granted to it (CommonPermissionValidatorHelper).
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.security.AuthenticationFilter
import com.soltevo.oncloud.security.model.User
import org.apache.shiro.SecurityUtils
import org.apache.shiro.subject.Subject

trait CommonPermissionValidator {

  /**
   * Throws OnCloudAuthorizationException unless the current user may perform action on resource
   * within the tenant (and the working environment, when given).
   */
  def checkPermissions(resource: String, action: String, tenantId: String, workingEnvironmentId: Option[String] = None): Unit

  /**
   * Throws OnCloudAuthorizationException unless the current user may perform action on resource
   * for the given user, whose role and tenant decide.
   */
  def checkPermissionsWithRole(resource: String, action: String, user: User): Unit
}

class ShiroPermissionValidator extends CommonPermissionValidator with Loggable {

  def subject: Subject = SecurityUtils.getSubject

  def currentUser: User = requestContext.callerInfo.user.getOrElse(throw AuthenticationFilter.authenticationException)

  override def checkPermissions(resource: String, action: String, tenantId: String, workingEnvironmentId: Option[String] = None): Unit = {
    requirePermission(resource, action, (Seq(Option(tenantId).getOrElse("")) ++ workingEnvironmentId).mkString(":"))
    CommonPermissionValidatorHelper.userScopePermitted(Option(tenantId).getOrElse(""), workingEnvironmentId, currentUser)
  }

  override def checkPermissionsWithRole(resource: String, action: String, user: User): Unit = {
    requirePermission(resource, action, Option(user.role).map(_.publicId).getOrElse(""))
    CommonPermissionValidatorHelper.userScopePermitted(user.getTenantPublicIdForPermissionCheck, None, currentUser)
  }

  private def requirePermission(resource: String, action: String, target: String): Unit = {
    val permission = s"$resource:$action:$target"
    if (!subject.isPermitted(permission)) {
      logger.info(s"Subject ${subject.getPrincipal} is not permitted $permission")
      throw new OnCloudAuthorizationException(s"Subject does not have permission: $resource:$action")
    }
  }
}
