/*
 * Pairs a numeric mediator status code with its readable message.
 */
package com.soltevo.oncloud.rest.vsa

case class MediatorStatus(statusCode: Int,
                          statusMessage: String)
