/*
 * Flattens an extended status into a status string, message and failure causes; companion
 * implicits convert either a bare extended status or an Option of one.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.workingenvironment.model.status.FailureCauses
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

case class StatusProperties(status: String, message: String, failureCauses: FailureCauses = new FailureCauses)

object StatusProperties {
  implicit def toStatusProperties(statusExtended: WorkingEnvironmentStatusExtended): StatusProperties = StatusProperties(statusExtended.status.toString,statusExtended.errMsg,statusExtended.failureCauses)
  /**
   * None maps to None; Some converts like the form above.
   */
  implicit def toStatusPropertiesOption(statusExtended: Option[WorkingEnvironmentStatusExtended]): Option[StatusProperties] = statusExtended.map(s=>StatusProperties(s.status.toString,s.errMsg,s.failureCauses))
}
