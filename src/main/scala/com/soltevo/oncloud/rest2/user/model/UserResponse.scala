/*
 * The older copy of the user working-environment entry (the user response and its conversions now
 * live in rest.user.model.UserResponse). The @field meta-annotation puts ApiModelProperty on the
 * generated fields rather than on the constructor parameters.
 */
package com.soltevo.oncloud.rest2.user.model

import com.soltevo.oncloud.security.model.User
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * One entry of UserResponse.createdWorkingEnvironments.
 */
@ApiModel("User Working Environment Response")
case class UserWorkingEnvironmentResponse(
  @(ApiModelProperty@field)(value = "Working environment public ID")
  publicId: String,
  @(ApiModelProperty@field)(value = "Working environment name")
  name: String,
  @(ApiModelProperty@field)(value = "Working environment Type")
  workingEnvironmentType: String)
