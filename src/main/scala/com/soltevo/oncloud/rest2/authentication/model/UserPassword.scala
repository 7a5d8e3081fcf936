/*
 * Holds the email and password sent by a user logging in; its string form masks the password so
 * the value can be printed without exposing it.
 */
package com.soltevo.oncloud.rest2.authentication.model

import com.wordnik.swagger.annotations.ApiModelProperty

/**
 * Data structure for maintaining user name and password for authentication
 * */
case class UserPassword(@ApiModelProperty(value = "Email address of the user attempting to login")
                        val email: String,
                        @ApiModelProperty(value = "Password of the user attempting to login")
                        val password: String) {
  /**
   * Masking is fixed: every password, including an empty one, prints as five asterisks.
   */
  override def toString: String = {
    return "[email=" + email + ", password=*****" + "]"
  }
}
