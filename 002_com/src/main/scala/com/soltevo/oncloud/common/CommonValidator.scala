/*
 * Role-based permission check that throws an authorization exception when the current user may not
 * act on a working environment, and returns normally otherwise.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.security.model.User

object CommonPermissionValidatorHelper extends Persistence.DaoFactory  {
  import scala.collection.JavaConversions._
  /**
   * A Tenant Admin must share the environment's tenant public id, and a Working Environment Admin
   * must have wePublicId among the assigned environments.
   */
  def userRolePermitted(wePublicId: String, weTenantId: String, weName: String, currentUser: User): Unit = {
    currentUser.role.name match {
      case "Tenant Admin" =>
        if (currentUser.tenant.publicId != weTenantId)
          throw new OnCloudAuthorizationException(s"User ${currentUser.fullName} can not perform the current operation")
      case "Working Environment Admin" =>
        if (!currentUser.workingEnvironments.toSeq.exists(_.workingEnvironmentPublicId == wePublicId))
          throw new OnCloudAuthorizationException(s"User ${currentUser.fullName} can not perform the current operation")
      // Any other role name, including unknown ones, passes with no check.
      case _ =>
    }
  }
}
