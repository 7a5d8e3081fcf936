/*
 * Turns security-model User entities into the user shapes returned by the REST layer. Every
 * companion overload copies the same eight identity fields from a User. They differ only in where
 * the access key, account ID and created working environments come from. The case classes use the
 * @field meta-annotation, which puts ApiModelProperty on the generated fields rather than on the
 * constructor parameters.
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
