/*
 * Serves the REST endpoints for AWS HA working environments and defines the JSON request and
 * response models they use. Creation is asynchronous. validateRunner resolves the ONTAP version
 * and runs the validation flow. Its result triple is then passed to vsaCreationRunner, which
 * starts the creation flow for the chosen HA mode. After a successful creation the schedules are
 * refreshed and the response is built. The retrieve, route-table and mediator endpoints run
 * synchronously, and each runs its validate step before its run step. The lazily built operation
 * helpers are shared by all calls on one resource instance.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.flow.CreateVsaValidationFlow
import com.soltevo.oncloud.flow.executor.VsaOntapVersionLatestTranslatorExecutor
import com.soltevo.oncloud.flow.executor.awsha.AwsHaCreateVsaValidatorExecutor
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.operations.workingenvironments.AwsHaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationRequest
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresPermissionType, RequiresStatus}
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field
import scala.concurrent.Future
import scala.util.Success

@Path("/aws/ha/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/aws-ha:working-environments")
@WeProviderType(weType = "AWSHA")
class AwsHaWorkingEnvironmentsResource extends BaseVsaWorkingEnvironmentsResource {

  override val weType = VsaWorkingEnvironmentType.AWSHA

  /**
   * Built on first use, so endpoints that never need AWS calls never construct the module;
   * privateIpOfOccm delegates to it.
   */
  lazy val awsModule = new AwsModule

  def privateIpOfOccm(): Future[String] = awsModule.privateIpOfOccm()

  lazy val awsHaWorkingEnvironmentOperations = new AwsHaWorkingEnvironmentOperations

  lazy val mediatorOperations = new MediatorOperations

  /**
   * Wraps the AWS HA validator in a validation flow; validateRunner starts it and reads its result
   * as a (working environment, optional encryption info) pair.
   */
  def vsaValidations(request: CreateAwsHaWorkingEnvironmentRequest) = {
    new CreateVsaValidationFlow(
      new AwsHaCreateVsaValidatorExecutor(request)
    )
  }

  /**
   * Curried so the request is fixed first and the validated environment and encryption info are
   * supplied later; VsaFlowFactory picks the flow from the request's HA mode, and the flow is
   * started at once.
   */
  def vsaCreationRunner(request: CreateAwsHaWorkingEnvironmentRequest)
                       (vsa: VsaWorkingEnvironment,
                        encryptionInfo: Option[OntapEncryptionInfo])
  = VsaFlowFactory.createAwsHaFlowByHaMode(request)(vsa, encryptionInfo).startFlow()

  // Fills in the ONTAP version, validates the updated request and returns it alongside the validation result
  def validateRunner(request: CreateAwsHaWorkingEnvironmentRequest) = {
    // Validation runs on the copy that has the filled-in metadata, and the third element of the
    // result carries that same metadata. Because of this, creation uses the resolved ONTAP version
    // and not the one the client sent.
    VsaOntapVersionLatestTranslatorExecutor(true)
      .fillOntapVersion(request.vsaMetadata, request.region)
      .map(meta => meta -> request.copy(vsaMetadata = meta))
      .flatMap { case (meta, updatedRequest) =>
        for {
          (vsa, encInfo) <- vsaValidations(updatedRequest).startFlow()
        } yield (vsa, encInfo, request.copy(vsaMetadata = meta))
      }
  }

  @POST
  @ApiOperation(value = "Creates a new AWS HA ONTAP Cloud working environment", response = classOf[VsaWorkingEnvironmentResponse])
  def createAwsHaWorkingEnvironment(@Suspended ar: AsyncResponse,
    @ApiParam(value = "Working environment", required = true) request: CreateAwsHaWorkingEnvironmentRequest) = {
    // Whatever validateRunner yields becomes the input r of the run step, so the tuple order
    // (environment, encryption info, request) must match between the two.
    async(ar)
      // Pre-creation validations
      .validate {
        validateRunner(request)
      }

      // Create HA
      .run { r: (VsaWorkingEnvironment, Option[OntapEncryptionInfo], CreateAwsHaWorkingEnvironmentRequest) =>
        // r._3 is the request with resolved metadata, not the raw request argument.
        vsaCreationRunner(r._3)(r._1: VsaWorkingEnvironment, r._2: Option[OntapEncryptionInfo])
      }
      .andThen {
        // Only the Success case is matched, so VSA schedules are refreshed only after creation
        // succeeds; the result is passed on unchanged.
        case Success(result) =>
          taskScheduling.updateVsaSchedules()
          result
      }

      // Creation response
      .pipeContent(res => {
      // The SVM name is derived from the environment name, for example "prod1" gives "svm_prod1".
      VsaWorkingEnvironmentResponse(res._1, Some(s"svm_${res._1.name}"))
    })
  }

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves an HA ONTAP Cloud working environment", response = classOf[VsaWorkingEnvironmentResponse])
  @RequiresPermission(
    resource = "we",
    action = "get",
    `type` = RequiresPermissionType.WorkingEnvironment)
  def workingEnvironment(
    @ApiParam @QueryParam("fields") fields: Expands,
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse) = {
    // The environment comes from the request context, and the fields query value is turned into a
    // sequence of expansions that controls what info includes.
    sync(ar)
      .run(
        vsaWorkingEnvOperations.info(we, Expands.toSeq(fields))
      )
      .pipeContent()
  }

  @PUT
  @Path("/{workingEnvironmentId}/route-tables")
  @ApiOperation(value = "Updates the route tables of an HA ONTAP Cloud working environment")
  @RequiresPermission(
    resource = "we",
    action = "set",
    `type` = RequiresPermissionType.WorkingEnvironment)
  /**
   * Requests are accepted only when the environment status is ON or DEGRADED.
   */
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def updateRouteTables(
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(required = true) request: UpdateRouteTablesRequest,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    // The result of statusValidator() is handed to validateUpdateRouteTables together with the
    // environment and request, and updateRouteTables runs only after that validation step.
    sync(ar)
      .validate(
        awsHaWorkingEnvironmentOperations.validateUpdateRouteTables(we, request, statusValidator()))
      .run(
        awsHaWorkingEnvironmentOperations.updateRouteTables(we, request)
      )
      .noContent()
  }

  @POST
  @Path("/{workingEnvironmentId}/update-mediator")
  @ApiOperation(value = "Updates mediator of the specified ONTAP Cloud with the given version")
  @RequiresPermission(
    resource = "we",
    action = "set",
    `type` = RequiresPermissionType.WorkingEnvironment)
  @RequiresStatus(values = Array("ON", "DEGRADED"))
  def updateMediator(@PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    // The only check before the mediator update is the status validator.
    sync(ar)
      .validate(statusValidator())
      .run(mediatorOperations.updateMediator(we))
      .noContent()
  }
}

/**
 * Holds every input for creating an HA pair; validateRunner replaces only vsaMetadata, by copying,
 * before validation and creation.
 */
@ApiModel(value = "Create AWS HA Working Environment Request")
case class CreateAwsHaWorkingEnvironmentRequest
(
  @(ApiModelProperty @field)
  name: WorkingEnvironmentName,
  @(ApiModelProperty @field)
  svmPassword: VsaSvmPassword,
  @(ApiModelProperty @field)
  vpcId: String,// vpc
  @(ApiModelProperty @field)
  description: Option[String] = None,
  @(ApiModelProperty @field)
  region: String, // AWS specific,
  @(ApiModelProperty @field)
  tenantId: String,
  @ApiModelProperty(value = "Optionally create a volume with this working environment")
  volume: Option[VsaVolumeOnNewVsaCreateRequest] = None,
  // vsa creation
  @ApiModelProperty(value = "EBS volume size")
  ebsVolumeSize: Capacity,
  @ApiModelProperty(value = "EBS volume type", allowableValues = "gp2, st1")
  ebsVolumeType: String,
  @(ApiModelProperty @field)
  vsaMetadata: VsaMetadataRequest,

  @ApiModelProperty(value = "Type of encryption to use for this working environment", allowableValues = "NONE, AWS, ONTAP")
  dataEncryptionType: String,

  @ApiModelProperty(value = "Parameters required if using ontap encryption")
  ontapEncryptionParameters: Option[OntapEncryption]= None,

  @ApiModelProperty(value = "Parameters required if using aws encryption")
  awsEncryptionParameters: Option[AwsEncryption] = None,

  @(ApiModelProperty @field)
  haParams: HaParameters,
  @(ApiModelProperty @field)
  securityGroupId: Option[String] = None,
  @ApiModelProperty(value = "Take snapshot flag")
  skipSnapshots: Boolean = false,
  @ApiModelProperty(value = "Optionally provide up to four key-value pairs with which to tag all AWS entities created by Cloud Manager")
  awsTags: Option[Seq[AwsTag]] = None,
  @(ApiModelProperty @field)
  cifsConfigurationRequest: Option[CIFSConfigurationRequest] = None,
  @ApiModelProperty(value = "Use optimized network utilization")
  optimizedNetworkUtilization: Option[Boolean] = None,
  @ApiModelProperty(value = "Support SSH using key-pair")
  clusterKeyPairName: Option[String] = None,
  @ApiModelProperty(value = "Instance tenancy", allowableValues = "default, dedicated")
  instanceTenancy: Option[String] = None,
  @ApiModelProperty(value = "Public ID of failed-to-create working environment")
  failedToCreateWorkingEnvironmentId: Option[String] = None
  ) {
  @(ApiModelProperty @field)(hidden = true)
  /**
   * Hidden from the API docs and derived rather than sent: it takes node 1's subnet, and Option
   * turns a null haParams into an empty string instead of throwing.
   */
  val subnetId: String = Option(haParams).fold("")(_.node1SubnetId)

  def isOntapEncryptionDefined: Boolean = {
    // Both conditions must hold, and the type match is exact and case-sensitive, so type "AWS"
    // with ONTAP parameters present gives false, and so does "ontap".
    ontapEncryptionParameters.isDefined && dataEncryptionType == "ONTAP"
  }
}

/**
 * Each field is optional, so a proxy may carry only a URL without credentials.
 */
@ApiModel(value = "Mediator proxy parameters")
case class MediatorProxy(
  url: Option[String],
  userName: Option[String],
  password: Option[String]
)

@ApiModel(value = "ONTAP Cloud Working Environment HA Parameters")
case class HaParameters(
  @(ApiModelProperty @field)
  node1SubnetId: String,
  @(ApiModelProperty @field)
  node2SubnetId: String,
  @(ApiModelProperty @field)
  mediatorSubnetId: String,
  @(ApiModelProperty @field)
  clusterFloatingIP: Option[IpAddress],
  @(ApiModelProperty @field)
  dataFloatingIP: Option[IpAddress],
  @(ApiModelProperty @field)
  dataFloatingIP2: Option[IpAddress],
  @(ApiModelProperty @field)
  mediatorKeyPairName: String,
  @(ApiModelProperty @field)
  routeTableIds: Option[Seq[String]],
  @(ApiModelProperty @field)
  platformSerialNumberNode1: Option[HaVsaPlatformSerialNumber],
  @(ApiModelProperty @field)
  platformSerialNumberNode2: Option[HaVsaPlatformSerialNumber],
  @(ApiModelProperty @field)
  providedLicenseNode1: Option[String] = None,
  @(ApiModelProperty @field)
  providedLicenseNode2: Option[String] = None,
  @ApiModelProperty(value = "HA failover mode", allowableValues = "FloatingIP, PrivateIP")
  failoverMode: Option[String],
  @(ApiModelProperty @field)
  mediatorProxy: Option[MediatorProxy] = None
  ) {

  /**
   * Drops the absent floating IPs and keeps the first component of each IpAddress. Because the
   * result is a set, equal addresses count once: cluster and data IPs that are the same give one
   * entry.
   */
  def floatingIps: Set[String] = Set(clusterFloatingIP, dataFloatingIP, dataFloatingIP2).flatten.map(_._1)

  /**
   * A missing failover mode is treated as floating IP. A given mode counts only when it is exactly
   * "FloatingIP", so "PrivateIP" or "floatingip" gives false.
   */
  def failoverModeFloatingIp = failoverMode.fold(true)(_.equals("FloatingIP"))
}

/**
 * Body for the route-table endpoint; the whole list is passed on to validateUpdateRouteTables and
 * updateRouteTables.
 */
@ApiModel(value = "List of route tables to update")
case class UpdateRouteTablesRequest
(
  @(ApiModelProperty @field)
  routeTableIds: Seq[String]
  )

@ApiModel(value = "New mediator versions")
case class MediatorVersionResponse(
  @ApiModelProperty @field
  version: String
  )
