/*
 * The request bodies of the active-directory endpoints (kept apart from the resource, so the
 * active-directory service client that takes the connection check can be built without the REST
 * resource).
 */
package com.soltevo.oncloud.rest.activeDirectory

import scala.annotation.meta.field

import com.soltevo.oncloud.rest.validation.PatternValidators.{Fqdn, StringNotEmpty255}
import com.wordnik.swagger.annotations.ApiModelProperty

case class ActiveDirectoryCreateRequest(@(ApiModelProperty @field)(value = "connection name", required = true) name: StringNotEmpty255,
                                        @(ApiModelProperty @field)(value = "host", required = true) host: Fqdn,
                                        @(ApiModelProperty @field)(value = "port", dataType = "Int", required = true) port: Integer)

case class ActiveDirectoryUpdateRequest(name: Option[String] = None, host: Option[String] = None, port: Option[Integer] = None)

case class ActiveDirectoryCheckConnectionRequest(@(ApiModelProperty @field)(value = "host", required = true) host: Fqdn,
                                                 @(ApiModelProperty @field)(value = "port", dataType = "Int", required = true) port: Integer,
                                                 @(ApiModelProperty @field)(value = "user name", required = true) userName: String,
                                                 @(ApiModelProperty @field)(value = "password", required = true) password: String)
