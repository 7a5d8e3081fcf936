/*
 * Request body with AWS access and secret keys, each optional, so either may be absent.
 */
package com.soltevo.oncloud.rest2.user.model

import com.wordnik.swagger.annotations._

@ApiModel(value="Change Keys Request")
case class ChangeKeysRequest(
  @ApiModelProperty(value="AWS Access key")
  accessKey: Option[String],
  @ApiModelProperty(value="AWS Secret key")
  secretKey: Option[String]) {

}
