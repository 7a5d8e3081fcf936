/*
 * Holds immutable request payloads for audit groups and their records: opening a group, adding
 * records and action parameters, updating it and closing it. Every payload carries a requestId
 * that ties it to one group. Optional fields default to None, so callers set only the values they
 * know.
 */
package com.soltevo.oncloud.common.audit.model

import java.util.Date

case class AddAuditGroupRequest(requestId: String,
                                parentRequestId: Option[String],
                                date: Long,
                                actionName: String,
                                status: String,
                                methodPath: Option[String],
                                requestUri: Option[String],
                                version: String,
                                userId: Option[String],
                                userName: Option[String],
                                tenantId: Option[String],
                                tenantName: Option[String],
                                workingEnvironmentId: Option[String],
                                workingEnvironmentName: Option[String],
                                actionParameters: Option[String],
                                errorMessage: Option[String],
                                endDate: Option[Long])
object AddAuditGroupRequest {
  /**
   * This shorter form fills in only the identifying fields and leaves the rest empty. The user,
   * tenant, parent and working-environment fields and endDate are None, and date is 0 rather than
   * the current time.
   */
  def apply(methodPath: Option[String], requestId: String, status: String, actionName: String, version: String): AddAuditGroupRequest = {
    AddAuditGroupRequest(requestId, None, 0, actionName, status, methodPath, None, version, None, None, None, None, None, None, None, None, None)
  }
}
/**
 * Only requestId is required here, and an omitted status or other field stays None.
 */
case class CloseAuditGroupRequest(requestId: String,
                                  status: Option[String] = None,
                                  workingEnvironmentId: Option[String] = None,
                                  workingEnvironmentName: Option[String] = None,
                                  actionParameters: Option[String] = None,
                                  errorMessage: Option[String] = None)

/**
 * The default date is read when each instance is built, in epoch milliseconds. This differs from
 * the zero date that the short AddAuditGroupRequest apply sets.
 */
case class AddAuditGroupRecordRequest(requestId: String,
                                      date: Long = new Date().getTime,
                                      actionName: String,
                                      status: String,
                                      actionParameters: Option[String] = None,
                                      errorMessage: Option[String] = None)

/**
 * The parameters are a single raw String, linked to their group only through requestId.
 */
case class AddAuditActionParameters(requestId: String,
                                    parameters: String)

/**
 * This has the same fields and None defaults as CloseAuditGroupRequest.
 */
case class UpdateAuditGroupRequest(requestId: String,
                                   status : Option[String] = None,
                                   workingEnvironmentId: Option[String] = None,
                                   workingEnvironmentName: Option[String] = None,
                                   actionParameters: Option[String] = None,
                                   errorMessage: Option[String] = None)
