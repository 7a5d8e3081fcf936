/*
 * Serves the HTTP API under /vsa/working-environments: listing, creating, deleting, starting and
 * stopping working environments, and reading or changing their CIFS setup, support registration,
 * disk sizes, license and instance type, images, passwords, SVM name and start-stop schedules.
 * Each handler receives the working environment and a status validator through @Context, builds a
 * sync or async chain from BaseResource, may run a validate step whose value feeds the run step,
 * and ends with pipeContent (body from the result) or noContent. The real work is delegated to
 * lazily built operation and facade fields, so each collaborator is created on its first use.
 * Creation and deletion refresh the schedules through taskScheduling once their run step finishes,
 * whatever the outcome.
 */
package com.soltevo.oncloud.rest2.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.capacity.DiskSize
import com.soltevo.oncloud.facade.SupportRegistrationFacade
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageRequest
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{CIFSConfigurationRequest, CIFSConfigurationResponse}
import com.soltevo.oncloud.rest2.BaseResource.AsyncAskRunAfterValidate
import com.soltevo.oncloud.rest2._
import com.soltevo.oncloud.rest2.expands._
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.metadata.LicenseAndInstanceType
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.modules.schedule.{VsaSchedulesOperations, VsaSchedule}
import com.soltevo.oncloud.operations.workingenvironments.{HaVsaValidations, VsaValidations, VsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.rs._
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.update.{EligibilityResponse, OntapUpdateImageMetadata, UpdateLocalImage}
import com.soltevo.oncloud.workingenvironment.execution.vsa.{AwsVsaCreateFlowExecutor, CreateVSAFlow, HaAwsVsaCreateFlowExecutor}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

import scala.concurrent.Future

@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Path("/vsa/working-environments")
@Api(value = "/vsa:working-environments")
class VsaWorkingEnvironmentsResource extends BaseResource {

  /**
   * Collaborators are lazy vals, so each is built on its first access by a handler and then reused
   * by every later call on this resource instance.
   */
  lazy val workingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val supportRegistrationFacade = new SupportRegistrationFacade
  /**
   * Used only by changeLicenseAndInstanceType to record the instance-type change.
   */
  lazy val actionRecorder = ActionRecorder()
  lazy val vsaSchedulingOperations = new VsaSchedulesOperations
  /**
   * Called after create and delete so that updateVsaSchedules runs once the set of working
   * environments has changed.
   */
  lazy val taskScheduling = new TaskScheduling

  @GET
  @ApiOperation(
    value = "Retrieves Cloud ONTAP working environments visible to the currently logged in user",
    response = classOf[VsaWorkingEnvironmentResponse],
    responseContainer = "List")
  /**
   * Lists working environments, expanding the optional fields named in the fields query parameter.
   */
  def workingEnvironments(
                                   @QueryParam("fields") fields: Expands,
                                   @Suspended
                                   @ApiParam(access="internal")
                                   ar: AsyncResponse,
                                   @QueryParam("tenantId")
                                   @ApiParam(required = false)
                                   tenantId: String): Seq[VsaWorkingEnvironmentResponse] = sync(ar) run {
    // A missing tenantId query parameter arrives as null, and Option turns it into None before it
    // reaches infos.
    workingEnvironmentOperations.infos(Option(tenantId), fields)
  } pipeContent

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves a Cloud ONTAP working environment", response = classOf[VsaWorkingEnvironmentResponse])
  def workingEnvironment(
                          @QueryParam("fields") @ApiParam fields: Expands,
                          @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                          @Context we: VsaWorkingEnvironment,
                          @ApiParam(access="internal")
                          @Suspended ar: AsyncResponse) =
    // No status validator is called here, so the environment is returned in any state.
    sync(ar) run {
      workingEnvironmentOperations.info(we, fields)
    } pipeContent

  @POST
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(value = "Setup a new CIFS Configuration to an existing Cloud ONTAP working environment")
  @RequiresStatus(values = Array("ON"))
  def setupCifsConfiguration(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                             @Context we: VsaWorkingEnvironment,
                             @Context statusValidator: CaptainValidator,
                             @ApiParam(value = "Working environment", required = true) cifsConfigurationRequest: CIFSConfigurationRequest,
                             @ApiParam(access="internal") @Suspended ar: AsyncResponse) =
    sync(ar) run {
      // The status check sits inside run rather than validate: flatMap starts the CIFS setup only
      // after the validator's future succeeds, and a failed check fails the whole run.
      statusValidator() flatMap (_ => workingEnvironmentOperations.setupCifsConfiguration(we, cifsConfigurationRequest))
    } noContent

  @GET
  @Path("/{workingEnvironmentId}/cifs")
  @ApiOperation(
    value = "Retrieves CIFS Configuration to an existing Cloud ONTAP working environment",
    response = classOf[CIFSConfigurationResponse],
    responseContainer = "List")
  /**
   * Declared as requiring status ON, and the handler also calls the injected validator before it
   * reads anything.
   */
  @RequiresStatus(values = Array("ON"))
  def cifsConfiguration(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                        @Context we: VsaWorkingEnvironment,
                        @Context statusValidator: CaptainValidator,
                        @ApiParam(access="internal", required = false)
                        @Suspended ar: AsyncResponse): Seq[CIFSConfigurationResponse] =
    sync(ar) run {
      // Passes the ZAPI credentials, SVM name and environment name rather than the whole object,
      // so cifsConfiguration works only from those three values.
      statusValidator() flatMap (_ => workingEnvironmentOperations.cifsConfiguration(we.zapiCredentials, we.svmName, we.name))
    } pipeContent

  @GET
  @Path("/{workingEnvironmentId}/supported-disk-sizes")
  @ApiOperation(
    value = "Retrieves all disk sizes allowed by a specific Cloud ONTAP system based on its license",
    response = classOf[DiskSize],
    responseContainer = "List")
  @RequiresStatus(values = Array("ON"))
  def diskSizes(
                 @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                 @Context we: VsaWorkingEnvironment,
                 @Context statusValidator: CaptainValidator,
                 @ApiParam(access="internal", required = false)
                 @Suspended ar: AsyncResponse): Seq[DiskSize] =
    // The validator's value is discarded, since the run block takes no argument and only starts
    // after validation succeeds.
    sync(ar) validate {
      statusValidator()
    } run {
      // Sizes come from the environment's capacity and limit, matching the method name; the result
      // list is written as the body.
      workingEnvironmentOperations.supportedDiskSizesByCapacityAndLimit(we)
    } pipeContent

  @GET
  @Path("/{workingEnvironmentId}/license-instance-type")
  @ApiOperation(
    value = "Retrieves all license types and their associated instance types for a given Cloud ONTAP instance",
    response = classOf[LicenseAndInstanceType],
    responseContainer = "List")
  def licenseAndInstanceTypes(
                               @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                               @Context we: VsaWorkingEnvironment,
                               @ApiParam(access="internal", required = false)
                               @Suspended ar: AsyncResponse) =
    // No status check is done, so license and instance-type choices can be read while the system
    // is in any state.
    sync(ar) run {
      workingEnvironmentOperations.licenseAndInstanceTypes(we)
    } pipeContent

  /**
   * Accepts the change in either the ON or the OFF state, and records the attempt through
   * actionRecorder.
   */
  @PUT
  @Path("/{workingEnvironmentId}/license-instance-type")
  @ApiOperation(value = "Sets the instance type of a specific Cloud ONTAP")
  @RequiresStatus(values = Array("ON", "OFF"))
  def changeLicenseAndInstanceType(@Suspended ar: AsyncResponse,
                                   @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                                   @Context we: VsaWorkingEnvironment,
                                   @Context statusValidator: CaptainValidator,
                     @ApiParam(required = true) instanceTypeModificationRequest: LicenseAndInstanceTypeModificationRequest) = {
    // Bound to a local so the validate and run closures below share a single reference to the
    // operations object.
    val weOperations = workingEnvironmentOperations
    async(ar)
      .validate {
        // The validation gets the requested license and instance type plus the validator's result,
        // and yields a pair: its first element is passed as the action's second argument and its
        // second element as the action's last.
        weOperations.changeLicenseAndInstanceTypeValidation(we,
          instanceTypeModificationRequest.licenseType,
          instanceTypeModificationRequest.instanceType,
          statusValidator())
      } run { tuple =>
        // The action's result is also a pair, whose first part supplies an instanceType and whose
        // second part supplies a `type`; both are forwarded to the recorder below.
        weOperations.changeLicenseAndInstanceTypeAction(we, tuple._1, instanceTypeModificationRequest.instanceType, tuple._2)
      } andThen { case t =>
      // Recording happens only when t holds a result, because map on a failed Try does nothing.
      t.map { res =>
        // The recorder gets the environment's name and public id, the instanceType from the
        // action's result, and the requested instance and license types.
        actionRecorder.changeCloudInstanceType(we.name, we.publicId,
          res._1.instanceType,
          instanceTypeModificationRequest.instanceType,
          instanceTypeModificationRequest.licenseType, res._2.`type`, t.failed.toOption)
      }
    } noContent
  }

  /**
   * Needs both the register permission on the working environment and the ON status.
   */
  @POST
  @Path("/{workingEnvironmentId}/support-registration")
  @ApiOperation(value = "Registers a Cloud ONTAP system with NetApp", response = classOf[SupportRegistrationResponse])
  @RequiresStatus(values = Array("ON"))
  @RequiresPermission(resource = "we", action = "register")
  def registerSupport(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                      @Context we: VsaWorkingEnvironment,
                      @Context statusValidator: CaptainValidator,
                      @Suspended ar: AsyncResponse) =
    // Validation is chained: the facade's registration check starts only after the status
    // validator's future succeeds, and registration itself starts only after both pass.
    sync(ar) validate {
      statusValidator() flatMap (_ => supportRegistrationFacade.validateRegistration(we))
    } run {
      // The registration result is given to SupportRegistrationResponse to build the body.
      supportRegistrationFacade.register(we)
    } pipeContent SupportRegistrationResponse

  @GET
  @Path("/{workingEnvironmentId}/support-registration")
  @ApiOperation(value = "Retrieves the support registration status of a Cloud ONTAP system",
    response = classOf[SupportRegistrationResponse])
  /**
   * Unlike registerSupport, the status check is done inside run, so a failed check fails the run
   * itself.
   */
  @RequiresStatus(values = Array("ON"))
  def status(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
             @Context we: VsaWorkingEnvironment,
             @Context statusValidator: CaptainValidator,
             @Suspended ar: AsyncResponse) =
    sync(ar) run {
      statusValidator() flatMap (_ => supportRegistrationFacade.supportRegistrationStatus(we))
    } pipeContent { status =>
      // The status is turned into its string form, so the body carries its name rather than a
      // structured value.
      new SupportRegistrationResponse(status.toString)
    }

  @POST
  @ApiOperation(value =
    "Creates a new Cloud ONTAP working environment. Refer to the API Getting Started Guide in order to understand how to fill in the values for region, licenseType, instanceType and version", response = classOf[VsaWorkingEnvironmentResponse])
  /**
   * Creates a working environment; the request is first normalised, then validated and run through
   * a creation flow chosen by its ha flag.
   */
  def createVsaWorkingEnvironment(@Suspended ar: AsyncResponse,
                                  @ApiParam(value = "Working environment", required = true) workingEnvironmentRequest: CreateVSAWorkingEnvironmentRequest) = {
    // For HA requests, node 1 is placed in the request's subnet
    val finalRequest = workingEnvironmentRequest.haParameters.fold(workingEnvironmentRequest) { haParams =>
      // fold returns the request unchanged when haParameters is None; otherwise it copies the HA
      // parameters with node1SubnetId taken from subnetId, so subnetId "s1" always replaces any
      // node1SubnetId sent by the client.
      workingEnvironmentRequest.copy(haParameters = Some(haParams.copy(node1SubnetId = workingEnvironmentRequest.subnetId)))
    }
    // The validation yields the new environment and its optional ONTAP encryption info, and that
    // pair becomes the input of run.
    val validate: AsyncAskRunAfterValidate[(VsaWorkingEnvironment, Option[OntapEncryptionInfo])] =
      // HA and single-node requests are checked by different validators, chosen by
      // finalRequest.ha.
      async(ar).validate(vsaValidations(finalRequest.ha).createVsaWorkingEnvironmentValidation(finalRequest))
    // vsaCreationRunner is partly applied with ha and the request, and then tupled so it takes the
    // validated pair directly.
    validate.run((vsaCreationRunner(finalRequest.ha, finalRequest) _).tupled).andThen {
      // The match-all case refreshes the schedules after success or failure alone, and returns t
      // unchanged; the body is then built from the created environment in result._1.
      case t => taskScheduling.updateVsaSchedules(); t
    } pipeContent (result => VsaWorkingEnvironmentResponse(result._1))
  }

  /**
   * If occmOnly is absent it arrives as false, the JAX-RS default for a primitive Boolean.
   */
  @PUT
  @Path("/{workingEnvironmentId}/set-password")
  @ApiOperation(value = "Sets the cluster password of a specific Cloud ONTAP")
  def setPassword(@Suspended ar: AsyncResponse,
                  @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                  @Context we: VsaWorkingEnvironment,
                  @QueryParam("occmOnly") occmOnly: Boolean,
                  @ApiParam(required = true) resetPasswordRequest: PasswordWrapper) =
  // No status check or validate step is done, so the password call runs in any state.
  sync(ar) run {
    workingEnvironmentOperations.setPassword(we, resetPasswordRequest.password, occmOnly)
  } noContent

  /**
   * Renames the SVM once the status check and the name validation have both passed.
   */
  @PUT
  @Path("/{workingEnvironmentId}/svm")
  @ApiOperation(value = "Modify the svm name of the Cloud ONTAP")
  @RequiresStatus(values = Array("ON"))
  def changeSvmName(
                  @Suspended ar: AsyncResponse,
                  @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                  @Context we: VsaWorkingEnvironment,
                  @Context statusValidator: CaptainValidator,
                  @ApiParam(required = true) svmModificationRequest: SvmNameModificationRequest
                  ) = {
    val weOperations = workingEnvironmentOperations
    // The validate block yields a value, named existSvmName below, that is handed to the
    // modification along with the requested name.
    sync(ar).validate {
      statusValidator() flatMap { _=>
        weOperations.svmNameModificationValidation(we, svmModificationRequest.svmName)
      }
    } run { existSvmName =>
      weOperations.svmNameModification(we, svmModificationRequest.svmName,existSvmName)
    } noContent
  }

  /**
   * With localDelete false, the cloud resources are deleted too; with true, only management stops.
   */
  @DELETE
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value =
    "Deletes an existing Cloud ONTAP working environment, including all AWS resources created for this working environment (unless the localDelete flag is set to true)")
  /**
   * Requires the delete permission checked against the working environment, but no particular
   * status.
   */
  @RequiresPermission(resource = "we", action = "delete", `type` = RequiresPermissionType.WorkingEnvironment)
  def deleteVsaWorkingEnvironment(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                         @ApiParam(access="internal") @Suspended ar: AsyncResponse,
                         @Context we: VsaWorkingEnvironment,
                         @QueryParam("localDelete")
                         @DefaultValue("false")
                         @ApiParam(value = "If true, the Cloud ONTAP instance is not terminated in AWS, but Cloud Manager no longer manages the working environment.", required = false)
                         localDelete: Boolean) =
  (async(ar) validate (FSuccess)
    run (workingEnvironmentOperations.deleteWorkingEnvironment(we, localDelete))
    andThen {
    // Runs whatever the deletion outcome, because the single case matches everything.
    case _ => taskScheduling.updateVsaSchedules()
    }) noContent

  /**
   * Declared as requiring status OFF; the validator future gates the start in the validate step.
   */
  @POST
  @Path("/{workingEnvironmentId}/start")
  @ApiOperation(value = "Starts a specific Cloud ONTAP instance")
  @RequiresStatus(values = Array("OFF"))
  def startVsa(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
               @Context we: VsaWorkingEnvironment,
               @Context statusValidator: CaptainValidator,
               @ApiParam(access="internal") @Suspended ar: AsyncResponse) =
    // Uses async with validate, so the start runs only after statusValidator() succeeds, and the
    // reply has no body.
    async(ar) validate statusValidator() run (workingEnvironmentOperations.start(we)) noContent

  @POST
  @Path("/{workingEnvironmentId}/stop")
  @ApiOperation(value = "Stops a specific Cloud ONTAP instance")
  @RequiresStatus(values = Array("ON"))
  def stopVsa(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
              @ApiParam(value = "Take snapshots before stopping Cloud ONTAP", defaultValue = "true", required = true)
              @DefaultValue("true")
              @QueryParam("takeSnapshots")
              takeSnapshots: Boolean,
              @Context we: VsaWorkingEnvironment,
              @Context statusValidator: CaptainValidator,
              @ApiParam(access="internal") @Suspended ar: AsyncResponse) =
    async(ar) validate statusValidator() run (workingEnvironmentOperations.stop(we, takeSnapshots)) noContent

  /**
   * Lists the images already on the system through cloudOntapUpdateFacade, once the ON status
   * check has passed.
   */
  @GET
  @Path("/{workingEnvironmentId}/ontap-available-images")
  @ApiOperation(value = "Retrieves images already installed on the Cloud ONTAP",
                response = classOf[UpdateLocalImage],
                responseContainer = "List")
  @RequiresStatus(values = Array("ON"))
  def ontapAvailableImages(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                           @Context we: VsaWorkingEnvironment,
                           @Context statusValidator: CaptainValidator,
                           @ApiParam(access="internal") @Suspended ar: AsyncResponse) =
    sync(ar) validate statusValidator() run (workingEnvironmentOperations.cloudOntapUpdateFacade.localImages(we)) pipeContent

  /**
   * Validates the update first, then starts the update action with the validation's result.
   */
  @POST
  @Path("/{workingEnvironmentId}/update-image")
  @ApiOperation(value = "Performs a complete image update operation on the single node of the specified Cloud ONTAP")
  @RequiresStatus(values = Array("ON"))
  def updateSystemImage(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                        @Context we: VsaWorkingEnvironment,
                        @Context statusValidator: CaptainValidator,
        @ApiParam(required = true, value = "Update system image request") request: UpdateSystemImageRequest,
                        @ApiParam(access="internal") @Suspended ar: AsyncResponse) = {
    // updateValidation receives the validator's result and the request; its output fills the
    // placeholder in updateAction, together with the request's updateParameter.
    val weOperations = workingEnvironmentOperations
    (async(ar)
      validate weOperations.cloudOntapUpdateFacade.updateValidation(we, statusValidator(), request)
      run (weOperations.cloudOntapUpdateFacade.updateAction(we, _, request.updateParameter))) noContent
  }

  /**
   * Lists upgrade versions, obtained through cloudOntapUpdateFacade once the status check passes.
   */
  @GET
  @Path("/{workingEnvironmentId}/occm-provided-upgrade-versions")
  @ApiOperation(value = "Retrieves a list of versions to which this Cloud ONTAP can be upgraded", response = classOf[OntapUpdateImageMetadata], responseContainer = "List")
  @RequiresStatus(values = Array("ON"))
  def occmProvidedCloudOntapUpgradeVersions(@PathParam("workingEnvironmentId") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment,
         @Context statusValidator: CaptainValidator,
         @Suspended ar: AsyncResponse) = {
    sync(ar) validate statusValidator() run (workingEnvironmentOperations.cloudOntapUpdateFacade.occmProvidedCloudOntapUpgradeVersions(we)) pipeContent
  }

  @GET
  @Path("/{workingEnvironmentId}/update-eligibility")
  @ApiOperation(value = "Retrieves eligibility support status of a Cloud ONTAP system. " +
      "Valid values: NSS_NOT_VALID, NOT_REGISTERED, IPA_PROBLEM, VALID, NSS_NOT_EXISTS, LICENSE_EXPIRED",
    response = classOf[EligibilityResponse])
  // Every eligibility outcome is returned with code 200; only the state rule yields 400.
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "VALID"),
    new ApiResponse(code = 200, message = "NSS_NOT_VALID - Tenant's NSS keys are not valid"),
    new ApiResponse(code = 200, message = "NSS_NOT_EXISTS - Tenant doesn't have NSS keys"),
    new ApiResponse(code = 200, message = "NOT_REGISTERED - Working environment is not registered"),
    new ApiResponse(code = 200, message = "LICENSE_EXPIRED - Working environment license has expired"),
    new ApiResponse(code = 200, message = "IPA_PROBLEM - Could not validate NSS keys due to technical problems (Unable to contact IPA)"),
    new ApiResponse(code = 400, message = "Working Environment must be ON or UPDATING in order to check eligibility")
  ))
  /**
   * Unlike the other checks, this one also accepts UPDATING, so eligibility can be read while an
   * update runs.
   */
  @RequiresStatus(values = Array("ON", "UPDATING"))
  def occmUpgradeEligibilityChecks(@PathParam("workingEnvironmentId") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment,
                         @Context statusValidator: CaptainValidator,
                         @Suspended ar: AsyncResponse) = {
    // The facade's result is wrapped in EligibilityResponse before it is written.
    sync(ar) validate statusValidator() run (
      workingEnvironmentOperations.cloudOntapUpdateFacade.eligibilityChecksPayGoBYOL(we)) pipeContent (EligibilityResponse(_))
  }

  /**
   * Configures offbox backup once the environment's status check succeeds.
   */
  @PUT
  @Path("/{workingEnvironmentId}/offbox")
  @ApiOperation(value = "Activate offbox configuration")
  @RequiresStatus(values = Array("ON"))
  def activateOntapConfiguration(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                      @Context we: VsaWorkingEnvironment,
                      @Context statusValidator: CaptainValidator,
                      @Suspended ar: AsyncResponse) =
    sync(ar) run {
      // The offbox setup is given only the ZAPI credentials, the name and the public id, and
      // starts only after the validator's future succeeds.
      statusValidator() flatMap (_ => workingEnvironmentOperations.offboxBackup.configureOffboxBackup(we.zapiCredentials, we.name, we.publicId))
    } noContent

  /**
   * Returns the start-stop schedules without any status check.
   */
  @GET
  @Path("/{workingEnvironmentId}/schedules")
  @ApiOperation(value = "List start-stop schedules for VSA", response = classOf[VsaSchedule], responseContainer = "List")
  def getSchedules(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                   @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                   @Suspended ar: AsyncResponse) =
    // The schedule list already held by the working environment is passed through ctf into run; no
    // operations object is called.
    sync(ar) run ctf(vsaWorkingEnvironment.scheduleList) pipeContent

  /**
   * Replaces the start-stop schedules once the requested schedules have been validated.
   */
  @PUT
  @Path("/{workingEnvironmentId}/schedules")
  @ApiOperation("Set schedules for VSA")
  def setSchedules(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
                   @Context vsaWorkingEnvironment: VsaWorkingEnvironment,
                   @ApiParam(value = "VSA working environment update schedule request", required = true) schedulesRequest: VsaSchedulesRequest,
                   @Suspended ar: AsyncResponse) =
    // validateSchedule checks the requested schedules before updateVsaSchedule is called, and no
    // status is required for either step.
    sync(ar) validate (ctf(vsaSchedulingOperations.validateSchedule(schedulesRequest.schedules))) run {
      vsaSchedulingOperations.updateVsaSchedule(vsaWorkingEnvironment, schedulesRequest.schedules)
    } noContent

  /**
   * Returns a new HaVsaValidations when ha is true, otherwise a new VsaValidations, so each call
   * gets a fresh instance.
   */
  def vsaValidations(ha: Boolean) = if (ha) new HaVsaValidations else new VsaValidations

  /**
   * Curried so that the flag and the request are fixed first and the validated environment and
   * encryption info are supplied later; the chosen executor is wrapped in CreateVSAFlow, and
   * startFlow yields the future environment.
   */
  def vsaCreationRunner(ha: Boolean, request: CreateVSAWorkingEnvironmentRequest)
                         (vsa: VsaWorkingEnvironment, encryptionInfo: Option[OntapEncryptionInfo]): Future[VsaWorkingEnvironment]
      = new CreateVSAFlow(
    if (ha) new HaAwsVsaCreateFlowExecutor(vsa, request, encryptionInfo)
    else new AwsVsaCreateFlowExecutor(vsa, request, encryptionInfo)
  ).startFlow()

}
