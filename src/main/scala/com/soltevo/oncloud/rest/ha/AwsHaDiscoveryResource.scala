/*
 * Serves two asynchronous JSON endpoints under /aws/ha/discovery: a GET that lists the AWS HA
 * environments found in a region, and a POST that recovers one of them. Each endpoint passes a
 * validation future and then a work future through sync on the suspended AsyncResponse, and
 * returns the result of pipeContent.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType
import javax.ws.rs.{Path, _}

import com.soltevo.oncloud.flow.executor.DiscoveredWorkingEnvironmentRequest
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.operations.workingenvironments.metadata.VsaWorkingEnvironmentMetadataOperations
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.vsa.{RecoverVsaRequest, VsaWorkingEnvironmentResponse}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.{Api, ApiModel, ApiModelProperty, ApiParam, _}

import scala.concurrent.Future
import scala.annotation.meta.field

@Path("/aws/ha/discovery")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/aws-ha:discovery")
class AwsHaDiscoveryResource extends BaseResource {

  /**
   * Starts the discover flow on a discoverer built for the requested region; the future yields one
   * DiscoveredAwsHaResponse per environment it finds.
   */
  protected def doDiscover(region: String): Future[Seq[DiscoveredAwsHaResponse]] =
    VsaFlowFactory.awsHaDiscoverer(region).startDiscoverFlow()

  /**
   * Runs the recover flow on a request that recoveryValidation has already produced, and yields
   * the stored environment paired with an optional string.
   */
  protected def doRecover(request: DiscoveredWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[String])] =
    VsaFlowFactory.awsHaDiscoverer("").startRecoverFlow(request)

  /**
   * Converts the client's RecoverVsaRequest into a DiscoveredWorkingEnvironmentRequest, using the
   * overload of awsHaDiscoverer that takes the request.
   */
  protected def doValidation(request: RecoverVsaRequest): Future[DiscoveredWorkingEnvironmentRequest] =
    VsaFlowFactory.awsHaDiscoverer(request)

  /**
   * Creates a new operations instance on every call, so no validator state is shared between
   * requests.
   */
  def regionValidator() = new VsaWorkingEnvironmentMetadataOperations

  /**
   * The futures are chained in order: doValidation starts only after the region check succeeds, so
   * a bad region fails the whole future before any recovery request is built.
   */
  def recoveryValidation(recoverVSARequest: RecoverVsaRequest): Future[DiscoveredWorkingEnvironmentRequest] = {
    for {
      _ <- regionValidator().validateRegion(recoverVSARequest.region)
      result <- doValidation(recoverVSARequest)
    } yield result

  }

  @GET
  @ApiOperation(
    value = "Retrieves a list of discovered working environments visible to the current user in the specified AWS region",
    response = classOf[DiscoveredAwsHaResponse],
    responseContainer = "List"
  )
  @Path("/discover")
  def discover(@QueryParam("region")@ApiParam(value = "Region to discover working environments", required = true) region: String,
               @ApiParam(access = "internal", required = false)@Suspended ar: AsyncResponse): Seq[DiscoveredAwsHaResponse] =
    sync(ar)
      .validate(regionValidator().validateRegion(region))
      .run(doDiscover(region))
      .pipeContent

  @POST
  @Path("/recover")
  @ApiOperation(
    value = "Saves a previously discovered ONTAP Cloud working environment to the Cloud Manager database",
    response = classOf[VsaWorkingEnvironmentResponse]
  )
  def recover(@ApiParam(value = "Working environment", required = true) recoverVSARequest: RecoverVsaRequest,
              @ApiParam(access = "internal", required = false)@Suspended ar: AsyncResponse): VsaWorkingEnvironmentResponse =
    sync(ar)
      .validate(recoveryValidation(recoverVSARequest))
      .run { found: DiscoveredWorkingEnvironmentRequest =>
        // Splits the pair into the response's two constructor arguments.
        doRecover(found).map(vsaAndSvm => VsaWorkingEnvironmentResponse(vsaAndSvm._1, vsaAndSvm._2))
      }
      .pipeContent

}

@ApiModel(value = "Discovered HA ONTAP Cloud Response")
case class DiscoveredAwsHaResponse (
                                     @(ApiModelProperty @field) name: String,
                                     @(ApiModelProperty @field) publicId: String,
                                     @(ApiModelProperty @field) region: String,
                                     @(ApiModelProperty @field) vpcName: String,
                                     @(ApiModelProperty @field) vpcId: String,
                                     @(ApiModelProperty @field) availabilityZones: Seq[String],
                                     @(ApiModelProperty @field) subnetIds: Seq[String],
                                     @(ApiModelProperty @field) stackName: String,
                                     @(ApiModelProperty @field) stackId: String,
                                     @(ApiModelProperty @field) clusterAddress: String,
                                     @(ApiModelProperty @field) recoverable: Boolean
                                   )
