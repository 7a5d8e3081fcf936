/*
 * The audit record of one simplicator call as SimpleAuditService hands it to doAudit: the action,
 * whether it succeeded, the scrubbed description of its parameters and result, and on failure the
 * error message.
 */
package com.soltevo.oncloud.simplicator.audit

object LoggingAuditService {

  case class LoggingAudit(action: String, status: Boolean, description: String, errorDescription: String = "")
}
