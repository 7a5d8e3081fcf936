/*
 * The REST view of an AWS VPC: the basic form names its id, state, CIDR block, tags and whether
 * it is the region's default VPC; the extended form, which the create wizard lists, adds its
 * available subnets, its security groups and its tenancy.
 */
package com.soltevo.oncloud.rest.aws

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * One key/value pair of a VPC's tags. The basic and extended VPC forms both carry a sequence of
 * these, in whatever order the caller builds it.
 */
@ApiModel(value = "VPC Tag")
case class VpcTagResponse(@(ApiModelProperty @field)(value = "Key") key: String,
                          @(ApiModelProperty @field)(value = "Value") value: String)

/**
 * One subnet of the extended VPC form. The name is optional because it comes from the subnet's
 * Name tag. Both IP counts are plain Ints taken as given, and nothing here compares availableIps
 * with minimumRequiredIps.
 */
@ApiModel(value = "Subnet")
case class SubnetResponse(@(ApiModelProperty @field)(value = "Subnet id") subnetId: String,
                          @(ApiModelProperty @field)(value = "CIDR block") cidr: String,
                          @(ApiModelProperty @field)(value = "Name tag") name: Option[String],
                          @(ApiModelProperty @field)(value = "Availability zone") availabilityZone: String,
                          @(ApiModelProperty @field)(value = "Available IPs") availableIps: Int,
                          @(ApiModelProperty @field)(value = "Minimum required IPs") minimumRequiredIps: Int)

/**
 * One security group of the extended VPC form: its id, description and name, all plain strings.
 */
@ApiModel(value = "Security Group")
case class SecurityGroupResponse(@(ApiModelProperty @field)(value = "Security group id") securityGroupId: String,
                                 @(ApiModelProperty @field)(value = "Description") description: String,
                                 @(ApiModelProperty @field)(value = "Name") name: String)

/**
 * Neither VPC form derives from the other. The extended form repeats these five fields under the
 * same names, so a change to one of them has to be made in both classes.
 */
@ApiModel(value = "VPC")
case class VpcBasicResponse(@(ApiModelProperty @field)(value = "VPC id") vpcId: String,
                            @(ApiModelProperty @field)(value = "State") state: String,
                            @(ApiModelProperty @field)(value = "CIDR block") cidrBlock: String,
                            @(ApiModelProperty @field)(value = "Tags") tags: Seq[VpcTagResponse],
                            @(ApiModelProperty @field)(value = "Is the default VPC") default: Boolean)

/**
 * The basic VPC fields followed by the subnets, the security groups and the tenancy. Tenancy is a
 * free string with no allowable values declared.
 */
@ApiModel(value = "VPC Extended")
case class VpcExtendedResponse(@(ApiModelProperty @field)(value = "VPC id") vpcId: String,
                               @(ApiModelProperty @field)(value = "State") state: String,
                               @(ApiModelProperty @field)(value = "CIDR block") cidrBlock: String,
                               @(ApiModelProperty @field)(value = "Tags") tags: Seq[VpcTagResponse],
                               @(ApiModelProperty @field)(value = "Is the default VPC") default: Boolean,
                               @(ApiModelProperty @field)(value = "Available subnets") subnets: Seq[SubnetResponse],
                               @(ApiModelProperty @field)(value = "Security groups") securityGroups: Seq[SecurityGroupResponse],
                               @(ApiModelProperty @field)(value = "Tenancy") tenancy: String)
