/*
 * Immutable record of AWS details: region, EBS volume type, availability zones, instances, VPC and
 * tags.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest.aws.VpcBasicResponse
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

case class AwsProperties(@(ApiModelProperty @field) regionName: String,
                         @(ApiModelProperty @field) ebsVolumeType: String,
                         @(ApiModelProperty @field) availabilityZones: Seq[String],
                         @(ApiModelProperty @field) instances: Seq[InstanceResponse],
                         @(ApiModelProperty @field) vpc: VpcBasicResponse,
                         tags: Map[String, String] = Map.empty
                         )
