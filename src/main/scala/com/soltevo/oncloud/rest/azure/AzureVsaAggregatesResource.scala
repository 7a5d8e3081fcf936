/*
 * Serves GET /azure/vsa/aggregates/{workingEnvironmentId} for Azure working environments and
 * returns that environment's aggregates without the root ones. Requests are allowed only when the
 * environment status is ON or INITIALIZING and the caller holds the aggregate get permission. The
 * work runs through sync on the suspended AsyncResponse, is checked by the injected
 * statusValidator, and its result is delivered with pipeContent.
 */
package com.soltevo.oncloud.rest.azure

import javax.ws.rs.{GET, Path, PathParam}
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest._
import com.soltevo.oncloud.flow.factory.VsaFlowFactory.flowByWe
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, BaseAggregatesResource}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@Path("/azure/vsa/aggregates")
@Api("/azure-vsa:aggregates")
@WeProviderType(weType = "AZURE")
class AzureVsaAggregatesResource extends BaseAggregatesResource {
  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves aggregates", response = classOf[AggregateResponse], responseContainer = "List")
  @RequiresStatus(values = Array("ON", "INITIALIZING"))
  @RequiresPermission(resource = "aggregate", action = "get")
  override def aggregates(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                          @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                          @Context statusValidator: CaptainValidator,
                          @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Seq[AggregateResponse] = (sync(ar) validate statusValidator() run {
    // Removes every aggregate whose isRoot is true from the result the flow yields, so one root
    // and two data aggregates come back as two entries.
    flowByWe(vsaWorkingEnvironment).aggregates().map(_.filter(!_.isRoot))
  }).pipeContent
}
