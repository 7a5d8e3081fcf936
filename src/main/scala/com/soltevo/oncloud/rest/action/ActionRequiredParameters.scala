/*
 * Holds every parameter any action type might need, as one flat record that is serialized for REST
 * clients. Each action fills only the fields relevant to it and leaves the rest at their defaults,
 * so a client reads the fields that match the action type.
 */
package com.soltevo.oncloud.rest.action

import com.soltevo.oncloud.capacity.ActionRequiredHelper._
import com.soltevo.oncloud.capacity.CapacityActionsOperations.{ChangeLicenseParameters, ResourcesToDelete, VolumeMoveParameters}
import com.soltevo.oncloud.rest.common.model.Capacity
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * Fields that are left unset come out as "" for strings, 0 for numbers, None for options and an
 * empty Seq for instances. diskSize, volumeNames and maxCapacity default to null instead, so code
 * that reads them must check for null first. For example, a ShouldBeRemoved action leaves
 * volumeNames null.
 */
@ApiModel(value = "Action Required Parameters")
case class ActionRequiredParameters(

  @(ApiModelProperty @field)(value = "Aggregate name")
  aggregateName: String = "",

  @(ApiModelProperty @field)(value = "Number of disks relevant to the action")
  numOfDisks: Int = 0,

  @(ApiModelProperty @field)(value = "The size of the disks needed")
  diskSize: Capacity = null,


  @(ApiModelProperty @field)(value = "A limited list of volumes on the aggregate")
  volumeNames: Seq[String] = null,


  @(ApiModelProperty @field)(value = "The maximum capacity of the ONTAP Cloud instance")
  maxCapacity: Capacity = null,

  @(ApiModelProperty @field)(value = "License expiry date")
  licenseExpiryDate: Long = 0L,

  @(ApiModelProperty @field)(value = "Platform Serial number")
  serialNumber: String = "",

  @(ApiModelProperty @field)(value = "Volume Move Parameters")
  volumeMoveParameters: Option[VolumeMoveParameters] = None,

  @(ApiModelProperty @field)(value = "Working environment public id")
  workingEnvironmentId: String = "",

  @(ApiModelProperty @field)(value = "License and instance parameters")
  licenseParameters: Option[ChangeLicenseParameters] = None,

  @(ApiModelProperty @field)(value = "Resources to delete if not been utilized ")
  resourcesToDelete: Option[ResourcesToDelete] = None,

  @(ApiModelProperty @field)(value = "Instances info")
  instances: Seq[InstanceNameIdAndType] = Seq(),

  @(ApiModelProperty @field)(value = "More info")
  moreInfo: Option[String] = None,

  @(ApiModelProperty @field)(value = "Provider volume type")
  providerVolumeType: Option[String] = None

)
