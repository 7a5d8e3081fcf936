/*
 * Holds one environment string as a request body, unvalidated here.
 */
package com.soltevo.oncloud.rest2.occm.model

case class ChangeEnvironmentRequest(
    environment: String
)
