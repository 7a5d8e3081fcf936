/*
 * Exposes JSON REST endpoints under /costs that hand cost work to a cost facade. POST
 * /costs/process reads a user public id from the request body, looks the user up, passes the found
 * user on to have their costs updated, and replies asynchronously with no content. GET /costs
 * collects cost details for one working environment given as a query parameter and pipes them into
 * the response. The case classes below give the request body's shape and a storage-plus-costs
 * response shape.
 */
package com.soltevo.oncloud.rest2.cost

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.facade.{CostFacade, CostFacadeImpl}
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{CostDetail, StorageDetail, WorkingEnvironmentCostResponse}
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.wordnik.swagger.annotations.{Api, ApiModelProperty, ApiOperation, ApiParam, ApiResponse, ApiResponses}

@Path("/costs")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/costs", description = "Cost calculation and retrieval operations")
class CostsResource extends BaseResource {
  /**
   * Being a def, each use builds a new CostFacadeImpl, so no facade state carries over between
   * calls.
   */
  def costFacade: CostFacade = new CostFacadeImpl
  /**
   * Each call creates a new UserDao; the validation step below calls it once per request.
   */
  def makeUserDao(): UserDao = new UserDao()

  @POST
  @Path("/process")
  @ApiOperation(value = "Triggers an update of cost information")
  @ApiResponses(value = Array(new ApiResponse(code = 403, message = "The current user does not have " + "permissions to perform this operation for the given user")))
  def updateCost(@ApiParam(value = "Public id of the user whose cost information is to be updated", required = true) userPublicIdWrapper: UserPublicIdWrapper, @Suspended ar: AsyncResponse): Unit = {
    async(ar).validate {
      // A missing user becomes a BadRequestException: for userId "abc" with no match, the message
      // reads "No user defined for id: abc".
      ctf(makeUserDao().getByPublicId(userPublicIdWrapper.userId).getOrElse(throw new BadRequestException("No user defined for id: " + userPublicIdWrapper.userId)))
    }.run((user:User) => {
      // Receives the user produced by the validation block, so costs are only updated once the
      // lookup has succeeded.
      costFacade.updateCosts(user)
    }).noContent()
  }

  @GET
  @ApiOperation(value = "Retrieves AWS cost information for a specific working environment", response = classOf[WorkingEnvironmentCostResponse])
  def workingEnvironmentCosts(
    @ApiParam(value = "Filter cost information for specified working environment", required = true)
    @QueryParam("workingEnvironmentId") workingEnvironmentId: String,
    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse): WorkingEnvironmentCostResponse = {
    // Unlike updateCost, this goes through sync(ar) with no validation step, so the working
    // environment id reaches the facade unchecked.
    sync(ar).run {
      costFacade.collectCostDetail(workingEnvironmentId)
    }.pipeContent
  }
}

/**
 * The meta.field target puts the Swagger annotation on the generated field, where the model
 * scanner reads it, instead of only on the constructor parameter.
 */
case class UserPublicIdWrapper(@(ApiModelProperty @scala.annotation.meta.field) val userId: String)

case class CostResponse(@(ApiModelProperty @scala.annotation.meta.field) storage: StorageDetail,
                        @(ApiModelProperty @scala.annotation.meta.field) val costs: Seq[CostDetail])
