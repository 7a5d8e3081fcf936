/*
 * Pairs a working-environment status with an error message, failure-cause flags and an optional
 * reason; a plain status converts implicitly, and presets mark single causes.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

object WorkingEnvironmentStatusExtended {
    /**
     * With this import in scope, a bare status fills an extended slot with an empty message, no
     * causes and no reason.
     */
    implicit def toExtended(status: WorkingEnvironmentStatus) = WorkingEnvironmentStatusExtended(status)
}
case class WorkingEnvironmentStatusExtended(
                                             status: WorkingEnvironmentStatus,
                                             errMsg: String = "",
                                             failureCauses: FailureCauses = FailureCauses(),
                                             extendedFailureReason: Option[String] = None)

object FailureCauses {
    /**
     * Arguments are positional, so this sets only noCloudProviderConnection.
     */
    val noCloudProviderConnection = FailureCauses(false, true)
    val invalidOntapCredentials = FailureCauses(true, false)
    val invalidCloudProviderCredentials = FailureCauses(false, false, true)
}

case class FailureCauses(
                         invalidOntapCredentials: Boolean = false,
                         noCloudProviderConnection: Boolean = false,
                         invalidCloudProviderCredentials: Boolean = false
                         ) {
    /**
     * True for either cloud-provider flag; invalidOntapCredentials alone yields false.
     */
    def CloudProviderFailure() = noCloudProviderConnection || invalidCloudProviderCredentials
}
