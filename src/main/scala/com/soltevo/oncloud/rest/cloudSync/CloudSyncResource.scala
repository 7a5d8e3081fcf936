/*
 * Exposes the Cloud Sync REST endpoints under /cloudsync for two kinds of working environment: VSA
 * ones, served by the AWS operations and facade, and OnPrem ones, served by the OnPrem pair. Each
 * endpoint builds a chain on the suspended AsyncResponse. An optional validate block runs first
 * and its result feeds the run block. The chain then ends with noContent() or with pipeContent,
 * which turns the run result into the response. Validation always calls an operations object
 * directly, while the state-changing actions go through the facade built around that same
 * operations instance.
 */
package com.soltevo.oncloud.rest.cloudSync

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.annotations.disableIC
import com.soltevo.oncloud.common.cloudsync.SyncInformation
import com.soltevo.oncloud.facade.CloudSyncFacade
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.rest.cloudSync.model._
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.rest.volume.model.VolumeResponse
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.RequiresPermission
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3BucketInfo
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@disableIC
@Path("/cloudsync")
@javax.ws.rs.Consumes(Array(MediaType.APPLICATION_JSON))
@javax.ws.rs.Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/cloudsync", description = "Cloud Sync operations")
class CloudSyncResource extends BaseResource {

  /**
   * A single instance is used in two ways: directly for login/signup key checks and for the VSA
   * validations, and indirectly through awsCloudSyncFacade. Both paths therefore see the same
   * operations object.
   */
  val awsCloudSyncOperations = new AwsCloudSyncOperations
  val awsCloudSyncFacade = new CloudSyncFacade(awsCloudSyncOperations)
  /**
   * Paired with onPremCloudSyncFacade in the same way as the AWS pair, and used only by the OnPrem
   * endpoints.
   */
  val onPremCloudSyncOperations = new OnPremCloudSyncOperations
  val onPremCloudSyncFacade = new CloudSyncFacade(onPremCloudSyncOperations)

  @POST
  @Path("/login")
  @RequiresPermission(resource = "cloudsync", action = "login")
  @ApiOperation(value = "Login to Cloud Sync service")
  def cloudSyncLogin(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                     @QueryParam("userId") @ApiParam(value = "User ID of the working environment creator") userId: String,
                     @Context user: User,
                     @ApiParam(value = "Login to Cloud Sync service request", required = true) loginRequest: LoginRequest): Unit = {
    // The AWS key check on the context user runs before the login request reaches the facade.
    // Login and signup are always routed through the AWS pair, whatever environment the user later
    // syncs.
    sync(ar) validate {
      awsCloudSyncOperations.validateAwsKeys(user)
    } run {
      awsCloudSyncFacade.login(user, loginRequest)
    } noContent()
  }

  @POST
  @Path("/signup")
  @RequiresPermission(resource = "cloudsync", action = "signup")
  @ApiOperation(value = "Sign up to Cloud Sync service")
  def cloudSyncSignUp(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                      @QueryParam("userId") @ApiParam(value = "User ID of the working environment creator") userId: String,
                      @Context user: User,
                      @ApiParam(value = "Sign up to Cloud Sync service request", required = true) signUpRequest: SignUpRequest): Unit = {
    // Same shape as login: the AWS key check on the context user comes before the facade call, and
    // the request ends with no content.
    sync(ar) validate {
      awsCloudSyncOperations.validateAwsKeys(user)
    } run {
      awsCloudSyncFacade.signUp(user, signUpRequest)
    } noContent()
  }

  @GET
  @Path("/buckets")
  @ApiOperation(value = "Retrieve all S3 buckets", response = classOf[S3BucketInfo], responseContainer="List")
  def listBuckets(@Suspended ar: AsyncResponse,
                  @ApiParam(required = true, value = "User ID of the working environment creator") @QueryParam("userId") userId: String,
                  @Context user: User): Seq[S3BucketInfo] = {
    // There is no validate step here. The facade's bucket list for the context user becomes the
    // response body through pipeContent.
    sync(ar) run {
      awsCloudSyncFacade.listBuckets(user)
    } pipeContent()
  }

  @GET
  @Path("/buckets/{bucketName}/sub-directories")
  @ApiOperation(value = "List S3 bucket's sub directories", response = classOf[BucketInformation])
  def subDirectories(@Suspended ar: AsyncResponse,
                     @ApiParam(required = true, value = "User ID of the working environment creator") @QueryParam("userId") userId: String,
                     @Context user: User,
                     @ApiParam(value = "Full path to list sub directories") @QueryParam("fullPath") fullPath: String,
                     @ApiParam(required = true, value = "Bucket name to get sub directories from") @PathParam("bucketName") bucketName: String
                    ): Seq[BucketInformation] = {
    sync(ar) run {
      // A request without the fullPath query parameter gives a null String, which Option turns
      // into None. For example, GET /cloudsync/buckets/b1/sub-directories passes None with bucket
      // b1, and adding ?fullPath=a/b passes Some("a/b").
      awsCloudSyncFacade.subDirectories(user, Option(fullPath), bucketName)
    } pipeContent()
  }

  @GET
  @Path("/{userId}/is-cloud-sync-user")
  @ApiOperation(value = "Determine whether user is logged in to Cloud Sync service", response = classOf[Boolean])
  def isCloudSyncUser(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                      @ApiParam(required = true) @PathParam("userId") userId: String,
                      @Context user: User): Boolean = {
    // The facade is asked about the context user, not about the userId path segment, and the
    // Boolean it returns is piped as the response.
    sync(ar) run {
      awsCloudSyncFacade.isCloudSyncUser(user)
    } pipeContent()
  }

  /**
   * This endpoint is named sync and so overloads the one-argument sync(ar) builder used by the
   * other endpoints. Calls that pass only ar still resolve to the builder, so adding a
   * one-parameter sync here would change what they bind to.
   */
  @POST
  @Path("/sync/{workingEnvironmentId}")
  @ApiOperation(value = "Create sync of VSA working environment with Cloud Sync service")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def sync(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
           @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of VSA working environment") workingEnvironmentId: String,
           @ApiParam(value = "Create sync request", required = true) syncRequest: CreateSyncRequest,
           @Context vsa: VsaWorkingEnvironment,
           @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    // Like the other create and delete sync endpoints, this uses async(ar) rather than sync(ar).
    // Validation receives the status validator's result, the request and vsa, and yields the
    // volumes that run hands to syncWe.
    async(ar) validate {
      awsCloudSyncOperations.syncWeValidation(statusValidator(), syncRequest, vsa)
    } run { volumes: Seq[VolumeResponse] =>
      // The VSA properties are built from vsa alone, with no region, unlike the OnPrem create
      // call.
      awsCloudSyncFacade.syncWe(WeCloudSyncProperties(vsa), syncRequest, volumes)
    } noContent()
  }

  @DELETE
  @Path("/sync/{workingEnvironmentId}")
  @ApiOperation(value = "Delete sync of VSA working environment to Cloud Sync service")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def syncDelete(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                 @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of VSA working environment") workingEnvironmentId: String,
                 @Context vsa: VsaWorkingEnvironment,
                 @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    // Validation yields the SyncInformation of the existing sync, which is passed unchanged to
    // removeSyncFromWe.
    async(ar) validate {
      awsCloudSyncOperations.removeWeSyncValidation(statusValidator(), vsa)
    } run { syncInfo: SyncInformation =>
      awsCloudSyncFacade.removeSyncFromWe(WeCloudSyncProperties(vsa), syncInfo)
    } noContent()
  }

  @POST
  @Path("/relationship/{workingEnvironmentId}/{volumeName}")
  @ApiOperation(value = "Add Cloud Sync relationship to a VSA volume")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def addRelationship(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                      @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of VSA working environment") workingEnvironmentPublicId: String,
                      @PathParam("volumeName") volumeName: VolumeName,
                      @Context vsa: VsaWorkingEnvironment,
                      @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.{SyncRelationValidationResponse, WeCloudSyncProperties}
    // Validation returns a SyncRelationValidationResponse carrying both the environment's
    // SyncInformation and the resolved volume. The run step needs both.
    sync(ar) validate {
      awsCloudSyncOperations.addWeSyncRelationshipValidation(statusValidator(), vsa, volumeName)
    } run { validationResult: SyncRelationValidationResponse =>
      // The relationship is identified by the volume's mount point read from the validation
      // result, together with the volumeName given in the path.
      awsCloudSyncFacade.createWeVolumeRelationship(
        WeCloudSyncProperties(vsa), validationResult.syncInformation, validationResult.volume.mountPoint.get, volumeName)
    } noContent()
  }

  @DELETE
  @Path("/relationship/{workingEnvironmentId}/{volumeName}")
  @ApiOperation(value = "Delete Cloud Sync relationship from a VSA volume")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def deleteRelationship(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                         @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of VSA working environment") workingEnvironmentPublicId: String,
                         @PathParam("volumeName") volumeName: VolumeName,
                         @Context vsa: VsaWorkingEnvironment,
                         @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    sync(ar) validate {
      // Validation resolves the existing relationship for volumeName, and only its id is passed on
      // for deletion.
      awsCloudSyncOperations.deleteWeSyncRelationshipValidation(statusValidator(), vsa, volumeName)
    } run { relationship =>
      awsCloudSyncFacade.deleteRelationship(WeCloudSyncProperties(vsa), relationship.id)
    } noContent()
  }

  /**
   * OnPrem endpoints accept only status ON, while the VSA endpoints also accept DEGRADED.
   */
  @POST
  @Path("/sync/onprem/{workingEnvironmentId}")
  @ApiOperation(value = "Create sync of OnPrem working environment with Cloud Sync service")
  @RequiresStatus(values = Array("ON"))
  def syncOnPrem(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                 @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of OnPrem working environment") workingEnvironmentId: String,
                 @ApiParam(value = "Create sync request", required = true) syncRequest: CreateSyncRequest,
                 @Context onPrem: OnPremWorkingEnvironment,
                 @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    async(ar) validate {
      onPremCloudSyncOperations.syncWeValidation(statusValidator(), syncRequest, onPrem)
    } run { volumes: Seq[VolumeResponse] =>
      // Only this call supplies a region: it is taken from the request's data broker network
      // information and wrapped in Some. For example, a request whose
      // dataBrokerNetworkInformation.region is r1 builds properties for onPrem with Some(r1).
      onPremCloudSyncFacade.syncWe(WeCloudSyncProperties(
        onPrem, Some(syncRequest.dataBrokerNetworkInformation.region)), syncRequest, volumes)
    } noContent()
  }

  @DELETE
  @Path("/sync/onprem/{workingEnvironmentId}")
  @ApiOperation(value = "Delete sync of OnPrem working environment to Cloud Sync service")
  @RequiresStatus(values = Array("ON"))
  def syncOnPremDelete(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                       @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of OnPrem working environment") workingEnvironmentId: String,
                       @Context onPrem: OnPremWorkingEnvironment,
                       @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    async(ar) validate {
      onPremCloudSyncOperations.removeWeSyncValidation(statusValidator(), onPrem)
    } run { syncInfo: SyncInformation =>
      // Removal builds the OnPrem properties without a region, even though creation passed one.
      onPremCloudSyncFacade.removeSyncFromWe(WeCloudSyncProperties(onPrem), syncInfo)
    } noContent()
  }

  @POST
  @Path("/relationship/onprem/{workingEnvironmentId}/{volumeName}")
  @ApiOperation(value = "Add Cloud Sync relationship to an OnPrem volume")
  @RequiresStatus(values = Array("ON"))
  def addOnPremRelationship(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                            @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of OnPrem working environment") workingEnvironmentPublicId: String,
                            @PathParam("volumeName") volumeName: VolumeName,
                            @Context onPrem: OnPremWorkingEnvironment,
                            @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.{SyncRelationValidationResponse, WeCloudSyncProperties}
    // This mirrors the VSA addRelationship, using the OnPrem operations for validation and the
    // OnPrem facade for creation.
    sync(ar) validate {
      onPremCloudSyncOperations.addWeSyncRelationshipValidation(statusValidator(), onPrem, volumeName)
    } run { validationResult: SyncRelationValidationResponse =>
      onPremCloudSyncFacade.createWeVolumeRelationship(
        WeCloudSyncProperties(onPrem), validationResult.syncInformation, validationResult.volume.mountPoint.get, volumeName)
    } noContent()
  }

  @DELETE
  @Path("/relationship/onprem/{workingEnvironmentId}/{volumeName}")
  @ApiOperation(value = "Delete Cloud Sync relationship from an OnPrem volume")
  @RequiresStatus(values = Array("ON"))
  def deleteOnPremRelationship(@Suspended @ApiParam(access = "internal") ar: AsyncResponse,
                               @PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of OnPrem working environment") workingEnvironmentPublicId: String,
                               @PathParam("volumeName") volumeName: VolumeName,
                               @Context onPrem: OnPremWorkingEnvironment,
                               @Context statusValidator: CaptainValidator): Unit = {
    import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
    // This mirrors the VSA deleteRelationship. The relationship found by the OnPrem validation
    // supplies the id to delete.
    sync(ar) validate {
      onPremCloudSyncOperations.deleteWeSyncRelationshipValidation(statusValidator(), onPrem, volumeName)
    } run { relationship =>
      onPremCloudSyncFacade.deleteRelationship(WeCloudSyncProperties(onPrem), relationship.id)
    } noContent()
  }

  @GET
  @Path("/service-url")
  @ApiOperation(value = "Get Cloud Sync Service url, according to the current environment", response = classOf[ServiceUrl])
  def serviceUrl(@Suspended @ApiParam(access = "internal") ar: AsyncResponse): ServiceUrl = {
    // No user or validation is involved. The URL from the AWS operations is wrapped by the
    // pipeContent function, so a returned string u is sent as ServiceUrl(u).
    sync(ar) run {
      awsCloudSyncOperations.getServiceUrl
    } pipeContent { url =>
      ServiceUrl(url)
    }
  }

}
