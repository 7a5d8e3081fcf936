/*
 * JAX-RS resource that serves two lookups spanning both VSA and on-prem working environments:
 * listing all of them and checking whether a name is already taken. Each endpoint suspends the
 * request through the injected AsyncResponse. It builds its result from the two operations objects
 * and passes it through sync(ar).run and pipeContent, inherited from BaseResource. The listing is
 * returned as a WorkingEnvironments pair.
 */
package com.soltevo.oncloud.rest2.entities

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.{GET, Path, PathParam, Produces, QueryParam, Consumes}

import com.soltevo.oncloud.operations.workingenvironments.{OnPremWorkingEnvironmentOperations, VsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.rest2.expands.Expands
import com.soltevo.oncloud.rest2.vsa.VsaWorkingEnvironmentResponse
import com.soltevo.oncloud.rest2.onprem.OnPremWorkingEnvironmentResponse
import com.soltevo.oncloud.rest2.BaseResource
import com.wordnik.swagger.annotations._

import scala.concurrent.Future

/**
 * Defines endpoints that can manipulate environments of multiple types.
 */
@Path("/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/working-environments", description = "Common working environment operations")
class WorkingEnvironmentsResource extends BaseResource {
  /**
   * Lazy, so each operations object is built only on first use within this resource instance.
   */
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
  lazy val onPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations()

  @GET
  @ApiOperation(value = "Retrieves all working environments", response = classOf[WorkingEnvironments])
  def workingEnvironments( @QueryParam("tenantId") @ApiParam(value = "Filter working environments by tenantId. " +
    "Required for Oncloud Admin if performing operation requesting specific fields", required = false) tenantId: String,
                           @QueryParam("fields") expands: Expands,
                           @Suspended ar: AsyncResponse): WorkingEnvironments = {

    // Queries both environment kinds concurrently and combines the results
    def allWorkingEnvironments(): Future[WorkingEnvironments] = {
      // A missing tenantId query parameter arrives as null, and Option turns it into None.
      val tenantIdOpt = Option(tenantId)
      // Both futures are started here, before the for-comprehension, so the two queries overlap;
      // starting them inside the for would make the on-prem query wait for the VSA one.
      val vsaWorkingEnvironmentsF = vsaWorkingEnvironmentOperations.infos(tenantIdOpt, Expands.toSeq(expands))
      val onpremWorkingEnvironmentsF = onPremWorkingEnvironmentOperations.infos(tenantIdOpt, Expands.toSeq(expands))
      for {
        // If either future fails, the combined future fails too, and no partial list is returned.
        vsaWorkingEnvironments <- vsaWorkingEnvironmentsF
        onpremWorkingEnvironments <- onpremWorkingEnvironmentsF
      } yield WorkingEnvironments(vsaWorkingEnvironments, onpremWorkingEnvironments)
    }

    sync(ar).run {
      allWorkingEnvironments()
    }.pipeContent
  }

  @GET
  @Path("/exists/{workingEnvironmentName}")
  @ApiOperation(value = "Returns true if working environment with that name already exists, false otherwise", response = classOf[Boolean])
  def workingEnvironmentsByName( @Suspended ar: AsyncResponse,
                                 @PathParam("workingEnvironmentName") @ApiParam("working environment name") workingEnvironmentName: String): Boolean =
    sync(ar).run {
      // The || short-circuits, so the on-prem lookup runs only when no VSA environment has that
      // name.
      ctf(vsaWorkingEnvironmentOperations.existsByName(workingEnvironmentName) || onPremWorkingEnvironmentOperations.existsByName(workingEnvironmentName))
    }.pipeContent
}

/**
 * Keeps the two kinds in separate sequences rather than merging them into one list.
 */
case class WorkingEnvironments(vsaWorkingEnvironments: Seq[VsaWorkingEnvironmentResponse],
                               onPremWorkingEnvironments: Seq[OnPremWorkingEnvironmentResponse])
