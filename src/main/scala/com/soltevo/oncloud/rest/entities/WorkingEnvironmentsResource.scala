/*
 * A JAX-RS resource under /working-environments with three asynchronous GET endpoints: a combined
 * listing of VSA, on-prem and Azure VSA working environments, a name-existence check, and a
 * per-tenant list of required actions. Each handler suspends the request through an AsyncResponse
 * and wraps its work in sync(ar).run and pipeContent from BaseResource. The operation objects are
 * lazy fields, so each is built only when a handler first uses it.
 */
package com.soltevo.oncloud.rest.entities

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.action.ActionsRequiredOperationsImpl
import com.soltevo.oncloud.azure.{AzureVsaWorkingEnvironmentOperations, AzureVsaWorkingEnvironmentOperationsTrait, AzureVsaWorkingEnvironmentResponse}
import com.soltevo.oncloud.operations.workingenvironments.{OnPremWorkingEnvironmentOperations, VsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentResponse
import com.soltevo.oncloud.rest.vsa.VsaWorkingEnvironmentResponse
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

import scala.concurrent.Future

@Path("/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/working-environments", description = "Common working environment operations")
class WorkingEnvironmentsResource extends BaseResource {

  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val onPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations
  /**
   * The explicit trait type lets the field hold any implementation of the Azure operations, not
   * only the singleton assigned here.
   */
  lazy val azureVSAWorkingEnvironmentOperations: AzureVsaWorkingEnvironmentOperationsTrait = AzureVsaWorkingEnvironmentOperations

  @GET
  @ApiOperation(value = "Retrieves all working environments", response = classOf[WorkingEnvironments])
  def workingEnvironments(
    @QueryParam("tenantId") @ApiParam(value = "Filter working environments by tenantId. Required for Oncloud Admin if performing operation requesting specific fields", required = false) tenantId: String,
    @QueryParam("fields") expands: Expands,
    @Suspended ar: AsyncResponse): WorkingEnvironments = sync(ar).run {

    def allWorkingEnvironments(): Future[WorkingEnvironments] = {
      // Option turns an omitted tenantId query parameter, which arrives as null, into None before
      // it is passed on.
      val tenantIdOpt = Option(tenantId)

      // All three futures are obtained before the for-comprehension, so no query has to wait for
      // an earlier one to finish before it is requested.
      val vsaWorkingEnvironmentsF = vsaWorkingEnvironmentOperations.infos(tenantIdOpt, expands)
      val onpremWorkingEnvironmentsF = onPremWorkingEnvironmentOperations.infos(tenantIdOpt, expands)
      val azureVsaWorkingEnvironmentF = azureVSAWorkingEnvironmentOperations.infos(Option(tenantId), expands)

      // The combined future succeeds only when all three succeed. If several fail, the reported
      // failure follows the chain order: VSA, then on-prem, then Azure.
      for {
        vsaWorkingEnvironments <- vsaWorkingEnvironmentsF
        onpremWorkingEnvironments <- onpremWorkingEnvironmentsF
        azureVsaWorkingEnvironment <- azureVsaWorkingEnvironmentF
      } yield WorkingEnvironments(vsaWorkingEnvironments, onpremWorkingEnvironments, azureVsaWorkingEnvironment)
    }

    allWorkingEnvironments()
  }.pipeContent

  @GET
  @Path("/exists/{workingEnvironmentName}")
  @ApiOperation(value = "Returns true if working environment with that name already exists, false otherwise", response = classOf[Boolean])
  def workingEnvironmentsByName(
    @Suspended ar: AsyncResponse,
    @PathParam("workingEnvironmentName") @ApiParam("Working environment name") workingEnvironmentName: String): Boolean =

    sync(ar).run {
      // The || short-circuits, so the on-prem lookup runs only when the VSA lookup returns false.
      ctf(vsaWorkingEnvironmentOperations.existsByName(workingEnvironmentName) || onPremWorkingEnvironmentOperations.existsByName(workingEnvironmentName))
    }.pipeContent

  @GET
  @Path("/actionRequired/{tenantId}")
  @ApiOperation(value = "Returns all non prem working environment actions required in a givent tenant", response = classOf[TenantActionsRequiredResponse])
  def actionsRequired(
    @Suspended ar: AsyncResponse,
    @PathParam("tenantId") @ApiParam("Public Id of tenant") tenantId: String): TenantActionsRequiredResponse =
    sync(ar).run {

      // Each tenant action entry is reduced to its publicId and actions. An empty result yields a
      // response with an empty weActions list.
      new ActionsRequiredOperationsImpl().tenantActions(tenantId).map(r => TenantActionsRequiredResponse(r.map(w => WeActionRequiredResponse(w.publicId, w.actions))))

    }.pipeContent

}

/**
 * The field order matches the yield in allWorkingEnvironments, which fills these fields
 * positionally.
 */
case class WorkingEnvironments(vsaWorkingEnvironments: Seq[VsaWorkingEnvironmentResponse], onPremWorkingEnvironments:Seq[OnPremWorkingEnvironmentResponse], azureVsaWorkingEnvironments:Seq[AzureVsaWorkingEnvironmentResponse])

case class TenantActionsRequiredResponse(weActions: Seq[WeActionRequiredResponse])

case class WeActionRequiredResponse(publicId: String, actions: Seq[ActionRequired])
