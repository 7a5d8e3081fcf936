/*
 * Request body holding one new SVM name, typed as SvmName from PatternValidators rather than a
 * plain String.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest2.validation.PatternValidators.SvmName
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("SVM name Modification Request")
case class SvmNameModificationRequest(@(ApiModelProperty@field) svmName: SvmName)
