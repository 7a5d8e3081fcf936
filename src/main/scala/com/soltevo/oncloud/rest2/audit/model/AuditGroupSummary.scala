/*
 * Turns an audit group into its REST summary model, copying the group's fields and collapsing runs
 * of similar records into single entries with a count. `apply` maps an `AuditGroup` field by field
 * and passes its `sortedRecords` through `removeDuplicateRecords`. That method orders records
 * newest first, gathers each run of matching neighbours into a group, and emits one summary record
 * per group. The `@field` meta-annotation places the Swagger annotations on the underlying fields.
 */
package com.soltevo.oncloud.rest2.audit.model

import java.util.Date

import com.soltevo.oncloud.audit.{AuditGroup, AuditGroupRecord}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Audit Group Summary") 
case class AuditGroupSummary(
  
   @(ApiModelProperty @field)(value = "Audit group public ID") val id: String, 
   @(ApiModelProperty @field)(value = "Request ID of action associated with audit group") val requestId: String, 
   @(ApiModelProperty @field)(value = "Start date") val startDate: Date, 
   @(ApiModelProperty @field)(value = "End date") val endDate: Date, 
   @(ApiModelProperty @field)(value = "Audit group name") val actionName: String, 
   @(ApiModelProperty @field)(value = "Audit group status") val status: String, 
   @(ApiModelProperty @field)(value = "Name of user who performed the action") val userName: String, 
   @(ApiModelProperty @field)(value = "Name of tenant") val tenantName: String, 
   @(ApiModelProperty @field)(value = "Name of working environment related to the user action") val workingEnvironmentName: String,
   @(ApiModelProperty @field)(value = "Parameters of the user action") val actionParameters: String,
   @(ApiModelProperty @field)(value = "List of audit records") val records: Seq[AuditGroupSummaryRecord], 
   @(ApiModelProperty @field)(value = "Audit failure information (if relevant)") val errorMessage: String = null,
   @(ApiModelProperty @field)(value = "Version of OCCM used to create this audit") val version: String
 )

object AuditGroupSummary {
  
  def apply(group: AuditGroup): AuditGroupSummary = 
    AuditGroupSummary(
        group.publicId, 
        group.requestId, 
        group.startDate, 
        group.endDate, 
        group.actionName, 
        group.status, 
        group.userName, 
        group.tenantName, 
        group.workingEnvironmentName, 
        group.actionParameters,
        removeDuplicateRecords(group.sortedRecords),
        group.errorMessage, 
        group.version)
        
   // An empty input yields an empty result, and every group it builds holds at least one record.
   def removeDuplicateRecords(records: Seq[AuditGroupRecord]): Seq[AuditGroupSummaryRecord] = {
     // A record is compared only with the last record of the last group, which is the record just
     // before it in sorted order. With no groups yet the result is false, so the first record
     // always opens a group.
     def similarToLastGroup(groups: Seq[Seq[AuditGroupRecord]], record: AuditGroupRecord): Boolean = 
       groups.lastOption.map(_.last).fold(false)(fromGroup =>
         fromGroup.actionName == record.actionName && 
             fromGroup.status == record.status && 
             fromGroup.actionParameters == record.actionParameters && 
             fromGroup.errorMessage == record.errorMessage)
     
     def appendToLastGroup(groups: Seq[Seq[AuditGroupRecord]], record: AuditGroupRecord): Seq[Seq[AuditGroupRecord]] = 
       // `groups.last` is reached only after `similarToLastGroup` returned true, which needs at
       // least one group.
       groups.dropRight(1) :+ (groups.last :+ record)
     
     def inNewGroup(groups: Seq[Seq[AuditGroupRecord]], record: AuditGroupRecord): Seq[Seq[AuditGroupRecord]] =
       groups :+ List(record)

     // Sorting puts records in descending time order, so only records that sit next to each other
     // can merge.
     records
       // sort new to old
       .sortWith((a, b) => a.date.getTime.compareTo(b.date.getTime) > 0)
       .foldLeft(Seq.empty[Seq[AuditGroupRecord]])((groups, record) => {
         // Example: records sorted as A, A, B, A become groups [A, A], [B], [A]. The final A is
         // not merged because B separates it.
         if (similarToLastGroup(groups, record)) appendToLastGroup(groups, record) else inNewGroup(groups, record)
       })
       .map(v => AuditGroupSummaryRecord(
           // take the last id (oldest) for aggregated records as id
           v.last.publicId, 
           v.last.date, 
           v.last.actionName, 
           v.last.status, 
           v.last.actionParameters, 
           v.last.errorMessage, 
           v.size))
   }
}

/**
 * One entry per run of similar records. Its id and date come from the oldest record of the run,
 * and `count` is the run's length.
 */
@ApiModel(value = "Audit Group Summary Record") 
case class AuditGroupSummaryRecord(
  @(ApiModelProperty @field)(value = "Audit record public ID") val id: String, 
  @(ApiModelProperty @field)(value = "Date") val date: Date, 
  @(ApiModelProperty @field)(value = "Action") val actionName: String, 
  @(ApiModelProperty @field)(value = "Status") val status: String, 
  @(ApiModelProperty @field)(value = "Action parameters") val parameters: String, 
  @(ApiModelProperty @field)(value = "Audit failure information (if relevant)") val errorMessage: String = null,
  @(ApiModelProperty @field)(value = "Aggregated count of similar records") val count: Int
)
