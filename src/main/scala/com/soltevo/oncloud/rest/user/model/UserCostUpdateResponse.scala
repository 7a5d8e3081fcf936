/*
 * Response body carrying a single user public ID string.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * Swagger reads the field-level annotation for its description.
 */
@ApiModel(value = "User Cost Update Response")
case class UserCostUpdateResponse(
  @(ApiModelProperty @field)(value = "User public ID")
  publicId: String
)
