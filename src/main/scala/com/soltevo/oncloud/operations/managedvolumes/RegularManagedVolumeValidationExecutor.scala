/*
 * Decides where a regular, non-HA managed volume goes in the AWS case: it reuses a matching
 * working environment that is running or still being created, or plans a new one. The shared
 * abstract executor defines which in-progress create tasks and which existing environments
 * qualify. The placement executor only reports a decision or an upgrade check. The create executor
 * also validates a full new-environment request and records the chosen placement in the task
 * registry.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.capacity.AggregateChooser.CapacityConfig
import com.soltevo.oncloud.common.SuperCool.OF
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.flow.CreateVsaValidationFlow
import com.soltevo.oncloud.flow.executor.{AggregateFlowExecutor, AwsCreateVsaValidatorExecutor}
import com.soltevo.oncloud.futures.{FutureCompanionOps, Success}
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow.{DISK_SIZE_FOR_MANAGED, DecisionResultAndMaxVolSize, ManagedValidationResult, NewVsaForVolume, RegularWECreateTask}
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.rest.WorkingEnvironmentResourceKey
import com.soltevo.oncloud.rest.aws.model.InstanceResponse
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.metadata.model.MetadataResponse
import com.soltevo.oncloud.rest.validation.{PatternValidators, Validatable}
import com.soltevo.oncloud.rest.volumeView.{ExtendedManagedVolumeCreateRequest, ManagedVolumeCreateRequest, RegularManagedVolumeCreateRequest}
import com.soltevo.oncloud.rest.vsa.{CreateVSAWorkingEnvironmentRequest, WritingSpeedState}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

abstract class RegularManagedVolumeValidationExecutor(request: RegularManagedVolumeCreateRequest) extends BaseManagedVolumeValidationExecutor(request) {
  val isHa = false
  val weNamePrefix = "OTC_"

  type WeCreateTaskType = RegularWECreateTask
  /**
   * An in-progress create task can be reused only if its disk type and subnet equal the request's
   * and it uses AWS encryption, on top of the basic filter.
   */
  val relevantVsaTaskPredicate: RegularWECreateTask => Boolean = task =>
    basicRelevantVsaFilter(task.vsa) &&
      task.ebsVolumeType == request.diskType &&
      task.subnetId == request.subnetId &&
      task.awsEncryption

  protected def inProgressVsaTasks(): Future[Seq[RegularWECreateTask]] = {
    taskRegistry
      .getData(classOf[RegularWECreateTask])
      .map { _.values.toSeq }
  }

  /**
   * Lists every instance in the environment's stack, and each one gets the fixed role "Instance".
   */
  override def instanceIdsAndRoles(vsa: VsaWorkingEnvironment): Future[Seq[(String, String)]] = {
    awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId).map { _.map { instance => (instance.instanceId, "Instance") } }
  }

  /**
   * Matches on the id, the first element of the tuple. The role is ignored, and an unmatched id
   * fails the request with a BadRequestException.
   */
  protected def getInstance(instanceIdsAndRoles: (String, String),
                            instances: Seq[InstanceResponse]): InstanceResponse = {
    instances
      .find(_.id == instanceIdsAndRoles._1)
      .getOrElse { throw new BadRequestException(s"Can't find instance with id ${instanceIdsAndRoles._1}") }
  }

  // Keeps the VSA only if its first instance is in the requested subnet, its volumes are AWS encrypted
  // and its writing speed is normal
  val advancedVsaPredicates: VsaWorkingEnvironment => Future[Option[VsaWorkingEnvironment]] = vsa => {
    // The status future is created once and handed to all three property lookups below, so they
    // share it.
    val statusF = calculateStatus(vsa)
    for {
      instanceIdsAndRoles <- instanceIdsAndRoles(vsa)
      awsProperties <- vsaWorkingEnvironmentOperations.awsProperties(vsa, statusF)
      encryptionProperties <- vsaWorkingEnvironmentOperations.encryptionProperties(vsa, statusF)
      writingSpeed <- vsaWorkingEnvironmentOperations.writingSpeedState(vsa.zapiCredentials, statusF, vsa.name)
      // Only the first instance's subnet is checked.
      res = if (getInstance(instanceIdsAndRoles.head, awsProperties.instances).subnetId == request.subnetId &&
        encryptionProperties.awsVolumeEncryption &&
        writingSpeed.contains(WritingSpeedState.NORMAL.toString)) Some(vsa) else None
    } yield res
  }
}


class ManagedVolumePlacementExecutor(request: ManagedVolumeCreateRequest) extends RegularManagedVolumeValidationExecutor(request) {
  override def handleNoInProgressVsaFound(allVsas: Seq[VsaWorkingEnvironment],
                                          cidrBlock: String,
                                          metadataResponse: MetadataResponse): Future[Option[ManagedValidationResult]] = {
    // Keeps only the environments whose status is on, then asks whether one of them can be
    // upgraded for this volume.
    allVsasWithStatusOn(allVsas).flatMap(managedVolumeOperations.checkIfCanUpgradeVsa(_, volumeInfo))
  }

  override def handleDecisionResult(decisionResultAndMaxVolSizeO: DecisionResultAndMaxVolSize): Future[Option[ManagedValidationResult]] = {
    // Converts the decision directly and writes nothing to the task registry, unlike the create
    // executor.
    Future.successful(managedVolumeOperations.regularPlacementResult(decisionResultAndMaxVolSizeO.decisionResult))
  }
}


class ManagedVolumeCreateValidationExecutor(request: ExtendedManagedVolumeCreateRequest) extends RegularManagedVolumeValidationExecutor(request) {

  protected def runCreateVsaValidations(request: CreateVSAWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[OntapEncryptionInfo])] = {
    // Builds a new validation flow and executor for each request. Callers keep the validated
    // environment and drop the encryption info.
    val createVsaFlow = new CreateVsaValidationFlow(new AwsCreateVsaValidatorExecutor(request))
    createVsaFlow.startFlow()
  }

  protected def createWeRequestAndValidation(metadataResponse: MetadataResponse): Future[Option[(VsaWorkingEnvironment, CreateVSAWorkingEnvironmentRequest)]] = {
    for {
      // Capacity settings are read from the "capacity" configuration bean and used to build the
      // metadata request.
      capacityConfig <- new ConfigDao(actorSystem).getBean("capacity", classOf[CapacityConfig])
      vsaMetadataRequest = buildVsaMetadataRequest(metadataResponse, capacityConfig)
      otcPassword <- ontapCloudPassword
      awsTags <- managedVolumesFacade.awsTags()
      // The create request is built only when a metadata request exists. flipFlop turns the result
      // into the Future[Option] this method returns, so no metadata gives None.
      vsaAndRequest <- OF(vsaMetadataRequest.map { metadataRequest =>
        // AWS data encryption is set here to match what the reuse predicates demand, so a later
        // request can pick up this environment while it is being created. An empty tag list is
        // sent as None.
        val createWeRequest = CreateVSAWorkingEnvironmentRequest(
          name = PatternValidators.unpimpWorkingEnvironmentName(calculateWeName),
          svmPassword = PatternValidators.unpimpVsaSvmPassword(otcPassword),
          vpcId = request.vpcId, description = None, volume = None,
          region = request.region, tenantId = getTenantId, subnetId = request.subnetId,
          dataEncryptionType = "AWS", ontapEncryptionParameters = None, awsEncryptionParameters = None,
          securityGroupId = None, vsaMetadata = metadataRequest, cifsConfigurationRequest = None,
          ebsVolumeSize = Capacity.simplicatorCapacity2ModelCapacity(DISK_SIZE_FOR_MANAGED(request.diskType)),
          skipSnapshots = request.skipSnapshots, ebsVolumeType = request.diskType,
          awsTags = if (awsTags.isEmpty) None else Some(awsTags)
        )
        // Runs the create validations, then pairs the validated environment with the request that
        // produced it.
        runCreateVsaValidations(createWeRequest).map { case (vsa, _) => (vsa, createWeRequest) }
      }).flipFlop
    } yield vsaAndRequest
  }

  override def handleNoInProgressVsaFound(allVsas: Seq[VsaWorkingEnvironment], cidrBlock: String,
                                          metadataResponse: MetadataResponse): Future[Option[ManagedValidationResult]] = {
    for {
      // The password check comes first, so a missing password fails before any configuration or
      // tags are fetched.
      _ <- validateOntapCloudPasswordExists
      vsaTuple <- createWeRequestAndValidation(metadataResponse)
    } yield vsaTuple.map { case (vsaWe, createWeRequest) =>
      // A new environment always gets the default data aggregate, and its SVM name is derived from
      // the new environment's name.
      NewVsaForVolume(VsaAndVolumeParams(vsaId = vsaWe.publicId,
        svmName = svmNameForNewWE(vsaWe.name), aggregateName = AggregateFlowExecutor.DEFAULT_DATA_AGGR, cidr = cidrBlock), createWeRequest)
    }
  }

  override def handleDecisionResult(decisionResultAndMaxVolSizeO: DecisionResultAndMaxVolSize): Future[Option[ManagedValidationResult]] = {
    for {
      capacityConfig <- new ConfigDao(actorSystem).getBean("capacity", classOf[CapacityConfig])
      // If the decision is empty, the failed future carries a BadRequestException giving the
      // license's maximum volume size. That size comes from the optional maximum and the capacity
      // settings.
      decisionResult <- Future.tryInFuture {
        decisionResultAndMaxVolSizeO.decisionResult.getOrElse {
          throw new BadRequestException(s"Volume size exceeds license limit. Maximum volume size allowed ${maxVolumeSize(decisionResultAndMaxVolSizeO.maxVolSizeO, capacityConfig).prettifyUpToGB}")
        }
      }
      // The registry is updated only after a decision exists, and the original Some is returned
      // unchanged.
      _ <- updateTaskRegistry(decisionResult)
    } yield decisionResultAndMaxVolSizeO.decisionResult
  }

  /**
   * The two updates run in order: first the volume in creating status, then the resource key of
   * environment id, aggregate, SVM and volume name taken from the decision.
   */
  protected def updateTaskRegistry(decisionResult: ManagedValidationResult) = {
    for {
      _ <- taskRegistry.updateData(requestContext, managedVolumesFacade.managedVolumeWithCreatingStatus(decisionResult, request))
      vsaAndVolParams = decisionResult.vsaAndVolume
      _ <- taskRegistry.updateData(requestContext,
        WorkingEnvironmentResourceKey(weId = Some(vsaAndVolParams.vsaId),
          aggregate = Some(vsaAndVolParams.aggregateName),
          svm = Some(vsaAndVolParams.svmName),
          volume = Some(Validatable.pimpMyValidatable(request.name))))
    } yield Success()
  }
}
