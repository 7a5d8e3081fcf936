/*
 * Serves a JSON GET endpoint that lists aggregates for the on-prem working environment injected
 * from the request context, once the caller holds the aggregate get permission. The resource
 * delegates the lookup to a lazily built operations object. The lookup runs inside the sync helper
 * bound to the suspended response. Each Aggregate the operations return is mapped into an
 * OnPremAggregateResponse by its companion apply.
 */
package com.soltevo.oncloud.rest.onprem

import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.aggregates.OnPremAggregateOperations
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rs.RequiresPermission
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Aggregate
import com.wordnik.swagger.annotations.{Api, ApiModel, ApiModelProperty, ApiOperation, ApiParam}
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import javax.ws.rs.{Consumes, GET, Path, Produces, QueryParam}

import scala.annotation.meta.field

@Path("/onprem/aggregates") @Consumes(Array("application/json")) @Produces(Array("application/json"))
@Api(value="/onprem:aggregates")
class OnPremAggregatesResource extends BaseResource {

  /**
   * Built on first use, so a resource instance that never serves a list never constructs the
   * operations object.
   */
  lazy val aggregateOperations = new OnPremAggregateOperations

  @GET
  @ApiOperation(value = "Retrieves aggregates", response = classOf[OnPremAggregateResponse], responseContainer = "List" )
  @RequiresPermission(resource = "aggregate", action = "get")
  def list(
            @ApiParam(required = true, value = "Filter aggregates by this working environment") @QueryParam("workingEnvironmentId") workingEnvironmentId: String
          , @Context onpremWorkingEnvironment: OnPremWorkingEnvironment
          , @ApiParam(required = false, access = "internal") @Suspended ar: AsyncResponse
          ): Seq[OnPremAggregateResponse] = {
    // The result goes through the sync helper tied to the suspended AsyncResponse rather than
    // being returned directly.
    sync(ar).run {
      aggregateOperations.aggregates(onpremWorkingEnvironment)
    }.pipeContent
  }

}

object OnPremAggregateResponse {
  // capacities are converted by the implicit conversion in Capacity's companion
  def apply(aggr: Aggregate): OnPremAggregateResponse = {
    // Arguments are positional and must keep the case class order: name, total capacity, available
    // capacity, state.
    OnPremAggregateResponse(aggr.name, aggr.totalCapacity, aggr.availableCapacity, aggr.state)
  }
}

@ApiModel(value = "OnPrem Aggregate Response")
case class OnPremAggregateResponse (
    @(ApiModelProperty @field) val name: String
  , @(ApiModelProperty @field) val totalCapacity: Capacity
  , @(ApiModelProperty @field) val availableCapacity: Capacity
  , @(ApiModelProperty @field) val state: String
)
