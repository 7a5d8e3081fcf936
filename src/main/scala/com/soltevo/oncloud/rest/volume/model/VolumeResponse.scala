/*
 * The REST view of a volume in a volume listing, and the name-and-SVM pair that identifies a
 * volume. mountPoint is where NFS clients mount the volume (data LIF address and junction path),
 * when it is mounted and its SVM serves NFS.
 */
package com.soltevo.oncloud.rest.volume.model

import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CifsShareInfo, NamedExportPolicyInfo}
import com.soltevo.oncloud.rest.common.model.Capacity
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * Defines the identity shared by volume models and a flat REST record that carries it.
 * VolumeResponse satisfies VolumeIdentifier through its own constructor parameters, so code that
 * needs only a volume's identity can accept either type. Each parameter carries a Swagger
 * ApiModelProperty description.
 */
trait VolumeIdentifier {
  /**
   * Abstract vals rather than defs, so a case class can implement them directly with constructor
   * parameters of the same names, as VolumeResponse does for both.
   */
  val name: String
  val svmName: String
}

/**
 * The field meta-annotation makes each ApiModelProperty land on the generated backing field
 * instead of only the constructor parameter, where Swagger model scanning would not see it. Only
 * mountPoint and providerVolumeType are Options and may be None, while parentVolumeName is a plain
 * String.
 */
@ApiModel(value = "Volume")
case class VolumeResponse(@(ApiModelProperty @field)(value = "Name") name: String,
                          @(ApiModelProperty @field)(value = "SVM name") svmName: String,
                          @(ApiModelProperty @field)(value = "Aggregate name") aggregateName: String,
                          @(ApiModelProperty @field)(value = "Size") size: Capacity,
                          @(ApiModelProperty @field)(value = "Used size") usedSize: Capacity,
                          @(ApiModelProperty @field)(value = "Thin provisioned") thinProvisioning: Boolean,
                          @(ApiModelProperty @field)(value = "Space saved by compression") compressionSpaceSaved: Capacity,
                          @(ApiModelProperty @field)(value = "Space saved by deduplication") deduplicationSpaceSaved: Capacity,
                          @(ApiModelProperty @field)(value = "Snapshot policy") snapshotPolicy: String,
                          @(ApiModelProperty @field)(value = "NFS export policy") exportPolicyInfo: NamedExportPolicyInfo,
                          @(ApiModelProperty @field)(value = "CIFS shares") shareInfo: Seq[CifsShareInfo],
                          @(ApiModelProperty @field)(value = "NFS mount point") mountPoint: Option[String],
                          @(ApiModelProperty @field)(value = "Parent volume of a clone") parentVolumeName: String,
                          @(ApiModelProperty @field)(value = "Clones of this volume") cloneNames: Seq[String],
                          @(ApiModelProperty @field)(value = "State") state: String,
                          @(ApiModelProperty @field)(value = "Is the root volume of its SVM") rootVolume: Boolean,
                          @(ApiModelProperty @field)(value = "Provider volume type") providerVolumeType: Option[String]) extends VolumeIdentifier
