/*
 * The REST view of a snapshot policy: its name, the schedules it takes snapshots on with how many
 * of each it keeps, and its comment.
 */
package com.soltevo.oncloud.rest.storage.model

import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Frequency, FrequencyType, SnapshotPolicyResponse}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Snapshot Policy")
case class SnapshotPolicy(@(ApiModelProperty @field)(value = "Name") name: String,
                          @(ApiModelProperty @field)(value = "Schedules") schedules: Seq[PolicySchedule],
                          @(ApiModelProperty @field)(value = "Comment") comment: String)

object SnapshotPolicy {
  def apply(policy: SnapshotPolicyResponse): SnapshotPolicy =
    SnapshotPolicy(policy.name, policy.schedules.map(schedule => PolicySchedule(schedule.schedule, schedule.retention)), policy.comment)
}

@ApiModel(value = "Policy Schedule")
case class PolicySchedule(@(ApiModelProperty @field)(value = "Schedule", allowableValues = "hourly, daily, weekly, monthly") @JsonScalaEnumeration(classOf[FrequencyType]) schedule: Frequency.Frequency,
                          @(ApiModelProperty @field)(value = "Retention") retention: Int)
