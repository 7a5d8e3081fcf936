/*
 * Shared Slick table queries for audit groups and their records.
 */
package com.soltevo.oncloud.server.db

import com.soltevo.oncloud.server.models.{AuditGroupModel, AuditGroupRecordModel}
import slick.lifted.TableQuery

object Audit {
  val audits = TableQuery[AuditGroupModel]
  val auditGroupRecords = TableQuery[AuditGroupRecordModel]
}
