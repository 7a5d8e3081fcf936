/*
 * Immutable value wrapping the single status string of a support registration.
 */
package com.soltevo.oncloud.rest.vsa

case class SupportRegistrationResponse(status: String)
