package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest2.validation.PatternValidators.IpAddress
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
  * vsa ha working environment parameters
  */
@ApiModel("VSA Working Environment HA Parameters")
case class HaParameters(@(ApiModelProperty@field)(hidden = true) node1SubnetId: String,
                        @(ApiModelProperty@field) node2SubnetId: String,
                        @(ApiModelProperty@field) mediatorSubnetId: String,
                        @(ApiModelProperty@field) clusterFloatingIP: IpAddress,
                        @(ApiModelProperty@field) dataFloatingIP: IpAddress,
                        @(ApiModelProperty@field) mediatorKeyPairName: String,
                        @(ApiModelProperty@field) iamRoleName: String)
