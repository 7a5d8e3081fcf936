/*
 * Immutable data models that describe a group of audit entries and its individual records,
 * carrying Swagger model annotations for API documentation. A group summary holds identifying
 * data, timing, user and tenant context, an optional error, and a sequence of record summaries.
 * Both are case classes, so they compare by value and can be changed only by making modified
 * copies. The `@field` meta-annotation matters because Scala attaches annotations on constructor
 * parameters to the parameter alone by default. With it, `ApiModelProperty` also lands on the
 * generated backing field, where reflection-based tools read it.
 */
package com.soltevo.oncloud.common.audit.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}
import scala.annotation.meta.field

/**
 * `_id`, `parentId` and `containsFailedRecords` carry no `ApiModelProperty`, so they get no
 * description. `containsFailedRecords` defaults to false, so callers may omit it. It is a separate
 * flag: nothing here derives it from the statuses in `records`, so whoever builds the summary must
 * set it to match them.
 */
@ApiModel(value="Audit Group Summary")
case class AuditGroupSummary(
                              _id: Int,
                              @(ApiModelProperty @field)(value = "Audit group public ID")
                              id: String,
                              @(ApiModelProperty @field)(value = "Request ID of action associated with audit group")
                              requestId: String,
                              @(ApiModelProperty @field)(value = "Start date")
                              startDate: Long,
                              @(ApiModelProperty @field)(value = "End date")
                              endDate: Option[Long],
                              @(ApiModelProperty @field)(value = "Audit group name")
                              actionName: String,
                              @(ApiModelProperty @field)(value = "Audit group status")
                              status: Option[String],
                              @(ApiModelProperty @field)(value = "Name of user who performed the action")
                              userName: Option[String],
                              @(ApiModelProperty @field)(value = "Name of tenant")
                              tenantName: Option[String],
                              @(ApiModelProperty @field)(value = "Name of working environment related to the user action")
                              workingEnvironmentName: Option[String],
                              @(ApiModelProperty @field)(value = "Parameters of the user action")
                              actionParameters: Option[String],
                              @(ApiModelProperty @field)(value = "List of audit records")
                              records: Seq[AuditGroupSummaryRecord],
                              @(ApiModelProperty @field)(value = "Audit failure information (if relevant)")
                              errorMessage: Option[String],
                              @(ApiModelProperty @field)(value = "Version of Cloud Manager used to create this audit")
                              version: String,
                              parentId: Option[Int],
                              containsFailedRecords: Boolean = false
                            )

/**
 * Unlike the group's optional status, a record's status is a required `String`. `count` has no
 * default, so every record must be built with an explicit count.
 */
@ApiModel(value = "Audit Group Summary Record")
case class AuditGroupSummaryRecord(
                                    @(ApiModelProperty @field)(value = "Audit record public ID")
                                    id: String,
                                    @(ApiModelProperty @field)(value = "Date")
                                    date: Long,
                                    @(ApiModelProperty @field)(value = "Action")
                                    actionName: String,
                                    @(ApiModelProperty @field)(value = "Status")
                                    status: String,
                                    @(ApiModelProperty @field)(value = "Action parameters")
                                    parameters: Option[String],
                                    @(ApiModelProperty @field)(value = "Audit failure information (if relevant)")
                                    errorMessage: Option[String],
                                    @(ApiModelProperty @field)(value = "Aggregated count of similar records")
                                    count: Int
                                   )
