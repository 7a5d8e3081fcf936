/*
 * Holds the JSON body of an on-premises volume create request, with Swagger annotations on each
 * field. The required fields name the target environment, SVM, aggregate, volume, size and
 * snapshot policy. Optional protocol settings and feature flags default to None or false, and two
 * helpers flatten the optional NFS and CIFS settings into plain strings.
 */
package com.soltevo.oncloud.rest.onprem

import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations._
import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

/**
 * size must be a PositiveCapacity, while initialSize may be any Capacity or be absent. syncToS3 is
 * the flag that createVolume forwards to createAction.
 */
case class OnPremVolumeCreateRequest(
  @(ApiModelProperty@field)(value = "Target working environment ID")
  workingEnvironmentId: String,
  @(ApiModelProperty@field)(value = "SVM name")
  svmName: String,
  @(ApiModelProperty@field)(value = "Aggregate in which to create the volume")
  aggregateName: String,
  @(ApiModelProperty@field)(value = "Volume name, unique within the SVM")
  name: VolumeName,
  @(ApiModelProperty@field)(value = "Size as Capacity")
  size: PositiveCapacity,
  @(ApiModelProperty@field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only. Default to 0.")
  initialSize: Option[Capacity] = None,
  @(ApiModelProperty@field)(value = "Snapshot policy name")
  snapshotPolicyName: String,
  @(ApiModelProperty@field)(value = "NFS protocol parameters")
  exportPolicyInfo: Option[ExportPolicyInfo] = None,
  @(ApiModelProperty@field)(value = "CIFS protocol parameters")
  shareInfo: Option[CreateCifsShareInfoRequest] = None,
  @(ApiModelProperty@field)(value = "Enable thin provisioning")
  enableThinProvisioning: Boolean = false,
  @(ApiModelProperty@field)(value = "Enable compression")
  enableCompression: Boolean = false,
  @(ApiModelProperty@field)(value = "Enable deduplication")
  enableDeduplication: Boolean = false,
  @(ApiModelProperty@field)(value = "Add Cloud Sync relationship")
  syncToS3: Boolean = false) {

  /**
   * Yields the export policy's policyType, or the literal "none" when no NFS settings were given.
   */
  def exportPolicy = exportPolicyInfo.map(_.policyType).getOrElse("none")

  /**
   * Yields the CIFS share name, or an empty string when shareInfo is None.
   */
  def shareName = shareInfo.map(_.shareName).getOrElse("")
}
