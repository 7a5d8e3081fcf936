/*
 * Serves the REST endpoints for Azure ONTAP Cloud working environments: create one, describe one,
 * list those visible to the caller, and count the free IP addresses in a working environment's
 * subnet. Creation is a chain. First the request metadata gets its ONTAP version filled in. Then
 * the validation flow turns the updated request into a working environment plus optional
 * encryption info, and the creation flow runs on that result. Schedules are refreshed afterwards,
 * and the reply adds a derived SVM name. The read endpoints hand their lookups to the describer or
 * to the Azure operations object, and the case classes at the end define the bodies these
 * endpoints accept and return.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context
import javax.ws.rs.{Consumes, GET, POST, Path, PathParam, Produces, QueryParam}

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentResponse
import com.soltevo.oncloud.flow.CreateVsaValidationFlow
import com.soltevo.oncloud.flow.executor.AzureCreateVsaValidatorExecutor
import com.soltevo.oncloud.flow.executor.VsaOntapVersionLatestTranslatorExecutor
import com.soltevo.oncloud.flow.factory.VsaFlowFactory.vsaDescriber
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.validation.PatternValidators
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model._
import com.soltevo.oncloud.rs.RequiresPermission
import com.soltevo.oncloud.rs.RequiresPermissionType
import com.soltevo.oncloud.workingenvironment.execution.vsa.AzureVsaCreateFlowExecutor
import com.soltevo.oncloud.workingenvironment.execution.vsa.CreateVSAFlow
import com.soltevo.oncloud.workingenvironment.model._
import com.wordnik.swagger.annotations.{Api, ApiModel, ApiModelProperty, ApiOperation, ApiParam}

import scala.annotation.meta.field
import scala.concurrent.Future
import scala.collection.Seq

@Path("/azure/vsa/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/azure-vsa:working-environments")
@WeProviderType(weType = "AZURE")
class AzureVsaWorkingEnvironmentsResource extends BaseVsaWorkingEnvironmentsResource {
  /**
   * Fixes the working environment type for everything inherited from the base resource to AZURE.
   */
  override val weType = VsaWorkingEnvironmentType.AZURE

  /**
   * Delegates entirely to AzureHelperMethods; nothing Azure-specific is computed here.
   */
  override def privateIpOfOccm(): Future[String] = AzureHelperMethods.privateIpOfOccm()

  /**
   * Builds a new validation flow for each request. validateRunner calls startFlow on it, and that
   * future yields the working environment and the optional encryption info as a pair.
   */
  def vsaValidations(request: CreateAzureVSAWorkingEnvironmentRequest) = new CreateVsaValidationFlow(new AzureCreateVsaValidatorExecutor(request))

  /**
   * Curried so the request can be fixed first and the validated pair supplied later, which is how
   * the create endpoint calls it with the request and pair from validation.
   */
  def vsaCreationRunner(request: CreateAzureVSAWorkingEnvironmentRequest)(vsa: VsaWorkingEnvironment, encryptionInfo: Option[OntapEncryptionInfo]) =
    new CreateVSAFlow(new AzureVsaCreateFlowExecutor(vsa, request, encryptionInfo)).startFlow()

  def validateRunner(request: CreateAzureVSAWorkingEnvironmentRequest) = {
    // Fills the ONTAP version for the request's region, then pairs the filled metadata with a copy
    // of the request that carries it. If filling fails, the future fails and validation never
    // starts.
    VsaOntapVersionLatestTranslatorExecutor(false).fillOntapVersion(request.vsaMetadata, request.region).map(meta => (meta, request.copy(vsaMetadata = meta))).flatMap { case (meta, updatedRequest) =>
      // The yield rebuilds the same updated copy, so the triple's third element holds the filled
      // metadata rather than the metadata originally posted.
      for {
        (vsa, encInfo) <- vsaValidations(updatedRequest).startFlow()
      } yield (vsa, encInfo, request.copy(vsaMetadata = meta))
    }
  }

  @POST
  @ApiOperation(value = "Creates a new ONTAP Cloud working environment", response = classOf[AzureVsaWorkingEnvironmentResponse])
  def createVsaWorkingEnvironment(
                                   @Suspended ar: AsyncResponse,
                                   @ApiParam(value = "Working environment", required = true) workingEnvironmentRequest: CreateAzureVSAWorkingEnvironmentRequest) =
    // The andThen case matches every outcome, so VSA schedules are updated whether creation
    // succeeded or failed, and t is returned unchanged. The response names the SVM by prefixing
    // svm_ to the environment name, so a working environment named we1 gets svm_we1.
    async(ar).
      validate {
        // Its result is the triple (working environment, encryption info, updated request) that
        // run receives as r.
        validateRunner(workingEnvironmentRequest)
      }.
      run { r =>
        // The order matters: r._3 is the request with filled metadata, while r._1 and r._2 are the
        // validated working environment and its encryption info.
        vsaCreationRunner(r._3)(r._1, r._2)
      }.
      andThen { case t => taskScheduling.updateVsaSchedules(); t }.
      pipeContent {res => AzureVsaWorkingEnvironmentResponse(res._1, Some("svm_" + res._1.name)) }

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves an ONTAP Cloud working environment", response = classOf[AzureVsaWorkingEnvironmentResponse])
  @RequiresPermission(resource = "we", action = "get", `type` = RequiresPermissionType.WorkingEnvironment)
  def workingEnvironment(
                          @ApiParam @QueryParam("fields") fields: Expands,
                          @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                          @Context we: VsaWorkingEnvironment,
                          @Suspended @ApiParam(access = "internal") ar: AsyncResponse) = {
    sync(ar).
      run {
        // The describer's result is cast inside map, so a result of another type fails the
        // returned future with a ClassCastException instead of throwing here.
        vsaDescriber(we).info(Expands.toSeq(fields)).map(_.asInstanceOf[AzureVsaWorkingEnvironmentResponse])
      }.pipeContent
  }

  @GET
  @ApiOperation(value = "Retrieves ONTAP Cloud working environments visible to the currently logged in user", response = classOf[AzureVsaWorkingEnvironmentResponse], responseContainer = "List")
  def workingEnvironments(
                           @QueryParam("fields") fields: Expands,
                           @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                           @ApiParam(required = false) @QueryParam("tenantId") tenantId: String
                         ) =
    // An absent tenantId query parameter arrives as null, and Option turns it into None before it
    // reaches the operations call.
    sync(ar).
      run(AzureVsaWorkingEnvironmentOperations.infos(Option(tenantId), Expands.toSeq(fields))).
      pipeContent

  @GET
  @Path("/{workingEnvironmentId}/available-ips-in-subnet")
  @ApiOperation(value = "Retrieves number of available ip addresses in the ONTAP Cloud working environment's subnet", response = classOf[AvailableIpsResponse])
  def availableIpsInVsaSubnet(
                               @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                               @Context we: VsaWorkingEnvironment,
                               @Suspended @ApiParam(access = "internal") ar: AsyncResponse) = {
    // The AvailableIpsResponse companion serves as the mapping function, so a count of 12 is
    // returned as AvailableIpsResponse(12).
    sync(ar).
      run(AzureVsaWorkingEnvironmentOperations.availableIpsInVsaSubnet(we)).
      pipeContent(AvailableIpsResponse)
  }
}

/**
 * Fields that have defaults may be left out when the class is built in Scala, while the rest must
 * be supplied. vsaMetadata is replaced by a copy with the ONTAP version filled in before creation
 * runs.
 */
@ApiModel("Create ONTAP Cloud Working Environment Request")
case class CreateAzureVSAWorkingEnvironmentRequest(
                                                    @(ApiModelProperty @field) name: AzureWorkingEnvironmentName,
                                                    @(ApiModelProperty @field) svmPassword: VsaSvmPassword,
                                                    @(ApiModelProperty @field) vnetId: String,
                                                    @(ApiModelProperty @field) cidr: String,
                                                    @(ApiModelProperty @field) description: Option[String],
                                                    @(ApiModelProperty @field)(value = "Optionally create a volume with this working environment") volume: Option[VsaVolumeOnNewVsaCreateRequest] = None,
                                                    @(ApiModelProperty @field) region: String,
                                                    @(ApiModelProperty @field) tenantId: String,
                                                    @(ApiModelProperty @field)(value = "Subnet ID for a single node cluster or the subnet ID of node1 for HA cluster") subnetId: String,
                                                    @(ApiModelProperty @field)(value = "Type of encryption to use for this working environment", allowableValues = "NONE, AZURE, ONTAP") dataEncryptionType: String,
                                                    @(ApiModelProperty @field)(value = "Parameters required if using ontap encryption") ontapEncryptionParameters: Option[OntapEncryption] = None,
                                                    @(ApiModelProperty @field) securityGroupId: Option[String] = None,
                                                    @(ApiModelProperty @field) serialNumber: Option[AzureVsaPlatformSerialNumber] = None,
                                                    @(ApiModelProperty @field) cifsConfigurationRequest: Option[CIFSConfigurationRequest] = None,
                                                    @(ApiModelProperty @field)(value = "Take snapshot flag") skipSnapshots: Boolean = false,
                                                    @(ApiModelProperty @field)(value = "Disk size") diskSize: Capacity,
                                                    @(ApiModelProperty @field)(value = "Storage type", allowableValues = "Standard_LRS, Premium_LRS") storageType: String,
                                                    @(ApiModelProperty @field)(value = "Optionally provide up to four key-value pairs with which to tag the Resource group created by Cloud Manager") azureTags: Option[Seq[AzureTag]] = None,
                                                    @(ApiModelProperty @field)(value = "Writing speed state") writingSpeedState: Option[PatternValidators.WritingSpeedState] = None,
                                                    @(ApiModelProperty @field) vsaMetadata: VsaMetadataRequest,
                                                    @(ApiModelProperty @field)(value = "Public ID of failed-to-create working environment") failedToCreateWorkingEnvironmentId: Option[String] = None)

/**
 * A key is required and the value is optional, so a tag can consist of a key alone; these make up
 * the request's azureTags list.
 */
case class AzureTag(tagKey: AzureTagKey, tagValue: Option[AzureTagValue])

/**
 * Response body for the available-ips endpoint, holding the count returned by the Azure operations
 * call.
 */
case class AvailableIpsResponse(availableIps: Int)
