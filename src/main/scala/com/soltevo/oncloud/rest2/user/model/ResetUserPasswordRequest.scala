/*
 * Request body carrying the new password as a UserPassword, a type from the pattern validators.
 */
package com.soltevo.oncloud.rest2.user.model

import com.soltevo.oncloud.rest2.validation.PatternValidators.UserPassword
import com.wordnik.swagger.annotations._

@ApiModel(value="Reset User Password Request")
case class ResetUserPasswordRequest(
  @ApiModelProperty(value="New password")
  password: UserPassword) {

}
