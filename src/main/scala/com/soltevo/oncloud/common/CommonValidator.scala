/*
 * Role-based permission check that throws an authorization exception when the current user may not
 * act on a working environment, and returns normally otherwise; and the field checks shared by
 * request handling and DAOs, which throw BadRequestException with the rule's message.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.rest.validation.Patterns
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User

object CommonValidator {
  /**
   * The address must match the email pattern the REST models validate with.
   */
  def validateEmail(email: String): Unit =
    if (email == null || !Patterns.email.regex.pattern.matcher(email).matches())
      throw new BadRequestException(Patterns.email.message)

  /**
   * A required value must be given and not blank.
   */
  def validateFieldNotNull(value: String, fieldName: String): Unit =
    if (value == null || value.trim.isEmpty) throw new BadRequestException(s"$fieldName is required")

  /**
   * ONTAP refuses a password that contains the name of the user it is set for (in any case).
   */
  def validateSvmUserPassword(userName: String, password: String): Unit =
    if (userName != null && userName.nonEmpty && password != null && password.toLowerCase.contains(userName.toLowerCase))
      throw new BadRequestException(s"The password must not contain the user name $userName")
}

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

  /**
   * The same limits for calls that name a tenant rather than a working environment: a Tenant
   * Admin or a Working Environment Admin stays inside its own tenant, and a Working Environment
   * Admin acts on a named working environment only when it was granted.
   */
  def userScopePermitted(tenantId: String, workingEnvironmentId: Option[String], currentUser: User): Unit = {
    currentUser.role.name match {
      case "Tenant Admin" | "Working Environment Admin" if currentUser.getTenantPublicIdForPermissionCheck != tenantId =>
        throw new OnCloudAuthorizationException(s"User ${currentUser.fullName} can not perform the current operation")
      case "Working Environment Admin" =>
        workingEnvironmentId.foreach(weId => userRolePermitted(weId, tenantId, weId, currentUser))
      case _ =>
    }
  }
}
