/*
 * Defines the request body for adding a tenant and turns it into a tenant model entity, with
 * missing optional text becoming empty strings. NSS credentials are written onto the built tenant
 * afterwards, and only when the nested keys object is present.
 */
package com.soltevo.oncloud.rest2.tenant

import com.soltevo.oncloud.rest2.validation.PatternValidators.TenantName
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

object AddTenantRequest {
  def convert(tenantRequest: AddTenantRequest): Tenant = {
    // For example, description None and costCenter Some("CC1") give Tenant(name, "", "CC1").
    val tenant = Tenant(tenantRequest.name, tenantRequest.description.getOrElse(""), tenantRequest.costCenter.getOrElse(""))
    // When nssKeys is None, the fold's first branch does nothing, so the NSS fields keep whatever
    // the Tenant constructor gave them.
    tenantRequest.nssKeys.fold()(keys => {
      tenant.nssUsername = keys.nssUserName.getOrElse("")
      tenant.nssPassword = keys.nssPassword.getOrElse("")
    })
    tenant
  }
}

@ApiModel(value = "Add Tenant Request")
case class AddTenantRequest(@(ApiModelProperty @field)(value = "Tenant name") name: TenantName,
                            @(ApiModelProperty @field)(value = "Tenant description") description: Option[String],
                            @(ApiModelProperty @field)(value = "Tenant cost center") costCenter: Option[String],
                            @(ApiModelProperty @field)(value = "NSS keys") nssKeys: Option[SetNssKeysRequest])

/**
 * Each credential is optional on its own, so sending only a username sets the password to "".
 */
@ApiModel(value = "Set NSS Keys Request")
case class SetNssKeysRequest(@(ApiModelProperty @field)(value = "NSS username") nssUserName: Option[String],
                             @(ApiModelProperty @field)(value = "NSS password") nssPassword: Option[String])
