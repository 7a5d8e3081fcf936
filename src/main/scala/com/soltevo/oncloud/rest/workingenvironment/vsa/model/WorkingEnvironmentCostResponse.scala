/*
 * The AWS cost of a working environment as GET /costs returns it (facade.CostFacade
 * .collectCostDetail): one entry per month and AWS product, and the part of those costs that paid
 * for storage (EBS volumes and snapshots, S3).
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("CostDetail")
case class CostDetail(
  @(ApiModelProperty @field)(value = "Month of the cost (YYYY-MM)") month: String,
  @(ApiModelProperty @field)(value = "AWS product the cost was paid for") service: String,
  @(ApiModelProperty @field)(value = "Cost in the account's billing currency") amount: Double)

@ApiModel("StorageDetail")
case class StorageDetail(
  @(ApiModelProperty @field)(value = "Cost of storage (EBS volumes and snapshots, S3) over the months listed") amount: Double)

@ApiModel("WorkingEnvironmentCostResponse")
case class WorkingEnvironmentCostResponse(
  @(ApiModelProperty @field)(value = "Storage part of the costs") storage: StorageDetail,
  @(ApiModelProperty @field)(value = "Costs per month and AWS product") costs: Seq[CostDetail])
