/*
 * Immutable settings for creating one volume: a pattern-validated name, a positive size, an
 * optional initial size, a snapshot policy name, optional NFS export and CIFS share settings, and
 * switches for thin provisioning, compression and deduplication.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CreateCifsShareInfoRequest, ExportPolicyInfo}
import com.soltevo.oncloud.rest.common.model.{PositiveCapacity, Capacity}
import com.soltevo.oncloud.rest2.validation.PatternValidators
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

case class VsaVolumeOnNewVsaCreateRequest(
  @(ApiModelProperty @field)(value = "Volume name, unique within the SVM")
  name: PatternValidators.VolumeName,

  @(ApiModelProperty @field)(value = "Size as Capacity")
  size: PositiveCapacity,

  @(ApiModelProperty @field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only.")
  initialSize: Option[Capacity] = None,

  snapshotPolicyName: String,
  @(ApiModelProperty @field)(value = "NFS protocol parameters")
  exportPolicyInfo: Option[ExportPolicyInfo] = None,

  @(ApiModelProperty @field)(value = "CIFS protocol parameters")
  shareInfo:  Option[CreateCifsShareInfoRequest] = None,

  @(ApiModelProperty @field)(value = "Enable thin provisioning")
  enableThinProvisioning: Boolean = false,

  @(ApiModelProperty @field)(value = "Enable compression")
  enableCompression: Boolean = false,

  @(ApiModelProperty @field)(value = "Enable deduplication")
  enableDeduplication: Boolean = false)
