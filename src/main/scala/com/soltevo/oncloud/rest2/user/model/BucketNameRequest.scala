/*
 * Request body carrying one optional bucket name, with Swagger annotations documenting it.
 */
package com.soltevo.oncloud.rest2.user.model

import com.wordnik.swagger.annotations._

@ApiModel(value="Bucket Name Request")
case class BucketNameRequest(
  @ApiModelProperty(value="Bucket Name")
  bucketName: Option[String]){

}
