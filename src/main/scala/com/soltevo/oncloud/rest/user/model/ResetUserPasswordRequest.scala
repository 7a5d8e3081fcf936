/*
 * Request model that carries a new user password, documented for Swagger; the password's type
 * comes from PatternValidators, not a plain String.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.rest.validation.PatternValidators
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("Reset User Password Request")
case class ResetUserPasswordRequest(
                                     @(ApiModelProperty @field)(value = "New password") password: PatternValidators.UserPassword
                                   )
