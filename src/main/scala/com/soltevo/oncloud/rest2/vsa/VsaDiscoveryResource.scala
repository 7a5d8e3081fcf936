/*
 * Serves two JSON endpoints under /vsa: one lists the working environments discovered in a region,
 * and the other saves one of them after checking the request. Both methods suspend the JAX-RS
 * AsyncResponse and pass their work through sync(ar) from BaseResource, which hands the facade's
 * result back to the caller. The recover path runs in a fixed order: validation first, then
 * recovery on the validated value, then the action is recorded once recovery has finished. The two
 * case classes define the JSON shapes.
 */
package com.soltevo.oncloud.rest2.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.facade.{DiscoveredWorkingEnvironmentRequest, DiscoveryFacadeImpl, DiscoveryFacade}
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field

@Path("/vsa")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/vsa:discovery")
class VsaDiscoveryResource extends BaseResource {

  /**
   * Being a def, each access builds a new DiscoveryFacadeImpl, so the recover path's validation
   * and recovery calls use two separate instances and share no facade state.
   */
  def discoveryFacade: DiscoveryFacade = new DiscoveryFacadeImpl

  /**
   * Built on the first recovery and reused after that for the life of this resource instance.
   */
  lazy val actionRecorder = ActionRecorder()

  @GET
  @Path("/discover")
  @ApiOperation(value = "Retrieves a list of discovered working environments visible to the current user " +
    "in the specified AWS region", response = classOf[DiscoveredVSAResponse], responseContainer = "List")
  /**
   * The region string goes to the facade unchanged.
   */
  def discover(@QueryParam("region") @ApiParam(value = "Region to discover working environments", required = true) region: String,
               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[DiscoveredVSAResponse] = sync(ar).run {
    discoveryFacade.discovery(region)
  }.pipeContent

  /**
   * Scala allows this second discover method because its parameter list differs, and JAX-RS tells
   * the two apart by HTTP method and path.
   */
  @POST
  @Path("/recover")
  @ApiOperation(value = "Saves a previously discovered Cloud ONTAP working environment to the Cloud Manager database.", response = classOf[VsaWorkingEnvironmentResponse])
  def discover(@ApiParam(value = "Working environment", required = true) recoverVSARequest: RecoverVSARequest,
               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): VsaWorkingEnvironmentResponse = sync(ar).validate {
    // The DiscoveredWorkingEnvironmentRequest returned here is what run receives as found.
    discoveryFacade.recoverValidation(recoverVSARequest)
  }.run { found: DiscoveredWorkingEnvironmentRequest =>
    // The discovery action is recorded whether the recovery succeeded or failed
    discoveryFacade.recover(found).andThen { case result =>
      // andThen runs after the recovery future completes and passes on that future's own result,
      // so recording cannot change the response. result.failed.toOption is Some(error) on failure
      // and None on success.
      actionRecorder.discoverCloudOnatap(ZapiCredentials(
        found.clusterAddress, found.clusterCredentials.userName, found.clusterCredentials.password),
        found.name,
        Some(found.publicId),
        result.failed.toOption)
    }
  }.pipeContent(VsaWorkingEnvironmentResponse(_))
}

@ApiModel("Discovered VSA Response")
case class DiscoveredVSAResponse(@(ApiModelProperty @field) name: String,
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
 * Request body for POST /vsa/recover, checked by recoverValidation before any recovery runs.
 */
@ApiModel("Recover VSA Request")
case class RecoverVSARequest(@(ApiModelProperty @field) region: String,
                             @(ApiModelProperty @field) stackId: String,
                             @(ApiModelProperty @field) clusterCredentials: ClusterCredentials,
                             @(ApiModelProperty @field) tenantId: String)
