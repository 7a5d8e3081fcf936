/*
 * Exposes two JAX-RS endpoints under /vsa: one lists working environments discovered in a given
 * AWS region, the other saves a previously discovered one. Both suspend the request and send the
 * AsyncResponse into the sync chain from BaseResource, which runs a Future and finishes with
 * pipeContent. Recovery is a two-step chain: doValidation turns the client request into a
 * DiscoveredWorkingEnvironmentRequest, and only that result is passed to doRecover. The protected
 * do* methods hold every call to awsVsaDiscoverer from VsaFlowFactory.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.{Consumes, GET, POST, Path, Produces, QueryParam}

import com.soltevo.oncloud.flow.executor.DiscoveredWorkingEnvironmentRequest
import com.soltevo.oncloud.flow.factory.VsaFlowFactory._
import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field
import scala.concurrent.Future

@Path("/vsa")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/vsa:discovery")
class VsaDiscoveryResource extends BaseResource {

  protected def doDiscover(region: String): Future[Seq[DiscoveredVsaResponse]] = awsVsaDiscoverer(region).startDiscoverFlow()

  /**
   * Unlike doDiscover, this builds the discoverer with an empty region string, and only the
   * validated request is given to startRecoverFlow.
   */
  protected def doRecover(request: DiscoveredWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[String])] = awsVsaDiscoverer("").startRecoverFlow(request)

  /**
   * Calls the awsVsaDiscoverer overload that takes the raw request and returns its Future
   * unchanged, so the handler can await validation before recovering.
   */
  protected def doValidation(request: RecoverVsaRequest): Future[DiscoveredWorkingEnvironmentRequest] = awsVsaDiscoverer(request)

  @GET
  @Path("/discover")
  @ApiOperation(
    value = "Retrieves a list of discovered working " +
      "environments visible to the current user in the specified AWS region",
    response = classOf[DiscoveredVsaResponse],
    responseContainer="List"
  )
  def discover(
      @QueryParam("region")
      @ApiParam(value = "Region to discover working environments", required = true)
      region: String,
      @ApiParam(access = "internal", required = false)
      @Suspended ar: AsyncResponse): Seq[DiscoveredVsaResponse] = {
    // The handler's declared return type is not used directly: the discovered list leaves through
    // the chain that ends with pipeContent.
    sync(ar).
      run(doDiscover(region)).
      pipeContent
  }

  @POST
  @Path("/recover")
  @ApiOperation(
    value = "Saves a previously discovered ONTAP Cloud working environment to the Cloud Manager database",
    response = classOf[VsaWorkingEnvironmentResponse]
  )
  def recover(
      @ApiParam(value = "Working environment", required = true)
      recoverVSARequest: RecoverVsaRequest,
      @ApiParam(access = "internal", required = false)
      @Suspended ar: AsyncResponse): VsaWorkingEnvironmentResponse = {
    // run receives the validated request as found, and the recover flow's pair (environment,
    // optional string) is unpacked positionally into VsaWorkingEnvironmentResponse.
    sync(ar).
        validate(doValidation(recoverVSARequest)).
        run(found => doRecover(found).map(vsaAndSvm => VsaWorkingEnvironmentResponse(vsaAndSvm._1, vsaAndSvm._2))).
      pipeContent
  }
}

/**
 * Response element for the discover endpoint, with one entry per discovered environment.
 */
@ApiModel(value = "Discovered ONTAP Cloud Response")
case class DiscoveredVsaResponse(@(ApiModelProperty @field) name: String,
                                 @(ApiModelProperty @field) publicId: String,
                                 @(ApiModelProperty @field) region: String,
                                 @(ApiModelProperty @field) vpcName: String,
                                 @(ApiModelProperty @field) vpcId: String,
                                 @(ApiModelProperty @field) availabilityZone: String,
                                 @(ApiModelProperty @field) subnetId: String,
                                 @(ApiModelProperty @field) stackName: String,
                                 @(ApiModelProperty @field) stackId: String,
                                 @(ApiModelProperty @field) clusterAddress: String,
                                 @(ApiModelProperty @field) recoverable: Boolean)

/**
 * Body of the recover call, read only by doValidation before recovery starts.
 */
@ApiModel(value = "Recover ONTAP Cloud Request")
case class RecoverVsaRequest(@(ApiModelProperty @field) region: String,
                             @(ApiModelProperty @field) stackId: String,
                             @(ApiModelProperty @field) clusterCredentials: ClusterCredentials,
                             @(ApiModelProperty @field) tenantId: String)
