/*
 * The REST view of one AWS instance of a working environment (a node or the HA mediator).
 */
package com.soltevo.oncloud.rest.aws.model

import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * Every field is a non-optional String, so an absent name is sent as "" rather than left out.
 */
@ApiModel(value = "Instance")
case class InstanceResponse(@(ApiModelProperty @field)(value = "Instance id") id: String,
                            @(ApiModelProperty @field)(value = "Name tag") name: String,
                            @(ApiModelProperty @field)(value = "Instance type") instanceType: String,
                            @(ApiModelProperty @field)(value = "State") state: String,
                            @(ApiModelProperty @field)(value = "Private IP address") privateIp: String,
                            @(ApiModelProperty @field)(value = "Availability zone") availabilityZone: String,
                            @(ApiModelProperty @field)(value = "Subnet id") subnetId: String)

object InstanceResponse {
  /**
   * Copies the instance's fields one for one. The instance state becomes its toString text, so
   * clients receive the state's name as a string.
   */
  def apply(instance: Instance): InstanceResponse =
    // An instance without a name yields "" here. For example, an instance whose name is None
    // serializes as name "".
    InstanceResponse(instance.instanceId, instance.name.getOrElse(""), instance.instanceType, instance.state.toString,
      instance.privateIpAddress, instance.availabilityZone, instance.subnetId)
}
