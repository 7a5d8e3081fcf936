/*
 * Maps the audit_group_record table through Slick to AuditGroupRecord. Here the action name and
 * status are required, while audit_group_id, the parameters and the error message may be NULL.
 */
package com.soltevo.oncloud.server.models

import com.soltevo.oncloud.common.audit.model.AuditGroupRecord
import com.soltevo.oncloud.common.db.model.BaseTable
import slick.driver.MySQLDriver.api._
import slick.lifted.ProvenShape

class AuditGroupRecordModel(tag: Tag) extends BaseTable[AuditGroupRecord](tag, "audit_group_record") {
  def auditGroupId = column[Option[Int]]("audit_group_id", O.Nullable)

  def date = column[Long]("date")

  def actionName = column[String]("action_name")

  def status = column[String]("status")

  def actionParameters = column[Option[String]]("action_parameters", O.Nullable)

  def errorMessage = column[Option[String]]("error_message", O.Nullable)

  /**
   * The mapping is positional, so the tuple must follow AuditGroupRecord's constructor order,
   * starting with id and publicId from BaseTable.
   */
  override def * : ProvenShape[AuditGroupRecord] =
    (id, publicId, auditGroupId, date, actionName, status, actionParameters, errorMessage) <>
      (AuditGroupRecord.tupled, AuditGroupRecord.unapply)
}
