/*
 * Holds optional new settings for a replication: a schedule name and a transfer-rate limit.
 */
package com.soltevo.oncloud.rest.replication.model

import com.wordnik.swagger.annotations.ApiModel
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

/**
 * Both fields are Option, so either may be absent; maxTransferRate is a boxed Java Integer, where
 * 0 means no limit.
 */
@ApiModel(value = "Replication Update Request")
case class ReplicationUpdateRequest(
  @(ApiModelProperty @field)(value = "New replication schedule name name")
  schedule: Option[String],
  @(ApiModelProperty @field)(value = "New maximum transfer rate limit (KB/s). Use 0 for no limit. Maximum value is 2,147,483,647")
  maxTransferRate: Option[Integer]
)
