/*
 * Serves JSON under /costs: a POST finds a user by public id and has the cost facade update that
 * user's costs, answering with no content; a GET returns the facade's collected cost detail for
 * one working environment id. Both wrap their work in the async or sync helpers, which take a
 * validation or work step followed by a response mode.
 */
package com.soltevo.oncloud.rest.cost

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended

import scala.annotation.meta.field

import com.soltevo.oncloud.facade.CostFacade
import com.soltevo.oncloud.facade.CostFacadeImpl
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CostDetail
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.StorageDetail
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.WorkingEnvironmentCostResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.wordnik.swagger.annotations.Api
import com.wordnik.swagger.annotations.ApiModelProperty
import com.wordnik.swagger.annotations.ApiOperation
import com.wordnik.swagger.annotations.ApiParam
import com.wordnik.swagger.annotations.ApiResponse
import com.wordnik.swagger.annotations.ApiResponses

@Path("/costs")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/costs", description = "Cost calculation and retrieval operations")
class CostsResource extends BaseResource {
  /**
   * A def, not a val, so each use builds a fresh CostFacadeImpl; a subclass can override it to
   * supply another facade.
   */
  def costFacade: CostFacade = new CostFacadeImpl
  def makeUserDao(): UserDao = new UserDao

  @POST
  @Path("/process")
  @ApiResponses(Array(
    new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")))
  @ApiOperation(value = "Triggers an update of cost information")
  def updateCost(
    @ApiParam(value = "Public id of the user whose cost information is to be updated", required = true)userPublicIdWrapper: UserPublicIdWrapper,
    @Suspended ar: AsyncResponse): Unit = {
    async(ar).validate {
      // An unknown public id throws BadRequestException inside the validation step, which runs
      // before the update step.
      ctf(makeUserDao().getByPublicId(userPublicIdWrapper.userId).getOrElse(
        throw new BadRequestException("No user defined for id: " + userPublicIdWrapper.userId)))
    }.run { user =>
      // Receives the user produced by the validation step; noContent means the reply has no body.
      costFacade.updateCosts(user)
    }.noContent
  }

  @GET
  @ApiOperation(value = "Retrieves AWS cost information for a specific working environment", response = classOf[WorkingEnvironmentCostResponse])
  def workingEnvironmentCosts(
    @ApiParam(value = "Filter cost information for specified working environment", required = true) @QueryParam("workingEnvironmentId") workingEnvironmentId: String,
    @ApiParam(value = "", access = "internal", required = false) @Suspended ar: AsyncResponse): WorkingEnvironmentCostResponse = {
    // Uses sync rather than async, and pipeContent hands the facade's result on as the response
    // content.
    sync(ar).run {
      costFacade.collectCostDetail(workingEnvironmentId)
    }.pipeContent
  }

}

/**
 * Request body of the POST; userId holds the user's public id.
 */
case class UserPublicIdWrapper(@(ApiModelProperty @field)(value = "") userId: String)
case class CostResponse(
  @(ApiModelProperty @field)(value = "") storage: StorageDetail,
  @(ApiModelProperty @field)(value = "") costs: Seq[CostDetail])
