/*
 * Request body holding one new SVM name, typed as SvmName from the wildcard PatternValidators
 * import rather than as a plain String.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "SVM name Modification Request")
case class SvmNameModificationRequest(
                                       @(ApiModelProperty @field) svmName: SvmName
                                     )
