/*
 * Request bodies for initial setup: a full request carrying tenant, user, site, company, proxy and
 * two auto flags, and a narrower one for the volume view.
 */
package com.soltevo.oncloud.rest.setup.model

import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rest.tenant.AddTenantRequest
import com.soltevo.oncloud.rest.user.model.UserRequest
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.wordnik.swagger.annotations.ApiModel

/**
 * Setup request
 */
object SetupRequest {
  /**
   * Each overload, chosen by argument type, fills one part and leaves every other reference null
   * and both flags false, so consumers must null-check.
   */
  def apply(proxyUrl: ProxyUri) = new SetupRequest(null, null, null, null, proxyUrl, false, false)

  def apply(tenantRequest: AddTenantRequest) = new SetupRequest(tenantRequest, null, null, null, null, false, false)

  def apply(userRequest: UserRequest) = new SetupRequest(null, userRequest, null, null, null, false, false)
}

@ApiModel("Setup Request")
case class SetupRequest(tenantRequest: AddTenantRequest,
                        userRequest: UserRequest,
                        site: String255,
                        company: StringAtLeast2,
                        proxyUrl: ProxyUri,
                        autoVsaCapacityManagement: Boolean,
                        autoUpgrade: Boolean)

/**
 * Like SetupRequest, but with no tenant, site or capacity-management flag.
 */
@ApiModel("Volume View Setup Request")
case class VolumeViewSetupRequest(userRequest: UserRequest,
                                  company: StringAtLeast2,
                                  proxyUrl: ProxyUri,
                                  autoUpgrade: Boolean)
