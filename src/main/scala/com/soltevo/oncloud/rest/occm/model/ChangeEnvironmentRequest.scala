/*
 * Immutable request holding a single environment name as a string.
 */
package com.soltevo.oncloud.rest.occm.model

case class ChangeEnvironmentRequest(environment: String)
