/*
 * Turns a REST add-tenant payload into a Tenant model: convert copies the request's values into a
 * new Tenant, then sets its NSS credential fields after construction.
 */
package com.soltevo.oncloud.rest.tenant

import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

object AddTenantRequest {
  def convert(tenantRequest: AddTenantRequest): Tenant = {
    // An absent description or cost center becomes an empty string; a present one contributes its
    // first element.
    val tenant = Tenant(
      tenantRequest.name,
      tenantRequest.description.map(_._1).getOrElse(""),
      tenantRequest.costCenter.map(_._1).getOrElse("")
    )

    // With no NSS keys the credential fields keep their constructed values; with keys, a missing
    // username or password is stored as an empty string.
    tenantRequest.nssKeys.fold(()) { keys =>
      tenant.nssUsername = keys.nssUserName.getOrElse("")
      tenant.nssPassword = keys.nssPassword.getOrElse("")
    }
    tenant
  }
}

@ApiModel(value = "Add Tenant Request")
case class AddTenantRequest(
                             @(ApiModelProperty @field)(value = "Tenant name")
                             name: TenantName,

                             @(ApiModelProperty @field)(value = "Tenant description")
                             description: Option[String500],

                             @(ApiModelProperty @field)(value = "Tenant cost center")
                             costCenter: Option[String255],

                             @(ApiModelProperty @field)(value = "NSS keys")
                             nssKeys: Option[SetNssKeysRequest]
                           )

/**
 * Each credential is optional on its own, so a request may carry one without the other.
 */
@ApiModel(value = "Set NSS Keys Request")
case class SetNssKeysRequest(
                              @(ApiModelProperty @field)(value = "NSS username")
                              nssUserName: Option[String],

                              @(ApiModelProperty @field)(value = "NSS password")
                              nssPassword: Option[String]
                            )
