/*
 * Defines the REST view of a role and builds it from a security-layer role entity, copying the
 * name and public ID and reducing each permission to its action string.
 */
package com.soltevo.oncloud.rest2.role.model

import com.soltevo.oncloud.security.model
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.annotation.meta.field
import scala.collection.JavaConversions._

@ApiModel("Role")
case class Role(@(ApiModelProperty @field)(value = "Role name") name: String,
                @(ApiModelProperty @field)(value = "Role public ID") publicId: String,
                @(ApiModelProperty @field)(value = "List of permissions available to this role") permissions: java.util.List[java.lang.String]) {
  def this() = this(null, null, null)
}

object Role {
  /**
   * The mapped permission actions become the java.util.List field through the JavaConversions
   * implicits imported above.
   */
  def apply(roleEntity: model.Role): Role = {
    new Role(
      roleEntity.getName,
      roleEntity.publicId,
      roleEntity.permissions.map(_.action))
  }
}
