/*
 * Case class holding one audit record row, as a BaseEntity.
 */
package com.soltevo.oncloud.common.audit.model

import com.soltevo.oncloud.common.db.model._

/**
 * Only auditGroupId, actionParameters and errorMessage may be absent; status is plain text, which
 * status2String can supply from an AuditActionStatus.
 */
case class AuditGroupRecord(id: Int,
                            publicId: String,
                            auditGroupId: Option[Int],
                            date: Long,
                            actionName: String,
                            status: String,
                            actionParameters: Option[String],
                            errorMessage: Option[String]) extends BaseEntity
