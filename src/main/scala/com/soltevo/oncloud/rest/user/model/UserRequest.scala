/*
 * Request bodies for creating a user (with its conversion to the User entity, the password kept as
 * its hash) and for updating a user, holding validated first name, last name and email types plus
 * an optional directory user name, documented for Swagger.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.rest.validation.PatternValidators.{Email, FirstName, LastName, UserPassword}
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.security.OnCloudSecurityManager
import com.soltevo.oncloud.security.model.{AwsAccessKeys, Role, User}
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.collection.JavaConversions._

@ApiModel(value = "User Request")
case class UpdateUserRequest(
  @(ApiModelProperty @field)(value = "User first name")
  firstName: FirstName,

  @(ApiModelProperty @field)(value = "User last name")
  lastName: LastName,

  @(ApiModelProperty @field)(value = "User email")
  email: Email,

  @(ApiModelProperty @field)(value = "AD user name")
  ldapUserName: Option[String] = None)

object UserRequest {

  /**
   * Function to convert a User Request to User
   *
   * @param userRequest - User Request object
   * @return User object
   */
  def convert(userRequest: UserRequest, tenant: Option[Tenant], role: Role ): User = {
    if (userRequest.accessKey.isDefined) {
      CommonValidator.validateFieldNotNull(userRequest.accessKey.getOrElse(""), "Access Key")
      CommonValidator.validateFieldNotNull(userRequest.secretKey.getOrElse(""), "Secret Key")
    }

    return new User(userRequest.email,
      OnCloudSecurityManager.toSha256AsBase64(userRequest.password),
      userRequest.firstName,
      userRequest.lastName,
      tenant.orNull[Tenant],
      role,
      seqAsJavaList(Seq()),
      if (userRequest.accessKey.isDefined && userRequest.secretKey.isDefined) AwsAccessKeys(userRequest.accessKey.get, userRequest.secretKey.get) else null,
      userRequest.s3Bucket.orNull[String])
  }

  /**
   * Function to convert a User Request to User for update
   *
   * @param userRequest - User Request object
   * @param userPublicId - user public id
   * @return User object
   */
  def convert(userRequest: UserRequest, tenant: Option[Tenant], role: Role, userPublicId: String): User = {

    //note: accessKey and secretKey from the UI is not currently used.
    val requestWithoutKeys = userRequest.copy(accessKey = None, secretKey = None)
    val user = convert (requestWithoutKeys, tenant, role)
    user.publicId = userPublicId
    user
  }
}

@ApiModel("User Request")
case class UserRequest(
  @(ApiModelProperty @field)(value = "User first name")
  firstName : String,

  @(ApiModelProperty @field)(value = "User last name")
  lastName : String,

  @(ApiModelProperty @field)(value = "User email")
  email : Email,

  @(ApiModelProperty @field)(value = "Role ID of the user")
  roleId : String,

  @(ApiModelProperty @field)(value = "Tenant ID of the user")
  tenantId : Option[String],

  @(ApiModelProperty @field)(value = "User password")
  password : UserPassword,

  @(ApiModelProperty @field)(value = "User's AWS Access key")
  accessKey: Option[String],

  @(ApiModelProperty @field)(value = "User's AWS Secret key")
  secretKey: Option[String],

  @(ApiModelProperty @field)(value = "User's AWS S3 bucket")
  s3Bucket: Option[String]) {

}
