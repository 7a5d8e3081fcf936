/*
 * Carries a new username and password in one immutable request value, with the username typed as
 * SvmUsername from PatternValidators and the password left a plain String.
 */
package com.soltevo.oncloud.rest.workingenvironment.onprem.model

import com.soltevo.oncloud.rest.validation.PatternValidators.SvmUsername
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

/**
 * Swagger annotations only label the model and its fields for API documentation; they add no
 * checks of their own.
 */
@ApiModel("Update Credentials Request")
case class UpdateCredentialsRequest(
  @ApiModelProperty("Username")
  username: SvmUsername,
  @ApiModelProperty("Password")
  password: String)
