/*
 * REST model describing an update by its required name and its last-modified time, held as a Long.
 */
package com.soltevo.oncloud.rest.occm.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

@ApiModel("UpdateInfo")
case class UpdateInfo(
  @ApiModelProperty(value = "Update name", required = true)
  name: String,
  @ApiModelProperty(value = "Last Modified", required = true)
  date: Long
)
