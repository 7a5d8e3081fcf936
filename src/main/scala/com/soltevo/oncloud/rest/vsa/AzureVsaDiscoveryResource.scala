/*
 * Exposes two asynchronous JSON endpoints under /azure/vsa: one lists the working environments
 * discovered in a given Azure region, and the other checks and saves one that was found earlier.
 * Each endpoint suspends its JAX-RS response and hands the sync helper inherited from BaseResource
 * a Future from an Azure discoverer built by VsaFlowFactory. pipeContent then writes the outcome
 * once that Future completes. The protected do-methods hold the factory calls, so the endpoints
 * only wire together validation, execution and response mapping.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.azure.{AzureVsaWorkingEnvironmentResponse, DiscoveredAzureVSAResponse, RecoverAzureVSARequest}
import com.soltevo.oncloud.flow.executor.AzureDiscoveredWorkingEnvironmentRequest
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

import scala.concurrent.Future

@Path("/azure/vsa")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/azure-vsa:discovery")
class AzureVsaDiscoveryResource extends BaseResource {

    protected def doDiscover(region: String): Future[Seq[DiscoveredAzureVSAResponse]] =
        VsaFlowFactory.azureVsaDiscoverer(region).startDiscoverFlow()

    protected def doRecover(request: AzureDiscoveredWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[String])] =
        // Unlike doDiscover, this builds the discoverer with an empty region argument, and the
        // recover flow receives only the request.
        VsaFlowFactory.azureVsaDiscoverer("").startRecoverFlow(request)

    protected def doValidation(request: RecoverAzureVSARequest) =
        VsaFlowFactory.azureVsaDiscoverer(request)

    @GET
    @Path("/discover")
    @ApiOperation(value = "Retrieves a list of discovered working environments visible to the current user in the specified Azure region",
        response = classOf[DiscoveredAzureVSAResponse],
        responseContainer = "List")
    def discover(
                    @QueryParam("region")
                    @ApiParam(value = "Region to discover working environments", required = true)
                    region: String,
                    @ApiParam(access = "internal", required = false)@Suspended ar: AsyncResponse
                ) =
        sync(ar) run {
            doDiscover(region)
        } pipeContent

    @POST
    @Path("/recover")
    @ApiOperation(value = "Saves a previously discovered ONTAP Cloud working environment to the Cloud Manager database",
        response = classOf[AzureVsaWorkingEnvironmentResponse])
    def discoverAzure(
                     @ApiParam(value = "Working environment", required = true)
                     recoverVSARequest: RecoverAzureVSARequest,
                     @ApiParam(access = "internal", required = false)@Suspended ar: AsyncResponse
                )=
        // validate runs doValidation before run, so run's block receives whatever validation
        // yields as found, not the raw request body.
        sync(ar) validate {
        doValidation(recoverVSARequest)
    } run {
        found => doRecover(found) map {
            // The flow returns a pair, the saved working environment and an optional string, which
            // fill the response's two fields in that order.
            vsaAndSvm => AzureVsaWorkingEnvironmentResponse(vsaAndSvm._1, vsaAndSvm._2)
        }
    } pipeContent

}
