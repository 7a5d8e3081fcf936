/*
 * Request body for a password reset: the new password, typed SvmPassword, plus an occmOnly flag
 * that is false unless the caller sets it.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.soltevo.oncloud.rest.validation.PatternValidators.SvmPassword
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import scala.annotation.meta.field

@ApiModel("ResetVsaPasswordRequest")
case class ResetVsaPasswordRequest(
  @(ApiModelProperty @field)(value = "New password")
  password: SvmPassword,
  @(ApiModelProperty @field)(value = "Set to true in order to only update Cloud Manager's stored credentials, while leaving the credentials on the ONTAP Cloud unaffected")
  occmOnly: Boolean = false
)
