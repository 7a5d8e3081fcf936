/*
 * Carries the JSON body for creating an on-prem volume: the target environment, SVM, aggregate, a
 * VolumeName-typed name, a positive size and optional thin-provisioning, NFS and CIFS settings.
 * The two accessors turn the optional protocol parts into plain strings, which
 * OnPremVolumesResource passes to the action recorder after a create.
 */
package com.soltevo.oncloud.rest2.onprem

import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.soltevo.oncloud.rest2.validation.PatternValidators._
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{ExportPolicyInfo, CreateCifsShareInfoRequest}
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

/**
  * On-Prem volume create request, used by OnPremVolumesResource.
  */
case class OnPremVolumeCreateRequest(
    @(ApiModelProperty @field)(value = "Target working environment ID") workingEnvironmentId: String,
    @(ApiModelProperty @field)(value = "SVM name") svmName: String,
    @(ApiModelProperty @field)(value = "Aggregate in which to create the volume") aggregateName: String,
    @(ApiModelProperty @field)(value = "Volume name, unique within the SVM") name: VolumeName,
    @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
    @(ApiModelProperty @field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only. Default to 0.") initialSize: Option[Capacity] = None,
    @(ApiModelProperty @field)(value = "Snapshot policy name") snapshotPolicyName: String,
    @(ApiModelProperty @field)(value = "NFS protocol parameters") exportPolicyInfo: Option[ExportPolicyInfo] = None,
    @(ApiModelProperty @field)(value = "CIFS protocol parameters") shareInfo: Option[CreateCifsShareInfoRequest] = None,
    @(ApiModelProperty @field)(value = "Enable thin provisioning") enableThinProvisioning: Boolean = false,
    @(ApiModelProperty @field)(value = "Enable compression") enableCompression: Boolean = false,
    @(ApiModelProperty @field)(value = "Enable deduplication") enableDeduplication: Boolean = false) {

  /**
   * Returns the policyType of the NFS parameters when they were sent, and the literal "none" when
   * they were not, so callers get a String rather than an Option.
   */
  def exportPolicy: String = exportPolicyInfo.map(_.policyType).getOrElse("none")

  /**
   * Returns the CIFS share name when share parameters were sent and an empty string when they were
   * not; it is recorded next to exportPolicy.
   */
  def shareName: String = shareInfo.map(_.shareName).getOrElse("")

}
