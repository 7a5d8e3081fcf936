/*
 * Serves the inherited BaseAggregatesResource endpoints under /aws/ha/aggregates and marks them
 * with WeProviderType AWSHA.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs.Path

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.aggregate.model.BaseAggregatesResource
import com.wordnik.swagger.annotations.Api

@Path("/aws/ha/aggregates")
@Api(value = "/aws-ha:aggregates")
@WeProviderType(weType = "AWSHA")
class AwsHaAggregatesResource extends BaseAggregatesResource
