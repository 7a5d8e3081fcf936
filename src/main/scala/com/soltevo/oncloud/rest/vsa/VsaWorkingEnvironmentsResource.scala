/*
 * Serves the AWS flavour of the ONTAP Cloud working-environment REST API: it reads one or all
 * working environments and creates new ones, and defines the JSON request and response shapes it
 * uses. Creation is a two-stage pipeline. validateRunner first resolves the ONTAP version into the
 * request metadata and then runs the AWS validation flow, yielding the working environment,
 * optional encryption info and the updated request. vsaCreationRunner then starts the creation
 * flow that the factory picks from that metadata. Afterwards task schedules are refreshed and the
 * reply is built by VsaWorkingEnvironmentResponse.apply.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.flow.CreateVsaValidationFlow
import com.soltevo.oncloud.flow.executor.{AwsCreateVsaValidatorExecutor, VsaOntapVersionLatestTranslatorExecutor}
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CreateCifsShareInfoRequest, ExportPolicyInfo}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aws.VpcBasicResponse
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationRequest
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresPermissionType}
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import com.wordnik.swagger.annotations._

import scala.annotation.meta.field
import scala.concurrent.Future

/**
 * Bound to the JSON path for working environments and tagged with the AWS provider type, so only
 * AWS working environments are served by this resource.
 */
@Path("/vsa/working-environments")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api("/vsa:working-environments")
@WeProviderType(weType = "AWS")
class VsaWorkingEnvironmentsResource extends BaseVsaWorkingEnvironmentsResource {

  /**
   * Fixes the working-environment type reported by this resource to plain AWS, as opposed to the
   * AWSHA or AZURE values checked in VsaWorkingEnvironmentResponse.apply.
   */
  override val weType = VsaWorkingEnvironmentType.AWS

  /**
   * Lazy, so the AwsModule is built on the first privateIpOfOccm call and that one instance is
   * reused for later calls on this resource.
   */
  lazy val awsModule = new AwsModule

  /**
   * Delegates straight to the AWS module, so the returned Future fails whenever that lookup fails.
   */
  override def privateIpOfOccm(): Future[String] = awsModule.privateIpOfOccm()

  /**
   * Builds a fresh, unstarted validation flow around the AWS validator for the given request;
   * validateRunner is what starts it, so pass the request whose metadata already holds the filled
   * ONTAP version.
   */
  def vsaValidations(request: CreateVSAWorkingEnvironmentRequest) = {
    new CreateVsaValidationFlow(new AwsCreateVsaValidatorExecutor(request))
  }

  /**
   * not just validation: any code that needs to run before the actual
   * creation and added to response as a field should run here
   * (i.e. fetching the ontap version and feeding it to meta)
   */
  def validateRunner(request: CreateVSAWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[OntapEncryptionInfo], CreateVSAWorkingEnvironmentRequest)] = {
    // The Future steps run in sequence: the version fill must finish before validation, so the
    // validators see the resolved version. If the fill fails, the whole Future fails and
    // validation never starts.
    for {
      meta <- VsaOntapVersionLatestTranslatorExecutor(isAws = true)
        .fillOntapVersion(request.vsaMetadata, request.region)
      // A plain binding, not a Future step. The yielded third element carries the same filled
      // metadata, so creation later runs with the resolved version rather than the one the client
      // sent.
      updatedRequest = request.copy(vsaMetadata = meta)
      (vsa, encInfo) <- vsaValidations(updatedRequest).startFlow()
    } yield (vsa, encInfo, request.copy(vsaMetadata = meta))
  }

  /**
   * Curried so the caller passes the updated request first and then the pair produced by
   * validation; the factory chooses a flow from the request metadata, and the started flow's
   * result is returned.
   */
  def vsaCreationRunner(request: CreateVSAWorkingEnvironmentRequest)
                       (vsa: VsaWorkingEnvironment, encryptionInfo: Option[OntapEncryptionInfo]) = {
    // Validation must have run first, because the working environment and encryption info passed
    // here are the ones that validateRunner produced.
    VsaFlowFactory.createVsaFlowByRequestMetadata(request)(vsa, encryptionInfo).startFlow()
  }

  @GET
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves an ONTAP Cloud working environment", response = classOf[VsaWorkingEnvironmentResponse])
  @RequiresPermission(resource = "we", action = "get", `type` = RequiresPermissionType.WorkingEnvironment)
  def workingEnvironment(@QueryParam("fields") @ApiParam fields: Expands,
                         @PathParam("workingEnvironmentId") workingEnvironmentId: String,
                         @Context we: VsaWorkingEnvironment,
                         @ApiParam(access = "internal") @Suspended ar: AsyncResponse): VsaWorkingEnvironmentResponse = {
    // Expands.toSeq turns the "fields" query value into the list of optional sections that info
    // should fill in.
    sync(ar).run(vsaWorkingEnvOperations.info(we, Expands.toSeq(fields))).pipeContent
  }

  /**
   * Lists the working environments visible to the caller; unlike the single-item GET, no
   * permission annotation is attached here.
   */
  @GET
  @ApiOperation(value = "Retrieves ONTAP Cloud working environments visible to the currently logged in user", response = classOf[VsaWorkingEnvironmentResponse], responseContainer = "List")
  def workingEnvironments(@QueryParam("fields") fields: Expands,
                          @ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                          @QueryParam("tenantId") @ApiParam(required = false) tenantId: String): Seq[VsaWorkingEnvironmentResponse] = {
    // tenantId is null when the query parameter is absent, and Option(tenantId) turns that into
    // None, so the listing is not narrowed to a tenant.
    sync(ar).run(vsaWorkingEnvOperations.infos(Option(tenantId), Expands.toSeq(fields))).pipeContent
  }

  /**
   * Creates a working environment in two stages, validation then creation, and answers
   * asynchronously through the suspended AsyncResponse.
   */
  @POST
  @ApiOperation(value = "Creates a new ONTAP Cloud working environment. Refer to the API Developers Guide in order to understand how to fill in the values for region, licenseType, instanceType and version", response = classOf[VsaWorkingEnvironmentResponse])
  def createVsaWorkingEnvironment(@Suspended ar: AsyncResponse,
                                  @ApiParam(value = "Working environment", required = true) request: CreateVSAWorkingEnvironmentRequest): VsaWorkingEnvironmentResponse = {
    // Validation results arrive as a tuple: r._3 is the request with filled metadata, and r._1 and
    // r._2 are the working environment and encryption info. The final content names the SVM "svm_"
    // plus the working-environment name, so a working environment named we1 yields svm_we1.
    async(ar).validate(validateRunner(request))
      .run(r => vsaCreationRunner(r._3)(r._1, r._2))
      .andThen { case t =>
        taskScheduling.updateVsaSchedules()
        t
      }
      .pipeContent(res => VsaWorkingEnvironmentResponse(res._1, Some(s"svm_${res._1.name}")))
  }

}

/**
 * The AWS-side details of a working environment that can appear in its response: region, zones,
 * instances, VPC and account.
 */
case class AwsProperties(@(ApiModelProperty @field) regionName: String,
                         @(ApiModelProperty @field) availabilityZones: Seq[String],
                         @(ApiModelProperty @field) instances: Seq[InstanceResponse],
                         @(ApiModelProperty @field) vpc: VpcBasicResponse,
                         @(ApiModelProperty @field) accountId: String)

object VsaWorkingEnvironmentResponse {
  /**
   * Builds the minimal response: only identity, creator, SVM name, provider name and HA flag are
   * set, and every optional section stays None. For an AWSHA working environment this gives isHA
   * true and cloudProviderName "Amazon".
   */
  def apply(we: VsaWorkingEnvironment, svmNameOpt: Option[String]): VsaWorkingEnvironmentResponse = {
    // Only the AWS HA type counts as HA
    val isHA = (we.vsaType == VsaWorkingEnvironmentType.AWSHA.toString)
    // Any type other than AZURE, AWSHA included, is reported as "Amazon".
    val cloudProviderName = if (we.vsaType == VsaWorkingEnvironmentType.AZURE.toString) "Azure" else "Amazon"

    // tenantId is taken from the tenant's public id, and workingEnvironmentType keeps its VSA
    // default.
    new VsaWorkingEnvironmentResponse(publicId = we.publicId, name = we.name, tenantId = we.tenant.publicId, svmName = svmNameOpt,
      creatorUserEmail = we.creatorUser.email, cloudProviderName = cloudProviderName, isHA = isHA)
  }
}

/**
 * A volume to create together with a new working environment. snapshotPolicyName has no default
 * and so must always be given, while thin provisioning, compression and deduplication are off
 * unless set.
 */
case class VsaVolumeOnNewVsaCreateRequest(@(ApiModelProperty @field)(value = "Volume name, unique within the SVM") name: VolumeName,
                                          @(ApiModelProperty @field)(value = "Size as Capacity") size: PositiveCapacity,
                                          @(ApiModelProperty @field)(value = "Initial size as Capacity. Relevant for thin provisioned volumes only.") initialSize: Option[Capacity] = None,
                                          snapshotPolicyName: String,
                                          @(ApiModelProperty @field)(value = "NFS protocol parameters") exportPolicyInfo: Option[ExportPolicyInfo] = None,
                                          @(ApiModelProperty @field)(value = "CIFS protocol parameters") shareInfo: Option[CreateCifsShareInfoRequest] = None,
                                          @(ApiModelProperty @field)(value = "Enable thin provisioning") enableThinProvisioning: Boolean = false,
                                          @(ApiModelProperty @field)(value = "Enable compression") enableCompression: Boolean = false,
                                          @(ApiModelProperty @field)(value = "Enable deduplication") enableDeduplication: Boolean = false)

/**
 * Response model whose optional sections default to None, so a reply carries only what its builder
 * fills in; cloudProviderName defaults to "Amazon" and isHA to false.
 */
@ApiModel("ONTAP Cloud Working Environment Response")
case class VsaWorkingEnvironmentResponse(@(ApiModelProperty @field) publicId: String,
                                         @(ApiModelProperty @field) name: String,
                                         @(ApiModelProperty @field) tenantId: String,
                                         @(ApiModelProperty @field) svmName: Option[String],
                                         @(ApiModelProperty @field) creatorUserEmail: String,
                                         @(ApiModelProperty @field) status: Option[StatusProperties] = None,
                                         @(ApiModelProperty @field) awsProperties: Option[AwsProperties] = None,
                                         @(ApiModelProperty @field) reservedSize: Option[Capacity] = None,
                                         @(ApiModelProperty @field) encryptionProperties: Option[EncryptionProperties] = None,
                                         @(ApiModelProperty @field) clusterProperties: Option[VsaClusterProperties] = None,
                                         @(ApiModelProperty @field) ontapClusterProperties: Option[OntapClusterProperties] = None,
                                         @(ApiModelProperty @field) actionsRequired: Option[Seq[ActionRequired]] = None,
                                         @(ApiModelProperty @field) interClusterLifs: Option[Seq[InterClusterLif]] = None,
                                         @(ApiModelProperty @field) cronJobSchedules: Option[Seq[CronJobSchedule]] = None,
                                         @(ApiModelProperty @field) snapshotPolicies: Option[Seq[SnapshotPolicy]] = None,
                                         @(ApiModelProperty @field) svms: Option[Seq[Svm]] = None,
                                         @(ApiModelProperty @field)(value = "Actions currently being performed on this working environment") activeActions: Option[Seq[String]] = None,
                                         @(ApiModelProperty @field)(value = "Working environments in which a SnapMirror relationship exists between volumes on this working environment") replicationProperties: Option[ReplicationProperties] = None,
                                         @(ApiModelProperty @field) schedules: Option[Seq[VsaSchedule]] = None,
                                         @(ApiModelProperty @field) cloudProviderName: String = "Amazon",
                                         @(ApiModelProperty @field) isHA: Boolean = false,
                                         @(ApiModelProperty @field) workingEnvironmentType: String = WorkingEnvironmentType.VSA.toString,
                                         @(ApiModelProperty @field) supportRegistrationProperties: Option[SupportRegistrationProperties] = None,
                                         @(ApiModelProperty @field) supportRegistrationInformation: Option[Seq[SupportRegistrationInformation]] = None,
                                         @(ApiModelProperty @field) haProperties: Option[HaProperties] = None,
                                         @(ApiModelProperty @field) capacityFeatures: Option[CapacityFeatures] = None,
                                         @(ApiModelProperty @field) cloudSyncProperties: Option[CloudSyncProperties] = None,
                                         @(ApiModelProperty @field) supportedFeatures: Option[SupportedFeatures] = None
                                        )

/**
 * Body of the create call. dataEncryptionType is a free string, and the matching parameter block
 * (ontap or aws) is optional, so both must be checked together, as isOntapEncryptionDefined does
 * for ONTAP.
 */
@ApiModel("Create ONTAP Cloud Working Environment Request")
case class CreateVSAWorkingEnvironmentRequest(@(ApiModelProperty @field) name: WorkingEnvironmentName,
                                              @(ApiModelProperty @field) svmPassword: VsaSvmPassword,
                                              @(ApiModelProperty @field) vpcId: String,
                                              @(ApiModelProperty @field) description: Option[String] = None,
                                              @(ApiModelProperty @field)(value = "Optionally create a volume with this working environment") volume: Option[VsaVolumeOnNewVsaCreateRequest] = None,
                                              @(ApiModelProperty @field) region: String,
                                              @(ApiModelProperty @field) tenantId: String,
                                              @(ApiModelProperty @field)(value = "Subnet ID for a single node cluster ") subnetId: String,
                                              @(ApiModelProperty @field)(value = "Type of encryption to use for this working environment", allowableValues = "NONE, AWS, ONTAP") dataEncryptionType: String,
                                              @(ApiModelProperty @field)(value = "Parameters required if using ontap encryption") ontapEncryptionParameters: Option[OntapEncryption] = None,
                                              @(ApiModelProperty @field)(value = "Parameters required if using aws encryption") awsEncryptionParameters: Option[AwsEncryption] = None,
                                              @(ApiModelProperty @field) securityGroupId: Option[String] = None,
                                              @(ApiModelProperty @field) vsaMetadata: VsaMetadataRequest,
                                              @(ApiModelProperty @field) cifsConfigurationRequest: Option[CIFSConfigurationRequest] = None,
                                              @(ApiModelProperty @field)(value = "Take snapshot flag") skipSnapshots: Boolean = false,
                                              @(ApiModelProperty @field)(value = "EBS volume size") ebsVolumeSize: Capacity,
                                              @(ApiModelProperty @field)(value = "EBS volume type", allowableValues = "gp2, st1, sc1") ebsVolumeType: String,
                                              @(ApiModelProperty @field)(value = "Optionally provide up to four key-value pairs with which to tag all AWS entities created by Cloud Manager") awsTags: Option[Seq[AwsTag]] = None,
                                              @(ApiModelProperty @field)(value = "Writing speed state") writingSpeedState: Option[WritingSpeedState] = None,
                                              @(ApiModelProperty @field)(value = "Use optimized network utilization") optimizedNetworkUtilization: Option[Boolean] = None,
                                              @(ApiModelProperty @field)(value = "Support SSH using key-pair") clusterKeyPairName: Option[String] = None,
                                              @(ApiModelProperty @field)(value = "Instance tenancy", allowableValues = "default, dedicated") instanceTenancy: Option[String] = None,
                                              @(ApiModelProperty @field)(value = "Public ID of failed-to-create working environment") failedToCreateWorkingEnvironmentId: Option[String] = None) {
  /**
   * Both conditions are required: parameters given with type "AWS" give false, and so does "ONTAP"
   * without parameters. The comparison is exact, so "ontap" in lower case also gives false.
   */
  def isOntapEncryptionDefined = ontapEncryptionParameters.isDefined && dataEncryptionType == "ONTAP"
}

/**
 * One AWS tag for the created resources; the key is required and the value may be left out.
 */
case class AwsTag(tagKey: AmazonTagKey, tagValue: Option[AmazonTagValue])
