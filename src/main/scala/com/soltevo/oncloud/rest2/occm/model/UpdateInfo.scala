/*
 * Names an update and its last-modified time as a Long, with both fields marked required in the
 * Swagger model.
 */
package com.soltevo.oncloud.rest2.occm.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

@ApiModel(value = "UpdateInfo")
case class UpdateInfo(@ApiModelProperty(value = "Update name", required = true) name: String,
                      @ApiModelProperty(value = "Last Modified", required = true) date: Long)
