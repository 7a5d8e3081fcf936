/*
 * Builds the Swagger-documented reply describing where an instance is placed: its region, VPC,
 * subnet, key pair, install location and role. The companion's six-argument apply works out the ic
 * flag itself, so callers that use it never set that flag by hand.
 */
package com.soltevo.oncloud.common.metadata

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.annotation.meta.field

object InstancePlacementResponse{

  /**
    * The placement runs in IC when installed on AWS in the IC region.
    */
  def apply(region: String, vpcId: Option[String], subnetId: Option[String], keyPair: Option[String],
            installLocation: String, role: Option[String]): InstancePlacementResponse = {
    // Both tests must hold: installLocation "AWS" with region equal to OCCMProperties.icRegionName
    // gives true, and any other install location gives false whatever the region.
    val runningInIcCloud = (installLocation == "AWS") && region == OCCMProperties.icRegionName
    new InstancePlacementResponse(region, vpcId, subnetId, keyPair, installLocation, role, runningInIcCloud)
  }
}

@ApiModel(value = "Instance Placement Response")
case class InstancePlacementResponse(
  @(ApiModelProperty @field)(value = "Region")
  region: String,
  @(ApiModelProperty @field)(value = "VPC")
  vpcId: Option[String],
  @(ApiModelProperty @field)(value = "Subnet")
  subnetId: Option[String],
  @(ApiModelProperty @field)(value = "KeyPair")
  keyPair: Option[String],
  @(ApiModelProperty @field)(value = "Install Location")
  installLocation: String,
  @(ApiModelProperty @field)(value = "Role")
  role: Option[String],
  @(ApiModelProperty @field)(value = "IC")
  ic: Boolean)
