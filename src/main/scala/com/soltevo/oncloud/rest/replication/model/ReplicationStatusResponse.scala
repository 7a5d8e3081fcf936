/*
 * Builds the REST view of one SnapMirror replication relationship, with Swagger annotations
 * documenting each field for the generated API docs. The companion's apply takes a
 * SnapMirrorResponse plus working-environment metadata for the source and destination, and
 * flattens them into the nested case classes defined here. Enum-like values become their toString
 * text, Options become nullable fields, and durations become the local Duration type. Nothing here
 * validates values against the advertised allowableValues; those lists are documentation only.
 */
package com.soltevo.oncloud.rest.replication.model

import java.util.Date

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SnapMirrorResponse
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.wordnik.swagger.annotations._

/**
 * A time span as a count plus a unit name. In apply the unit is whatever the source duration's
 * unit toString returns, so the listed names are only the advertised contract. For example, a
 * source length of 90 whose unit prints MINUTES yields Duration(90, "MINUTES").
 */
@ApiModel("Duration")
case class Duration(
                     @ApiModelProperty("Length")
                     length: Long,
                     @ApiModelProperty(value = "Unit", allowableValues = "DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS, MICROSECONDS, NANOSECONDS")
                     unit: String
                   ) {
}

/**
 * Describes one end of the relationship. apply fills the type and status from enum toString
 * output, takes the SVM and volume names from the matching SnapMirror endpoint, and copies region
 * and zone through as given. nodeName is always None for the source and always Some(destNodeName)
 * for the destination.
 */
@ApiModel("Replication Status Side")
case class ReplicationStatusSide(
                                  @ApiModelProperty("Working environment ID")
                                  workingEnvironmentId: String,
                                  @ApiModelProperty("Working environment type")
                                  workingEnvironmentType: String,
                                  @ApiModelProperty("Working environment status")
                                  workingEnvironmentStatus: String,
                                  @ApiModelProperty("Cluster name")
                                  clusterName: String,
                                  @ApiModelProperty("AWS region name")
                                  region: Option[String],
                                  @ApiModelProperty("AWS availability zone name")
                                  availabilityZone: Option[String],
                                  @ApiModelProperty("Svm name")
                                  svmName: String,
                                  @ApiModelProperty("Node name")
                                  nodeName: Option[String],
                                  @ApiModelProperty("Volume name")
                                  volumeName: String
                                ) {
}

/**
 * Details of the most recent transfer. apply sets transferType, transferDuration, transferEnded
 * and transferError to null when the SnapMirror response holds no value for them. transferSize is
 * always built through Capacity, so it is never filled from an empty Option the way the others
 * are.
 */
@ApiModel("Replication Status Last Transfer Info")
case class ReplicationStatusLastTransferInfo(
                                              @ApiModelProperty(value = "Last transfer type", allowableValues = "initialize, update, resync, restore, check, file_restore")
                                              transferType: String,
                                              @ApiModelProperty("Last transfer size")
                                              transferSize: Capacity,
                                              @ApiModelProperty("Last transfer duration")
                                              transferDuration: Duration,
                                              @ApiModelProperty("Last transfer end time")
                                              transferEnded: Date,
                                              @ApiModelProperty("Last transfer error")
                                              transferError: String
                                            ) {
}

/**
 * Details of the in-progress transfer. Each field is the toString or raw value of the matching
 * SnapMirror Option, or null when that Option is empty. A caller therefore cannot tell "no
 * transfer running" from "value not reported" by these fields alone.
 */
@ApiModel("Replication Status Current Transfer Info")
case class ReplicationStatusCurrentTransferInfo(
                                                 @ApiModelProperty(value = "Current transfer type", allowableValues = "initialize, update, resync, restore, check, file_restore")
                                                 transferType: String,
                                                 @ApiModelProperty(value = "Current transfer priority", allowableValues = "low, normal")
                                                 transferPriority: String,
                                                 @ApiModelProperty("Current transfer error")
                                                 transferError: String
                                               ) {
}

/**
 * Top-level payload. Absent values are carried as null rather than Option in many fields
 * (relationshipStatus, policyType, schedule, lagTime, the snapshot fields, totalTransferTime and
 * unhealthyReason), so serializers and consumers must cope with nulls. The nested transfer-info
 * objects themselves are always present, even when all their fields are null.
 */
@ApiModel("Replication Status")
case class ReplicationStatusResponse(
                       @ApiModelProperty("Source Details")
                       source: ReplicationStatusSide,
                       @ApiModelProperty("Destination Details")
                       destination: ReplicationStatusSide,
                       @ApiModelProperty(value = "SnapMirror status", allowableValues = "uninitialized, snapmirrored, brokenoff, undefined")
                       mirrorState: String,
                       @ApiModelProperty(value = "SnapMirror relationship type", allowableValues = "data_protection, load_sharing, vault, restore, transition_data_protection, extended_data_protection")
                       relationshipType: String,
                       @ApiModelProperty(value = "SnapMirror relationship status", allowableValues = "idle, transferring, checking, quiescing, quiesced, queued, preparing, finalizing, aborting, breaking")
                       relationshipStatus: String,
                       @ApiModelProperty("SnapMirror relationship progress")
                       relationshipProgress: Capacity,
                       @ApiModelProperty("Policy name")
                       policy: String,
                       @ApiModelProperty(value = "Policy type", allowableValues = "vault, async_mirror, mirror_vault, sync_mirror")
                       policyType: String,
                       @ApiModelProperty("Schedule name")
                       schedule: String,
                       @ApiModelProperty("Maximum transfer rate limit")
                       maxTransferRate: Capacity,
                       @ApiModelProperty("Network compression ratio")
                       networkCompressionRatio: String,
                       @ApiModelProperty("SnapMirror healthiness")
                       healthy: Boolean,
                       @ApiModelProperty("SnapMirror un-healthiness reason")
                       unhealthyReason: String,
                       @ApiModelProperty("Replication lag time")
                       lagTime: Duration,
                       @ApiModelProperty("Newest snapshot name")
                       newestSnapshotName: String,
                       @ApiModelProperty("Newest snapshot creation time")
                       newestSnapshotCreated: Date,
                       @ApiModelProperty("Last transfer Information")
                       lastTransferInfo: ReplicationStatusLastTransferInfo,
                       @ApiModelProperty("Current transfer Information")
                       currentTransferInfo: ReplicationStatusCurrentTransferInfo,
                       @ApiModelProperty("Total transfer time")
                       totalTransferTime: Duration,
                       @ApiModelProperty("Total transfer size")
                       totalTransferSize: Capacity,
                       @ApiModelProperty("Volume used size")
                       volumeUsedSize: Capacity
                     ) {

}

/**
 * Holds a factory overload alongside the case class's generated apply. The two differ by parameter
 * list, so calls with a SnapMirrorResponse as the first argument resolve here.
 */
object ReplicationStatusResponse {
  /**
   * The src and dst parameters describe the working environments on each side and are copied into
   * the two ReplicationStatusSide values unchanged, apart from toString on type and status.
   * volumeUsedSize is passed straight through. unhealthyReason comes only from
   * finalUnhealthyReason, becoming null when it is None; snapMirrorResponse is not read for that
   * field.
   */
  def apply(snapMirrorResponse: SnapMirrorResponse,
            srcWorkingEnvironmentId: String,
            srcWorkingEnvironmentType: WorkingEnvironmentType,
            srcWorkingEnvironmentStatus: WorkingEnvironmentStatus,
            srcClusterName: String,
            srcAwsRegion: Option[String],
            srcAwsAvailabilityZone: Option[String],
            dstWorkingEnvironmentId: String,
            dstWorkingEnvironmentType: WorkingEnvironmentType,
            dstWorkingEnvironmentStatus: WorkingEnvironmentStatus,
            dstClusterName: String,
            dstAwsRegion: Option[String],
            dstAwsAvailabilityZone: Option[String],
            volumeUsedSize: Capacity,
            finalUnhealthyReason: Option[String]
           ): ReplicationStatusResponse = {
    // Maps each SnapMirror field by kind. Optional enums use map(_.toString).orNull, so Some(x)
    // gives x's text and None gives null. Optional plain values use orNull; for example, schedule
    // Some("daily") gives "daily" and None gives null. networkCompressionRatio falls back to "1:1"
    // when absent, so it is never null here. The three optional durations (lag, last transfer and
    // total) become Duration or null. relationshipProgress, lastTransferSize and totalTransferSize
    // go through Capacity(...), while maxTransferRate uses the explicit
    // simplicatorCapacity2ModelCapacity conversion. policy is copied as is, and healthy comes from
    // isHealthy.
    new ReplicationStatusResponse(
      source = new ReplicationStatusSide(
        workingEnvironmentId = srcWorkingEnvironmentId,
        workingEnvironmentType = srcWorkingEnvironmentType.toString,
        workingEnvironmentStatus = srcWorkingEnvironmentStatus.toString,
        clusterName = srcClusterName,
        region = srcAwsRegion,
        availabilityZone = srcAwsAvailabilityZone,
        svmName = snapMirrorResponse.sourceVolumeEndpoint.svmName,
        nodeName = None,
        volumeName = snapMirrorResponse.sourceVolumeEndpoint.volumeName
      ),
      destination = new ReplicationStatusSide(
        workingEnvironmentId = dstWorkingEnvironmentId,
        workingEnvironmentType = dstWorkingEnvironmentType.toString,
        workingEnvironmentStatus = dstWorkingEnvironmentStatus.toString,
        clusterName = dstClusterName,
        region = dstAwsRegion,
        availabilityZone = dstAwsAvailabilityZone,
        svmName = snapMirrorResponse.destVolumeEndpoint.svmName,
        nodeName = Some(snapMirrorResponse.destNodeName),
        volumeName = snapMirrorResponse.destVolumeEndpoint.volumeName
      ),
      mirrorState = snapMirrorResponse.mirrorState.toString,
      relationshipType = snapMirrorResponse.relationshipType.toString,
      relationshipStatus = snapMirrorResponse.relationshipStatus.map(_.toString).orNull,
      relationshipProgress = Capacity(snapMirrorResponse.relationshipProgress),
      policy = snapMirrorResponse.policy,
      policyType = snapMirrorResponse.policyType.map(_.toString).orNull,
      schedule = snapMirrorResponse.schedule.orNull,
      maxTransferRate = Capacity.simplicatorCapacity2ModelCapacity(snapMirrorResponse.maxTransferRate),
      networkCompressionRatio = snapMirrorResponse.networkCompressionRatio.getOrElse("1:1"),
      healthy = snapMirrorResponse.isHealthy,
      unhealthyReason = finalUnhealthyReason.orNull,
      lagTime = snapMirrorResponse.lagTime.map(d => Duration(d.length, d.unit.toString)).orNull,
      newestSnapshotName = snapMirrorResponse.newestSnapshotName.orNull,
      newestSnapshotCreated = snapMirrorResponse.newestSnapshotCreated.orNull,
      lastTransferInfo = ReplicationStatusLastTransferInfo(
        transferType = snapMirrorResponse.lastTransferType.map(_.toString).orNull,
        transferSize = Capacity(snapMirrorResponse.lastTransferSize),
        transferDuration = snapMirrorResponse.lastTransferDuration.map(d => Duration(d.length, d.unit.toString)).orNull,
        transferEnded = snapMirrorResponse.lastTransferEnded.orNull,
        transferError = snapMirrorResponse.lastTransferError.orNull
      ),
      currentTransferInfo = ReplicationStatusCurrentTransferInfo(
        transferType = snapMirrorResponse.currentTransferType.map(_.toString).orNull,
        transferPriority = snapMirrorResponse.currentTransferPriority.map(_.toString).orNull,
        transferError = snapMirrorResponse.currentTransferError.orNull
      ),
      totalTransferTime = snapMirrorResponse.totalTransferTime.map(d => Duration(d.length, d.unit.toString)).orNull,
      totalTransferSize = Capacity(snapMirrorResponse.totalTransferSize),
      volumeUsedSize = volumeUsedSize
    )
  }
}
