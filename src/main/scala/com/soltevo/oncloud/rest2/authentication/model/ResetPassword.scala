package com.soltevo.oncloud.rest2.authentication.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

/**
 * Data structure for resetting user passwords
 * */
@ApiModel(value = "Reset Password")
case class ResetPassword(
                          @ApiModelProperty(value = "User's current password")
                          oldPassword: String,
                          @ApiModelProperty(value = "User's new password")
                          var newPassword: String
                          )
