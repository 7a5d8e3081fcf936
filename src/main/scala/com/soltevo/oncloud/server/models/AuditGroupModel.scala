/*
 * Maps the audit_group table through Slick to the AuditGroup case class, one row per audited
 * request with its action, user, tenant, working environment and outcome. The id and publicId
 * columns come from BaseTable, and the columns declared here complete the row. Option columns are
 * nullable and read back as None for SQL NULL.
 */
package com.soltevo.oncloud.server.models

import com.soltevo.oncloud.common.audit.model.{AuditGroup}
import com.soltevo.oncloud.common.db.model.BaseTable
import slick.driver.MySQLDriver.api._
import slick.lifted.ProvenShape

class AuditGroupModel(tag: Tag) extends BaseTable[AuditGroup](tag, "audit_group") {

  def requestId = column[String]("request_id")

  def startDate = column[Long]("start_date")

  def endDate = column[Option[Long]]("end_date", O.Nullable)

  def actionName = column[String]("action_name")

  def status = column[Option[String]]("status", O.Nullable)

  def userName = column[Option[String]]("user_name", O.Nullable)

  def userId = column[Option[String]]("user_id", O.Nullable)

  def tenantName = column[Option[String]]("tenant_name", O.Nullable)

  def tenantId = column[Option[String]]("tenant_id", O.Nullable)

  def workingEnvironmentName = column[Option[String]]("working_environment_name", O.Nullable)

  def workingEnvironmentId = column[Option[String]]("working_environment_id", O.Nullable)

  def actionParameters = column[Option[String]]("action_parameters", O.Nullable)

  def errorMessage = column[Option[String]]("error_message", O.Nullable)

  def requestUri = column[Option[String]]("request_uri", O.Nullable)

  def version = column[String]("version")

  def parentId = column[Option[Int]]("parent_id", O.Nullable)

  def methodPath = column[Option[String]]("method_path", O.Nullable)

  /**
   * The tuple order must match AuditGroup's constructor parameters exactly, because tupled builds
   * the case class by position and unapply splits it back for inserts; adding a column means
   * changing both.
   */
  override def * : ProvenShape[AuditGroup] =
    (id, publicId, requestId, startDate, endDate, actionName, status, userName, userId, tenantName, tenantId,
      workingEnvironmentName, workingEnvironmentId, actionParameters, errorMessage, requestUri, version, parentId,
      methodPath) <> (AuditGroup.tupled, AuditGroup.unapply)
}
