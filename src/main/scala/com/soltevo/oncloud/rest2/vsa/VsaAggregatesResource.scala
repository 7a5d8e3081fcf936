/*
 * Exposes REST endpoints under /vsa/aggregates that list, create, delete and add disks to
 * aggregates of a VSA working environment. Each handler hands the work to a lazily built
 * VsaAggregateOperations. The working environment and the CaptainValidator come in through JAX-RS
 * context injection rather than from the id parameters. Each request is suspended into an
 * AsyncResponse that the BaseResource sync or async builders complete. The mutating handlers
 * require the aggregate permission and an ON status, and chain a validate block ahead of a run
 * block that ends in noContent.
 */
package com.soltevo.oncloud.rest2.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.operations.aggregates.VsaAggregateOperations
import com.soltevo.oncloud.rest.aggregate.model._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest2.validation.PatternValidators.AggregateName
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.soltevo.oncloud.rest2.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field

@Path("/vsa/aggregates")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/vsa:aggregates")
class VsaAggregatesResource extends BaseResource {
  /**
   * Built on first access, then shared by every handler of this resource instance.
   */
  lazy val aggregateOperations: VsaAggregateOperations = new VsaAggregateOperations

  @GET
  @ApiOperation(value = "Retrieves aggregates", response = classOf[AggregateResponse], responseContainer = "List")
  @RequiresPermission(resource = "aggregate", action = "get")
  def aggregates(
                  @QueryParam("workingEnvironmentId") @ApiParam(value = "Filter aggregates by this working environment", required = true) workingEnvironmentId: String,
                  @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                  @ApiParam(access = "internal") @Suspended ar: AsyncResponse
                ): Seq[AggregateResponse] = {
    // Listing uses the sync builder with no validation step, and the operations result is piped to
    // the suspended response through pipeContent.
    sync(ar) run {
      aggregateOperations.aggregatesSafe(vsaWorkingEnvironment)
    } pipeContent ()
  }

  @POST
  @ApiOperation(value = "Creates a new aggregate")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "aggregate", action = "create")
  def createAggregate(
                       @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                       @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                       @Context statusValidator: CaptainValidator,
                       @ApiParam(value = "Create Aggregate Request", required = true) request: VsaAggregateCreateRequest
                     ): Unit = {
    // Validation is given the CaptainValidator itself rather than its result. The two calls take
    // disk size and disk count in opposite order: validation takes size then count, creation takes
    // count then size.
    async(ar) validate {
      aggregateOperations.validateCreateVsaAggregate(vsaWorkingEnvironment, request.name, request.diskSize, request.numberOfDisks, statusValidator)
    } run {
      aggregateOperations.createVsaAggregate(vsaWorkingEnvironment, request.name, request.numberOfDisks, request.diskSize)
    } noContent()
  }

  @DELETE
  @Path("/{workingEnvironmentId}/{aggregateName}")
  @ApiOperation(value = "Deletes an existing aggregate")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "aggregate", action = "delete")
  def deleteAggregate(
                       @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                       @PathParam("aggregateName") aggregateName: String,
                       @Context we: VsaWorkingEnvironment,
                       @Context statusValidator: CaptainValidator,
                       @ApiParam(access = "internal") @Suspended ar: AsyncResponse
                     ): Unit = {
    // Here the status check is invoked and its result passed in. The AggregateResponse that
    // deleteValidation yields is the value handed to the run block, so deleteAction works on that
    // validated aggregate.
    async(ar) validate {
      aggregateOperations.deleteValidation(we, aggregateName, statusValidator())
    } run { aggregateResponse: AggregateResponse =>
      aggregateOperations.deleteAction(we, aggregateResponse)
    } noContent()
  }

  @POST
  @Path("/{workingEnvironmentId}/{aggregateName}/disks")
  @ApiOperation(value = "Adds disks to an existing aggregate")
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "aggregate", action = "add_disks")
  def addDisksToAggregate(
                           @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                           @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                           @PathParam("aggregateName") aggregateName: String,
                           @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                           @Context statusValidator: CaptainValidator,
                           @ApiParam(value = "Add Disk to Aggregate Request", required = true) request: AddDisksToAggregateRequest
                         ): Unit = {
    // The only validation is the status check itself. The aggregate name from the path and the
    // requested disk count go to the operation without any check in this method.
    async(ar) validate {statusValidator()} run {
      aggregateOperations.addDisksToVsaAggregate(vsaWorkingEnvironment, aggregateName, request.numberOfDisks)
    } noContent()
  }
}


/**
 * JSON body for aggregate creation. The name is typed with the AggregateName pattern validator.
 * numberOfDisks is a boxed Java Integer, so a count missing from the body may reach the operations
 * as null.
 */
@ApiModel(value = "VSA Aggregate Create Request")
case class VsaAggregateCreateRequest(
                                      @(ApiModelProperty @field) name: AggregateName,
                                      @(ApiModelProperty @field) workingEnvironmentId: String,
                                      @(ApiModelProperty @field) numberOfDisks: Integer,
                                      @(ApiModelProperty @field) diskSize: Capacity
                                    )
