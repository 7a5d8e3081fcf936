/*
 * Request body holding one WritingSpeedState value, documented for Swagger.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.validation.PatternValidators.WritingSpeedState
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("Writing Speed Request")
case class WritingSpeedRequest(@(ApiModelProperty @field)(value = "Writing speed state", allowableValues = "NORMAL, HIGH") writingSpeedState: WritingSpeedState)
