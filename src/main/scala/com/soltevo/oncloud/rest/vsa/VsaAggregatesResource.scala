/*
 * Exposes the shared aggregate endpoints of BaseAggregatesResource under /vsa/aggregates, marked
 * as the AWS provider variant.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs.Path

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.aggregate.model.BaseAggregatesResource
import com.wordnik.swagger.annotations.Api

@WeProviderType(weType = "AWS")
@Api(value = "/vsa:aggregates")
@Path(value = "/vsa/aggregates")
class VsaAggregatesResource extends BaseAggregatesResource
