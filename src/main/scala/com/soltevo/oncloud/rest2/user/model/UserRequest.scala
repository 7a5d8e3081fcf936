/*
 * Defines the JSON body for updating a user's first name, last name and email. The email field is
 * typed as PatternValidators.Email rather than a plain String.
 */
package com.soltevo.oncloud.rest2.user.model

import com.soltevo.oncloud.rest2.validation.PatternValidators.{Email, UserPassword}
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.rest2.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.security.model.{AwsAccessKeys, Role, User}
import com.soltevo.oncloud.security.OnCloudSecurityManager
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import scala.annotation.meta.field
import scala.collection.JavaConversions._

/**
 * As a Product body parameter, the request Validator requires firstName and lastName to be
 * non-blank.
 */
@ApiModel("User Request")
case class UpdateUserRequest(
  @(ApiModelProperty @field)(value = "User first name")
  firstName : String,

  @(ApiModelProperty @field)(value = "User last name")
  lastName : String,

  @(ApiModelProperty @field)(value = "User email")
  email : Email
)
