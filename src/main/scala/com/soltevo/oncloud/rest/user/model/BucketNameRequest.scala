/*
 * Request body holding an optional bucket name, documented for Swagger through its field
 * annotation.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("Bucket Name Request")
case class BucketNameRequest(@(ApiModelProperty @field)(value = "Bucket Name") bucketName: Option[String])
