/*
 * Exposes REST endpoints that manage single-node ONTAP Cloud working environments: CIFS setup,
 * start, stop, delete, license and instance-type changes, image updates, support registration,
 * license files, schedules, SVM name, network tuning and user tags. Most endpoints receive the
 * working environment and a CaptainValidator through @Context and suspend an AsyncResponse. They
 * then build a chain with sync(ar) or async(ar): an optional validate future, a run step that gets
 * the validated value, an optional andThen side effect, and a final noContent or pipeContent.
 * Concrete subclasses must supply weType and privateIpOfOccm, and may override the flow-factory
 * hooks to swap the flows the endpoints start. The operation objects are lazy vals shared by every
 * endpoint of one resource instance.
 */
package com.soltevo.oncloud.rest.vsa

import java.io.InputStream
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.factory.VsaFlowFactory._
import com.soltevo.oncloud.flow._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.CloudSubscriptionOperations
import com.soltevo.oncloud.metadata.LicenseAndInstanceType
import com.soltevo.oncloud.modules.schedule.{VsaSchedule, VsaSchedulesOperations}
import com.soltevo.oncloud.modules.support.utils.FileUploader
import com.soltevo.oncloud.operations.cifs.SetupCifs
import com.soltevo.oncloud.operations.workingenvironments.{GeneralWorkingEnvironmentOperations, VsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model._
import com.soltevo.oncloud.rs.{DefinesStatus, RequiresPermission, RequiresPermissionType, RequiresStatus}
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.simplicator.common.utils.{TagUtils, UserTagsResponse}
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.update.{EligibilityResponse, UpdateLocalImage, OntapUpdateImageMetadata}
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironmentType, VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.wordnik.swagger.annotations._
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * JSON is the default media type for the whole class. The two license-file endpoints override it
 * with multipart/form-data at method level.
 */
@Path("/vsa/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/vsa:working-environments")
abstract class BaseVsaWorkingEnvironmentsResource extends BaseResource {

  /**
   * Each operations object is built on first use and then reused by all endpoints of this resource
   * instance. Endpoints that never touch one never construct it.
   */
  lazy val vsaWorkingEnvOperations = new VsaWorkingEnvironmentOperations
  lazy val generalWorkingEnvironmentOperations = new GeneralWorkingEnvironmentOperations
  lazy val setupCifs = new SetupCifs
  lazy val offboxBackup = new OffboxBackup
  lazy val vsaSchedulingOperations = new VsaSchedulesOperations()
  lazy val taskScheduling = new TaskScheduling
  lazy val cloudSubscriptionOperations = new CloudSubscriptionOperations

  /**
   * Abstract working-environment type that each subclass supplies. Here it is read only by
   * parseLicenseFile, which has no working environment in its path to take a type from.
   */
  val weType: VsaWorkingEnvironmentType.VsaWorkingEnvironmentType

  /**
   * Abstract hook for subclasses. activateOntapConfiguration passes the resulting future, still
   * unresolved, into the offbox backup setup.
   */
  def privateIpOfOccm(): Future[String]

  /**
   * These hooks default to the VsaFlowFactory builders. Endpoints call the hooks rather than the
   * factory, so a subclass can override one hook to change which flow one endpoint runs.
   */
  def vsaSupportRegistration(we: VsaWorkingEnvironment): SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(we)
  def describeVsaFlow(we: VsaWorkingEnvironment): DescribeVsaFlow = vsaDescriber(we)
  def updateOntapCloudFlow(we: VsaWorkingEnvironment, request: UpdateSystemImageRequest): UpdateOntapCloudFlow = vsaUpdateOntapCloudFlow(we, request)
  def stopVsaFlow(vsa: VsaWorkingEnvironment, takeSnapshots: Boolean): StopVsaFlow = vsaStopper(vsa)
  def changeLicenseInstanceTypeFlow(vsa: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest): ChangeInstanceTypeFlow = vsaChangeInstanceTypeFlow(vsa, request)
  /**
   * Takes the status validation as an unresolved future, so the validation flow itself decides
   * when to wait for the status check.
   */
  def changeLicenseInstanceTypeValidationFlow(vsa: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest,
                                              statusValidator: Future[CaptainValidator.ValidationResult]): ChangeLicenseAndInstanceTypeValidationFlow = vsaChangeInstanceTypeValidationFlow(vsa, request, statusValidator)

  @POST
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(value = "Setup a new CIFS Configuration to an existing ONTAP Cloud working environment")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def setupCifsConfiguration(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(value = "CIFS Configuration request", required = true) cifsConfigurationRequest: CIFSConfigurationRequest,
    @ApiParam(access = "internal")@Suspended ar: AsyncResponse): Unit = {

    // The status check and the CIFS request check are combined with map, so the request check runs
    // only after the status validation succeeds. Unlike most siblings, run receives the setup call
    // directly rather than a function of the validated value.
    sync(ar) validate (
      validator().map( _ => setupCifs.validateCifsRequest(cifsConfigurationRequest))
      ) run (
      setupCifs.setupCifsConfiguration(we, cifsConfigurationRequest)
      ) noContent()

  }

  @POST
  @Path("/{workingEnvironmentId}/cifs-workgroup")
  @ApiOperation(value = "Setup a new CIFS using workgroup configuration to an existing ONTAP Cloud working environment")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def setupWorkgroupCifsConfiguration(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(value = "CIFS Configuration request", required = true) cifsConfigurationRequest: CIFSWorkgroupConfigurationRequest,
    @ApiParam(access = "internal")@Suspended ar: AsyncResponse): Unit = {

    // Only the status validator gates this path. The workgroup request gets no separate check
    // before the setup runs.
    sync(ar) validate validator() run (
      setupCifs.setupCifsWorkgroupConfiguration(we, cifsConfigurationRequest)
      ) noContent()

  }

  @GET
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(value = "Retrieves CIFS Configuration to an existing ONTAP Cloud working environment", response = classOf[CIFSConfigurationResponse], responseContainer = "List")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def cifsConfiguration(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,

    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse
  ): Seq[CIFSConfigurationResponse] = {

    // The status check is folded into run with flatMap instead of a validate step. A failed check
    // therefore fails the same future whose result pipeContent would return.
    sync(ar) run (
      validator() flatMap (_ =>
        generalWorkingEnvironmentOperations.cifsConfiguration(we.zapiCredentials)
        )
      ) pipeContent()
  }

  @DELETE
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Deletes an existing ONTAP Cloud working environment, including all Cloud resources created for this working environment (unless the localDelete flag is set to true)")
  @DefinesStatus(status = "DELETING")
  @RequiresStatus(values = Array[String]())
  @RequiresPermission(resource = "we", action = "delete", `type` = RequiresPermissionType.WorkingEnvironment)
  def deleteVsaWorkingEnvironment(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @ApiParam(access = "internal")@Suspended ar: AsyncResponse,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(value = "If true, the ONTAP Cloud instance is not terminated in Cloud, but Cloud Manager no longer manages the working environment.",
      required = false) @QueryParam("localDelete") @DefaultValue("false") localDelete: Boolean
  ): Unit = {

    // Deletion uses async rather than sync, and its validation runs in two stages. First the
    // status check, then a SnapMirror check that depends on that status and on localDelete.
    async(ar) validate (
      statusValidator() flatMap { result =>
        // The map discards the SnapMirror check's value and passes the original status result on.
        // run needs result.status to start the delete flow.
        vsaWorkingEnvOperations.validateSnapmirrorExistance(we, result.status, localDelete) map { _ => result }
      }
      ) run (
      validationResult => vsaDeleter(we).startFlow(validationResult.status, localDelete)
      ) andThen {
      // The catch-all case refreshes VSA schedules whether deletion succeeded or failed, so the
      // schedules change to reflect the delete attempt either way.
      case _ => taskScheduling.updateVsaSchedules()
    } noContent()
  }

  @POST
  @Path("/{workingEnvironmentId}/start")
  @ApiOperation(value = "Starts a specific ONTAP Cloud instance")
  @DefinesStatus(status = "STARTING")
  @RequiresStatus(values = Array("OFF"))
  def startVsa(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse
  ): Unit = {
    // The chain continues over the next lines. The runner ignores the validation
    // value and just starts the start flow.
    async(ar) validate
      validator() run
      (vsaStarter(we).startFlow()) noContent
  }

  @POST
  @Path("/{workingEnvironmentId}/stop")
  @ApiOperation(value = "Stops a specific ONTAP Cloud instance")
  @DefinesStatus(status = "STOPPING")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def stopVsa(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @ApiParam(
      value = "Take snapshots before stopping ONTAP Cloud",
      defaultValue = "true",
      required = true) @DefaultValue("true") @QueryParam("takeSnapshots") takeSnapshots: Boolean,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse
  ): Unit = {
    // takeSnapshots reaches both stopVsaFlow and startFlow. With no query parameter, @DefaultValue
    // makes it true.
    async(ar) validate
      validator() run
      (stopVsaFlow(we, takeSnapshots).startFlow(takeSnapshots)) noContent
  }

  @PUT
  @Path("/{workingEnvironmentId}/writing-speed")
  @ApiOperation(value = "Sets the writing speed for ONTAP Cloud")
  @DefinesStatus(status = "UPDATING")
  @RequiresStatus(values = Array("ON"))
  def modifyWritingSpeed(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @ApiParam(value = "Writing speed request", required = true) writingSpeedRequest: WritingSpeedRequest,
    @Context validator: CaptainValidator,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse
  ): Unit = {
    // The writing-speed request is validated only after the status check passes. The value that
    // validation yields is handed to run as writingSpeedState and drives the change-and-restart
    // call.
    async(ar) validate
      (validator() flatMap (_ => vsaWorkingEnvOperations.validateModifyLowDurabilityRequest(we, writingSpeedRequest))) run
      (writingSpeedState => vsaWorkingEnvOperations.modifyLowDurabilityAndRestart(we, writingSpeedState)) noContent
  }

  @PUT
  @Path("/{workingEnvironmentId}/set-password")
  @ApiOperation(value = "Sets the cluster password of a specific ONTAP Cloud")
  def setPassword(
    @Suspended ar: AsyncResponse,

    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @QueryParam("occmOnly") occmOnly: Boolean,

    @ApiParam(value = "Set password request", required = true)
    resetPasswordRequest: PasswordWrapper): Unit = {

    // No RequiresStatus annotation and no validator appear here, so this call runs for a working
    // environment in any status. occmOnly is passed through unchanged.
    sync(ar) run
      generalWorkingEnvironmentOperations.setPassword(we, resetPasswordRequest.password, occmOnly) noContent
  }

  @GET
  @Path("/{workingEnvironmentId}/license-instance-type")
  @ApiOperation(value = "Retrieves all license types and their associated instance types for a given ONTAP Cloud instance", response = classOf[LicenseAndInstanceType], responseContainer = "List")
  def licenseAndInstanceTypes(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse
  ): Seq[LicenseAndInstanceType] = {

    // Unguarded read: no status requirement or validator, so the license and instance-type list is
    // returned for any status.
    sync(ar) run (
      vsaWorkingEnvOperations.licenseAndInstanceTypes(we)
      ) pipeContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/license-instance-type")
  @ApiOperation(value = "Sets the instance type of a specific ONTAP Cloud")
  @DefinesStatus(status = "UPDATING")
  @RequiresStatus(values = Array("ON", "OFF"))
  def changeLicenseAndInstanceType(
    @Suspended ar: AsyncResponse,

    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @Context validator: CaptainValidator,

    @ApiParam(value = "Instance type modification request", required = true)
    instanceTypeModificationRequest: LicenseAndInstanceTypeModificationRequest): Unit = {

    // The validation flow gets the validator future unresolved and is started here. The chain
    // continues over the next lines.
    async(ar) validate
      changeLicenseInstanceTypeValidationFlow(we, instanceTypeModificationRequest, validator()).startFlow() run
      { result =>
        // The change flow starts with the status carried in the validation flow's result, not with
        // a fresh status lookup.
        changeLicenseInstanceTypeFlow(we, instanceTypeModificationRequest).startFlow(result.status) } noContent
  }

  @GET
  @Path("/{workingEnvironmentId}/ontap-available-images")
  @ApiOperation(value = "Retrieves images already installed on the ONTAP Cloud", response = classOf[UpdateLocalImage], responseContainer = "List")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def ontapAvailableImages(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse
  ): Seq[UpdateLocalImage] = {

    // A read endpoint gated by the status validator. The describe flow lists the ONTAP images
    // already installed on the instance.
    sync(ar) validate validator() run (
      describeVsaFlow(we).describeOntapLocalImages()
      ) pipeContent()

  }

  @POST
  @Path("/{workingEnvironmentId}/update-image")
  @ApiOperation(value = "Performs a complete image update operation on the single node of the specified ONTAP Cloud")
  @RequiresStatus(values = Array("ON"))
  @DefinesStatus(status = "UPDATING")
  def updateSystemImage(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(value = "Update system image request", required = true) request: UpdateSystemImageRequest,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse
  ): Unit = {
    // The flow is built once and stored, so validateFlow and startFlow below act on the same flow
    // instance.
    val updateImageFlow = updateOntapCloudFlow(we, request)
    // The status check must succeed before validateFlow runs, and both must succeed before
    // startFlow. The validated value itself is ignored.
    async(ar) validate (validator() flatMap (_ => updateImageFlow.validateFlow)) run (_ => updateImageFlow.startFlow()) noContent
  }

  @GET
  @Path("/{workingEnvironmentId}/occm-provided-upgrade-versions")
  @ApiOperation(value = "Retrieves a list of versions to which this ONTAP Cloud can be upgraded", response = classOf[OntapUpdateImageMetadata], responseContainer = "List")
  @RequiresStatus(values = Array("ON"))
  def occmProvidedCloudOntapUpgradeVersions(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @Suspended ar: AsyncResponse
  ): Seq[OntapUpdateImageMetadata] = {

    // Upgrade targets come from the describe flow, and only after the status validator has passed.
    sync(ar) validate validator() run (
      describeVsaFlow(we).occmProvidedCloudOntapUpgradeVersions()) pipeContent()
  }

  @GET
  @Path("/{workingEnvironmentId}/update-eligibility")
  @ApiOperation(value = "Retrieves eligibility support status of an ONTAP Cloud system. " +
    "Valid values - NSS_NOT_VALID, NOT_REGISTERED, IPA_PROBLEM, VALID, NSS_NOT_EXISTS, LICENSE_EXPIRED", response = classOf[EligibilityResponse]
  )
  // These entries only document the possible eligibility values. All of them share code 200, so
  // the value in the body, not the HTTP code, tells the outcomes apart.
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "VALID"),
    new ApiResponse(code = 200, message = "NSS_NOT_VALID - Tenant's NSS keys are not valid"),
    new ApiResponse(code = 200, message = "NSS_NOT_EXISTS - Tenant doesn't have NSS keys"),
    new ApiResponse(code = 200, message = "NOT_REGISTERED - Working environment is not registered"),
    new ApiResponse(code = 200, message = "LICENSE_EXPIRED - Working environment license has expired"),
    new ApiResponse(code = 200, message = "IPA_PROBLEM - Could not validate NSS keys due to technical problems (Unable to contact IPA)"),
    new ApiResponse(code = 400, message = "Working Environment must be ON or UPDATING in order to check eligibility")))
  @RequiresStatus(values = Array("ON", "UPDATING"))
  def occmUpgradeEligibilityChecks(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @Suspended ar: AsyncResponse
  ): EligibilityResponse = {

    // The describe flow's eligibility result is turned into the response body by
    // EligibilityResponse.apply.
    sync(ar) validate validator() run (
      describeVsaFlow(we).eligibilityChecksPayGoBYOL()
      ) pipeContent EligibilityResponse.apply
  }

  @GET
  @Path("/{workingEnvironmentId}/support-registration")
  @ApiOperation(value = "Retrieves the support registration status of an ONTAP Cloud system", response = classOf[SupportRegistrationResponse])
  @RequiresStatus(values = Array("ON"))
  def status(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @Suspended ar: AsyncResponse
  ): SupportRegistrationResponse = {

    // The status check is folded into run with flatMap, as in cifsConfiguration, rather than
    // placed in a validate step.
    sync(ar) run (
      validator() flatMap { _ =>
        // Only the first element of the returned statuses is used. If the collection were empty,
        // head would throw inside map and fail the future.
        vsaSupportRegistration(we).statuses(WorkingEnvironmentStatus.ON) map { _.head.status }
      }) pipeContent { x => new SupportRegistrationResponse(x.toString) }
  }

  @POST
  @Path("/{workingEnvironmentId}/support-registration")
  @ApiOperation(value = "Registers an ONTAP Cloud system with NetApp", response = classOf[SupportRegistrationResponse])
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "we", action = "register")
  def registerSupport(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @Suspended ar: AsyncResponse
  ): SupportRegistrationResponse = {

    // The vsaSupportRegistration hook is called once in validate and again in run. Registration is
    // checked against the tenant only after the status check passes, and register's result becomes
    // the response body.
    sync(ar) validate (
      validator() flatMap (_ => vsaSupportRegistration(we).validateRegistration(we.tenant))
      ) run (
      _ => vsaSupportRegistration(we).register()
      ) pipeContent SupportRegistrationResponse.apply
  }

  @POST
  @Path("/{workingEnvironmentId}/upload-license-file")
  @ApiOperation(value = "Uploads a Cloud license file on the provided ONTAP Cloud")
  @Consumes(Array("multipart/form-data"))
  @RequiresStatus(values = Array("ON"))
  @ApiImplicitParams(Array(new ApiImplicitParam(dataType = "file", name = "license", value = "license", paramType = "body")))
  /**
   * This endpoint consumes multipart input. It writes the license to a file before the response
   * chain starts and deletes that file once the chain finishes.
   */
  def uploadLicenseFile(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @ApiParam(access = "internal") input: MultipartFormDataInput,
    @HeaderParam("filename")
    @ApiParam("Cloud license file name")
    filename: String,
    @Suspended ar: AsyncResponse
  ): Unit = {

    // A missing "license" part makes the map lookup return null, which Option turns into an
    // IllegalArgumentException. That exception is thrown in the method body, before any sync chain
    // exists. Each part body is read as an InputStream.
    val parts = Option(input.getFormDataMap().get("license"))
      .getOrElse(throw new IllegalArgumentException(s"The multi part license is missing")).toList
      .map(part => part.getBody(classOf[InputStream], null))

    // The file built here from the part streams and the filename header must be removed by every
    // path that follows. Both andThen branches below do so.
    val uploadedFile = FileUploader.uploadedFile(parts, filename)

    // Validation checks the uploaded file against this working environment and yields data. run
    // then applies that data as a manual cloud subscription update.
    sync(ar) validate
      (cloudSubscriptionOperations validateCloudSubscriptionUpload(uploadedFile, we)) run
      (data => cloudSubscriptionOperations updateCloudSubscriptionManually(we, data)) andThen {
      // On success the upload is logged with the working environment name and the temporary file
      // is deleted.
      case Success(_) =>
        logger.info(s"Uploaded Cloud Subscription file to ${ we.name }")
        uploadedFile.delete()
      // On failure the error is logged with its cause, and the file is still deleted so a failed
      // upload leaves no file behind.
      case Failure(ex) =>
        logger.error(s"Failed uploading Cloud Subscription file to ${ we.name }", ex)
        uploadedFile.delete()
    } noContent()
  }

  @POST
  @Path("/parse-license-file")
  @ApiOperation(value = "Parses an uploaded Cloud license file", response = classOf[ProvidedLicenseResponse])
  @Consumes(Array("multipart/form-data"))
  @ApiImplicitParams(Array(new ApiImplicitParam(dataType = "file", name = "license", value = "license", paramType = "body")))
  def parseLicenseFile(
    @ApiParam(access = "internal") input: MultipartFormDataInput,
    @HeaderParam("filename")
    @ApiParam("Cloud license file name")
    filename: String,
    @Suspended ar: AsyncResponse
  ): ProvidedLicenseResponse = {

    // Same part extraction as uploadLicenseFile, and it fails the same way when the "license" part
    // is missing.
    val parts = Option(input.getFormDataMap().get("license"))
      .getOrElse(throw new IllegalArgumentException(s"The multi part license is missing")).toList
      .map(part => part.getBody(classOf[InputStream], null))

    val uploadedFile = FileUploader.uploadedFile(parts, filename)

    // The parse result is lifted into a future by tryToFuture and parsed against weType, since no
    // working environment is given. The catch-all andThen deletes the file whatever the outcome,
    // before pipeContent returns the parsed license.
    sync(ar) run (
      tryToFuture(cloudSubscriptionOperations parseLicenseFile(uploadedFile, weType))
      ) andThen { case _ => uploadedFile.delete() } pipeContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/offbox")
  @ApiOperation(value = "Activate offbox configuration")
  @RequiresStatus(values = Array("ON"))
  def activateOntapConfiguration(
    @PathParam("workingEnvironmentId")
    @ApiParam(value = "Public Id of working environment")
    workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context validator: CaptainValidator,
    @Suspended ar: AsyncResponse
  ): Unit = {
    // After the status check, offbox backup is configured with the OCCM private IP future, which
    // is handed over without being awaited here.
    sync(ar) run (
      validator() flatMap (_ => offboxBackup.configureOffboxBackup(we, privateIpOfOccm()))
      ) noContent()
  }

  @GET
  @Path("/{workingEnvironmentId}/schedules")
  @ApiOperation(value = "List start-stop schedules for ONTAP Cloud", response = classOf[VsaSchedule], responseContainer = "List")
  def getSchedules(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
    @Suspended ar: AsyncResponse
  ): Seq[VsaSchedule] = {
    // No validation or status requirement. The working environment's schedule list is passed
    // through ctf and returned as the response.
    sync(ar) run (
      ctf(vsaWorkingEnvironment.scheduleList())
      ) pipeContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/schedules")
  @ApiOperation(value = "Set schedules for ONTAP Cloud")
  def setSchedules(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
    @ApiParam(value = "ONTAP Cloud working environment update schedule request", required = true) schedulesRequest: VsaSchedulesRequest,
    @Suspended ar: AsyncResponse
  ): Unit = {
    // Only the schedule request itself is validated, through ctf. No status check gates it, and
    // the same schedules are then applied to the working environment.
    sync(ar) validate (
      ctf(vsaSchedulingOperations validateSchedule schedulesRequest.schedules)
      ) run (
      vsaSchedulingOperations.updateVsaSchedule(vsaWorkingEnvironment, schedulesRequest.schedules)
      ) noContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/svm")
  @ApiOperation(value = "Modify the svm name of the ONTAP Cloud")
  @RequiresStatus(values = Array("ON"))
  def changeSvmName(
    @Suspended ar: AsyncResponse,
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(value = "Svm name modification request", required = true)
    svmModificationRequest: SvmNameModificationRequest): Unit = {
    // A local alias for the lazy operations object, used in both the validate and run steps below.
    val weOperations = vsaWorkingEnvOperations
    // The new SVM name is validated only after the status check passes. The value that validation
    // yields is passed to run as existSvmName.
    sync(ar) validate (
      statusValidator() flatMap { _ =>
        weOperations.svmNameModificationValidation(we, svmModificationRequest.svmName)
      }
      ) run {
      // The modification receives the requested name along with the value from validation.
      existSvmName => weOperations.svmNameModification(we, svmModificationRequest.svmName, existSvmName)
    } noContent()
  }

  @POST
  @Path("/sync-subscription")
  @ApiOperation(value = "Manually triggers subscription sync for all ONTAP Cloud working environments")
  @RequiresStatus(values = Array("ON"))
  def syncVsaWorkingEnvironmentsSubscription(
    @Suspended ar: AsyncResponse): Unit =
    // Not tied to one working environment. The subscription sync runs for all of them and nothing
    // is validated first.
    sync(ar) run taskScheduling.syncSubscriptions noContent()

  @PUT
  @Path("/{workingEnvironmentId}/networkOptimization")
  @ApiOperation(value = "Modify the net port broadcast domain mtu of the ONTAP Cloud")
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def changeNetworkOptimizationLevel(
    @Suspended ar: AsyncResponse,
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(value = "Use optimization", required = true)
    request: ChangeNetworkOptimizationRequest): Unit = {
    val weOperations = vsaWorkingEnvOperations
    // The status validator is the only gate. The value run receives is ignored, and
    // request.optimize alone sets the network optimization level.
    sync(ar) validate (
      statusValidator()
      ) run {
      existSvmName => weOperations.modifyNetworkOptimazationLevel(we, request.optimize)
    } noContent()
  }

  @GET
  @Path("/{workingEnvironmentId}/create-request-parameters")
  @ApiOperation(value = "Retrieves action parameters used in create request of a given ONTAP Cloud instance", response = classOf[CreateRequestParametersResponse])
  def createRequestParameters(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse
  ): CreateRequestParametersResponse = {

    // No status requirement or validator. The create-request parameters are mapped into the
    // response through CreateRequestParametersResponse.apply.
    sync(ar) run (
      vsaWorkingEnvOperations.createRequestActionParams(we)
      ) pipeContent CreateRequestParametersResponse.apply
  }

  @GET
  @Path("/{workingEnvironmentId}/user-tags")
  @ApiOperation(value = "Retrieves editable tags for cloud resources of a given ONTAP Cloud instance", response = classOf[UserTagsResponse])
  @RequiresStatus(values = Array("ON", "DEGRADED", "OFF"))
  def userTags(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @Context statusValidator: CaptainValidator,

    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse
  ): UserTagsResponse = {
    // Tags are read only after the status check passes and are converted by
    // TagUtils.toUserTagsResponse.
    sync(ar) validate statusValidator() run (
      vsaWorkingEnvOperations.userTags(we)
      ) pipeContent TagUtils.toUserTagsResponse
  }

  @PUT
  @Path("/{workingEnvironmentId}/user-tags")
  @ApiOperation(value = "Modify user tags for cloud resources of a given ONTAP Cloud instance")
  @RequiresStatus(values = Array("ON", "DEGRADED", "OFF"))
  def modifyUserTags(
    @ApiParam(value = "Public Id of working environment")
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,

    @Context we: VsaWorkingEnvironment,

    @Context statusValidator: CaptainValidator,

    @ApiParam(value = "Modify user tags request", required = true)
    request: ModifyUserTagsRequest,

    @ApiParam(required = false, access = "internal")
    @Suspended ar: AsyncResponse
  ): Unit = {
    // Tag validation runs after the status check. It yields a pair that run uses to apply the new
    // tags.
    sync(ar) validate (
      statusValidator() flatMap { _ =>
        vsaWorkingEnvOperations modifyUserTagsValidation(we, request.tags)
      }
      ) run { resourceIdsAndOldTags =>
      // The first element of the pair holds the resource ids and the second holds the old tags,
      // both given to modifyUserTags with the requested tags.
      vsaWorkingEnvOperations modifyUserTags(we, request.tags, resourceIdsAndOldTags._1, resourceIdsAndOldTags._2)
    } noContent()
  }

}
