/*
 * Request body for updating a user, holding validated first name, last name and email types plus
 * an optional directory user name, documented for Swagger.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.rest.validation.PatternValidators.{Email, FirstName, LastName}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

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
