/*
 * Exposes create, list, delete and add-disks operations on aggregates of a working environment
 * over JSON, plus the request body used to create one. Each endpoint gets its flow from flowByWe
 * with the injected VsaWorkingEnvironment, runs a validation step, and only then runs the
 * operation. The create, delete and add-disks calls go through async and answer with no content.
 * Listing goes through sync and pipes the flow's result back as the response body. Each method is
 * tagged with the working-environment statuses and the permission it requires.
 */
package com.soltevo.oncloud.rest.aggregate.model

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.flow.factory.VsaFlowFactory._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.validation.PatternValidators.AggregateName
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus, SingleTask}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty, ApiOperation, ApiParam}

import scala.annotation.meta.field

/**
 * The JSON consume and produce media types set here apply to every endpoint in the class.
 */
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
class BaseAggregatesResource extends BaseResource {

  @POST
  @ApiOperation(
    value = "Creates a new aggregate")
  /**
   * Creating needs status ON, while listing also accepts INITIALIZING and DEGRADED.
   */
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "aggregate", action = "create")
  @SingleTask
  def createAggregate(
               @ApiParam(access = "internal")@Suspended ar:AsyncResponse,
               @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
               @Context statusValidator: CaptainValidator,
               @ApiParam(value = "Create Aggregate Request", required = true) request: VsaAggregateCreateRequest) = {
    // The validation is built from the request and the status validator's result, and the
    // validation step comes before run.
    async(ar)
      .validate(flowByWe(vsaWorkingEnvironment).createAggregateValidation(request, statusValidator()))
      .run(flowByWe(vsaWorkingEnvironment).createAggregate(request))
      .noContent()
  }

  @GET
  @ApiOperation(
    value = "Retrieves aggregates",
    response = classOf[AggregateResponse],
    responseContainer = "List")
  /**
   * Listing is accepted in more states than the calls that change aggregates, so it stays usable
   * while the environment is initializing or degraded.
   */
  @RequiresStatus(values = Array("ON", "INITIALIZING", "DEGRADED"))
  @RequiresPermission(resource = "aggregate", action = "get")
  def aggregates(
                  @QueryParam("workingEnvironmentId")@ApiParam("Public Id of working environment") workingEnvironmentId: String,
                  @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                  @Context statusValidator: CaptainValidator,
                  @ApiParam(access = "internal")@Suspended ar:AsyncResponse) = {
    // root aggregates are left out of the listing
    sync(ar)
      .validate(statusValidator())
      .run(flowByWe(vsaWorkingEnvironment).aggregates() map { _.filter(!_.isRoot) })
      .pipeContent()
  }

  @DELETE
  @Path("/{workingEnvironmentId}/{aggregateName}")
  @ApiOperation(
    value = "Deletes an existing aggregate")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "aggregate", action = "delete")
  def deleteAggregate(
               @PathParam("workingEnvironmentId")@ApiParam("Public Id of working environment") workingEnvironmentId: String,
               @PathParam("aggregateName")@ApiParam("Name of aggregate to be deleted") aggregateName: String,
               @Context we: VsaWorkingEnvironment,
               @Context statusValidator: CaptainValidator,
               @ApiParam(access = "internal")@Suspended ar:AsyncResponse) = {
    // The validation step looks up the aggregate by name, and run receives the AggregateResponse
    // it produces. The delete therefore acts on the aggregate found during validation, not on the
    // raw path string.
    async(ar)
      .validate(flowByWe(we).deleteAggregateValidation(aggregateName, statusValidator()))
      .run { aggregateResponse: AggregateResponse =>
        flowByWe(we).deleteAggregate(aggregateResponse)
      }
      .noContent
  }

	@POST
	@Path("/{workingEnvironmentId}/{aggregateName}/disks")
	@ApiOperation(
		value = "Adds disks to an existing aggregate")
	@RequiresStatus(values = Array("ON"))
	@RequiresPermission(resource = "aggregate", action = "add_disks")
	def addDisksToAggregate(
		@ApiParam(access = "internal")@Suspended ar:AsyncResponse,
		@PathParam("workingEnvironmentId")@ApiParam("Public Id of working environment") workingEnvironmentId: String,
		@PathParam("aggregateName")@ApiParam("Name of aggregate to be updated") aggregateName :String,
		@Context vsaWorkingEnvironment: VsaWorkingEnvironment,
		@Context statusValidator: CaptainValidator,
		@ApiParam(value = "Add disk to aggregate request", required = true) request: AddDisksToAggregateRequest) ={
		// Only numberOfDisks goes through validation. The aggregateName path value is passed
		// straight to addDisksToVsaAggregate.
		async(ar).validate(flowByWe(vsaWorkingEnvironment).addDisksToAggregateValidation(request.numberOfDisks,statusValidator()))
			.run(flowByWe(vsaWorkingEnvironment).addDisksToVsaAggregate(aggregateName, request.numberOfDisks))
			.noContent()
	}

}

@ApiModel(value = "ONTAP Cloud Aggregate Create Request")
case class VsaAggregateCreateRequest(
  @(ApiModelProperty @field) name: AggregateName,

  @(ApiModelProperty @field) workingEnvironmentId: String,

  @(ApiModelProperty @field) numberOfDisks: Integer,

  @(ApiModelProperty @field) diskSize: Capacity,

  @(ApiModelProperty @field) homeNode: Option[String] = None,

  @(ApiModelProperty @field) providerVolumeType: Option[String] = None
  )

@ApiModel(value = "Add Disks To Aggregate Request")
case class AddDisksToAggregateRequest(
  @(ApiModelProperty @field)("Number of disks to add") numberOfDisks: Integer
  )
