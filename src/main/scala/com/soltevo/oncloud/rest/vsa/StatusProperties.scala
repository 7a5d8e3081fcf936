/*
 * Turns an extended working-environment status into a flat record holding the status as text, its
 * error message, failure causes and optional extended reason; implicit conversions apply this to
 * single or optional statuses.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.workingenvironment.model.status.{FailureCauses, WorkingEnvironmentStatusExtended}

case class StatusProperties (status: String, message: String, failureCauses: FailureCauses = FailureCauses(), extendedFailureReason: Option[String] = None)

object StatusProperties {
    implicit def toStatusProperties(statusExtended: WorkingEnvironmentStatusExtended): StatusProperties = {
        StatusProperties(statusExtended.status.toString, statusExtended.errMsg, statusExtended.failureCauses, statusExtended.extendedFailureReason)
    }

    /**
     * A None status maps to None, never to an empty record.
     */
    implicit def toStatusPropertiesOption(statusExtended: Option[WorkingEnvironmentStatusExtended]): Option[StatusProperties] = {
        statusExtended.map(s => StatusProperties(s.status.toString, s.errMsg, s.failureCauses, s.extendedFailureReason))
    }
}
