/*
 * Audit action statuses, plus an implicit conversion so they can be passed as Strings.
 */
package com.soltevo.oncloud.common.audit

package object model {

  object AuditActionStatus {
    sealed trait AuditActionStatus
    case object Success extends AuditActionStatus
    case object Failed extends AuditActionStatus
    case object Received extends AuditActionStatus
  }

  /**
   * A case object's toString is its name, so Failed becomes "Failed".
   */
  implicit def status2String(status: AuditActionStatus.AuditActionStatus): String = status.toString

}
