/*
 * Carries a tenant update from the REST layer, with its name, description and cost center typed as
 * pattern-validated values, and turns it into the domain Tenant model. Swagger annotations on the
 * fields document the request body.
 */
package com.soltevo.oncloud.rest.tenant

import com.soltevo.oncloud.rest.validation.PatternValidators.{String255, String500, TenantName}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.tenant.model
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

object UpdateTenantRequest {
	/**
	 * Each optional field is read through its first element, and an absent field becomes an empty
	 * string; working environments start empty and the NSS user name and password stay blank.
	 */
	def convert(tenantRequest: UpdateTenantRequest): model.Tenant = {
		model.Tenant(name = tenantRequest.name,
			description = tenantRequest.description.map(_._1).getOrElse(""),
			costCenter = tenantRequest.costCenter.map(_._1).getOrElse(""),
			workingEnvironments = Seq(),
			nssUserName = "",
			nssPassword = ""
		)
	}
}

@ApiModel("Tenant Request")
case class UpdateTenantRequest(@(ApiModelProperty @field)(value = "Tenant name") name: TenantName,
                               @(ApiModelProperty @field)(value = "Tenant description") description: Option[String500],
                               @(ApiModelProperty @field)(value = "Tenant cost center") costCenter: Option[String255])
