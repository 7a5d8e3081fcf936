/*
 * Holds a tenant update body with a required name and an optional description and cost center, and
 * converts it into the tenant model.
 */
package com.soltevo.oncloud.rest2.tenant

import com.soltevo.oncloud.rest2.validation.PatternValidators.TenantName
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field

@ApiModel("Tenant Request")
case class UpdateTenantRequest(@(ApiModelProperty @field)(value = "Tenant name")
                               name: TenantName,
                               @(ApiModelProperty @field)(value = "Tenant description")
                               description: Option[String],
                               @(ApiModelProperty @field)(value = "Tenant cost center")
                               costCenter: Option[String])

object UpdateTenantRequest {

  /**
   * A missing description or cost center becomes an empty string, so None for description gives
   * "".
   */
  def convert(tenantRequest: UpdateTenantRequest): com.soltevo.oncloud.tenant.model.Tenant = {
    // Working environments start empty and the NSS credentials are blank, because the request
    // carries none of them.
    com.soltevo.oncloud.tenant.model.Tenant(
      name = tenantRequest.name,
      description = tenantRequest.description.getOrElse(""),
      costCenter = tenantRequest.costCenter.getOrElse(""),
      workingEnvironments = Seq(),
      nssUserName = "",
      nssPassword = "")
  }
}
