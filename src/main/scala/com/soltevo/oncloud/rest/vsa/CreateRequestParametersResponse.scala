/*
 * Response carrying an optional map of named parameters whose values may be of any type.
 */
package com.soltevo.oncloud.rest.vsa

case class CreateRequestParametersResponse(parameters: Option[Map[String, Any]])
