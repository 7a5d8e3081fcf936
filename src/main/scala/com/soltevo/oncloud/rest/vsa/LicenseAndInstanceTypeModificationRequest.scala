/*
 * Request body pairing a new instance type with a new license type, both as plain strings with no
 * allowed values declared.
 */
package com.soltevo.oncloud.rest.vsa

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "License And Instance Type Modification Request")
case class LicenseAndInstanceTypeModificationRequest(
  @(ApiModelProperty @field)("New instance type") instanceType: String,
  @(ApiModelProperty @field)("New license type") licenseType: String)
