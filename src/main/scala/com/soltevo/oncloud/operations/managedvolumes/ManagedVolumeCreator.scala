/*
 * Creates a managed volume by first making sure a working environment is ready to hold it, then
 * creating the volume on that environment. createManagedVolume picks one of five preparation paths
 * from the validation result: reuse an existing environment, create a regular one, create an HA
 * one, wait for one already being created, or upgrade one. Every path yields the same
 * VsaAndVolumeParams, which carries the environment id, svm, aggregate and CIDR. The creation
 * paths run their flow as an audit sub-group and record task data in the task registry. They set
 * the task status to ON only after the flow completes, and only then is the volume request built
 * and sent through the approval strategy.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.audit.model.AuditActionStatus._
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, status2String}
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.ExportPolicyInfo
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.volumeView.{BaseManagedVolumeCreateRequest, ExtendedManagedHaVolumeCreateRequest, ExtendedManagedVolumeCreateRequest}
import com.soltevo.oncloud.rest.vsa.{CreateVSAWorkingEnvironmentRequest, VsaVolumeCreateRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.execution.vsa.{AwsHaCreateFlowExecutor, CreateVSAFlow}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future

class ManagedVolumeCreator extends VsaVolumeOperations with ManagedVolumeUtilities
                           with VsaWorkingEnvironmentGeneral with Loggable {

  // Both parents define configDao; the audit facade is the one ManagedVolumeUtilities asks for.
  override lazy val configDao: com.soltevo.oncloud.common.configuration.ConfigDao = new com.soltevo.oncloud.common.configuration.ConfigDao(actorSystem)
  lazy val auditGroupFacade: com.soltevo.oncloud.facade.AuditGroupFacade = new com.soltevo.oncloud.facade.AuditGroupFacadeImpl

  /**
   * Built on first use; it runs the creation flows as audit sub-groups and performs the upgrade
   * path.
   */
  lazy val managedVolumeOperations = new ManagedVolumeOperations

  /**
   * Chooses the flow implementation from the request's metadata and starts it, returning the
   * future of the finished environment.
   */
  protected def vsaCreationRunner(request: CreateVSAWorkingEnvironmentRequest)(vsa: VsaWorkingEnvironment): Future[VsaWorkingEnvironment] = {
    VsaFlowFactory.createVsaFlowByRequestMetadata(request)(vsa, None).startFlow()
  }

  /**
   * Same role as vsaCreationRunner, but always uses the AWS HA executor instead of choosing from
   * metadata.
   */
  protected def haVsaCreationRunner(request: CreateAwsHaWorkingEnvironmentRequest)(vsa: VsaWorkingEnvironment): Future[VsaWorkingEnvironment] = {
    new CreateVSAFlow(new AwsHaCreateFlowExecutor(vsa, request, None)).startFlow()
  }

  protected def createHaVsa(request: BaseManagedVolumeCreateRequest, vsaAndVolume: VsaAndVolumeParams, createHaVsaRequest: CreateAwsHaWorkingEnvironmentRequest): Future[VsaAndVolumeParams] = {
    // Only the HA request subtype is accepted; any other type throws synchronously rather than
    // returning a failed future.
    val (newRequest, vsa, vsaCreationFuture) =
      (request: @unchecked) match {
        case request: ExtendedManagedHaVolumeCreateRequest =>
          val vsa = findVsaById(vsaAndVolume.vsaId)
          logger.info(s"Creating a new HA VSA for managed volume ${vsa.name}, " +
            s"license type ${createHaVsaRequest.vsaMetadata.licenseType}")
          // The creation flow is started here, before the registry update below, so both run
          // concurrently. The audit parameters are the serialized request plus the environment id.
          val vsaCreationFuture: Future[VsaWorkingEnvironment] = managedVolumeOperations.executeAsSubGroup(() =>
            haVsaCreationRunner(createHaVsaRequest)(vsa), "Create Aws Ha Working Environment",
            new JacksonContextResolver().toMap(createHaVsaRequest, withScrub = true)
              .+("workingEnvironmentId" -> vsaAndVolume.vsaId))

          (taskRegistry.updateData(requestContext, new HaWECreateTask(vsa, request.haParams, request.diskType, createHaVsaRequest.vsaMetadata.licenseType, awsEncryption = true, vsaCreationFuture)), vsa, vsaCreationFuture)
        case _ =>
          throw new RuntimeException("Invalid request type")
      }
    // The steps run in order: wait for the registry data write, then the finished environment,
    // then mark the task ON. If creation fails, the ON update is skipped and the failure
    // propagates.
    for {
      _ <- newRequest
      _ <- vsaCreationFuture
      _ <- taskRegistry.update(requestContext, data = Some(vsa), status = Some(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)))
    } yield vsaAndVolume
  }

  /**
   * Mirrors createHaVsa for a single-node environment; the task records the subnet instead of HA
   * parameters.
   */
  protected def createRegularVsa(request: BaseManagedVolumeCreateRequest, vsaAndVolume: VsaAndVolumeParams, createVsaRequest: CreateVSAWorkingEnvironmentRequest): Future[VsaAndVolumeParams] = {
    val (newRequest, vsa, vsaCreationFuture) =
      (request: @unchecked) match {
        case request: ExtendedManagedVolumeCreateRequest =>
          val vsa = findVsaById(vsaAndVolume.vsaId)
          logger.info(s"Creating a new VSA for managed volume ${vsa.name}, " +
            s"license type ${createVsaRequest.vsaMetadata.licenseType}")
          val vsaCreationFuture: Future[VsaWorkingEnvironment] = managedVolumeOperations.executeAsSubGroup(() =>
            vsaCreationRunner(createVsaRequest)(vsa), "Create Vsa Working Environment",
            new JacksonContextResolver().toMap(createVsaRequest, withScrub = true)
              .+("workingEnvironmentId" -> vsaAndVolume.vsaId))

          (taskRegistry.updateData(requestContext, new RegularWECreateTask(vsa, request.subnetId, request.diskType, createVsaRequest.vsaMetadata.licenseType, awsEncryption = true, vsaCreationFuture)), vsa, vsaCreationFuture)
        case _ =>
          throw new RuntimeException("Invalid request type")
      }
    for {
      _ <- newRequest
      _ <- vsaCreationFuture
      _ <- taskRegistry.update(requestContext, data = Some(vsa), status = Some(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)))
    } yield vsaAndVolume
  }

  /**
   * Writes a successful audit record before waiting, so the audit shows the wait even if the
   * in-progress creation later fails. That failure is passed through unchanged.
   */
  protected def waitForInProgressVsa(vsaAndVolume: VsaAndVolumeParams, inProgressVsaFuture: Future[VsaWorkingEnvironment]): Future[VsaAndVolumeParams] = {
    val vsa = findVsaById(vsaAndVolume.vsaId)
    logger.info(s"Using in progress VSA for managed volume ${vsa.name}")
    for {
      _ <- auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId, actionName = s"Waiting for creation of working environment ${vsa.name}", status = Success))
      _ <- inProgressVsaFuture
    } yield vsaAndVolume
  }

  /**
   * Only stores the environment as task data; the task status is left as it is.
   */
  protected def updateContextData(vsaAndVolume: VsaAndVolumeParams): Future[VsaAndVolumeParams] = {
    val vsa = findVsaById(vsaAndVolume.vsaId)
    logger.info(s"Using existing VSA for managed volume: ${vsa.name} [${vsa.publicId}]")

    for (_ <- taskRegistry.update(requestContext, data = Some(vsa))) yield vsaAndVolume
  }

  /**
   * Completes with the result of executeApprovalStrategy once the environment has been prepared by
   * the path matching the validation result.
   */
  def createManagedVolume(request: BaseManagedVolumeCreateRequest, managedValidationResultOpt: Option[ManagedValidationResult]): Future[String] = {
    addTenantToAudit()

    // Builds the volume request for the svm and aggregate chosen for the managed volume
    def volumeCreationRequest(vsaAndVolumeParams: VsaAndVolumeParams): VsaVolumeCreateRequest = {
      logger.info(s"svmName is: ${vsaAndVolumeParams.svmName} aggregate name is: ${vsaAndVolumeParams.aggregateName} " +
        s"vsa Id is: ${vsaAndVolumeParams.vsaId} cidr is: ${vsaAndVolumeParams.cidr} ")
      // Fixed settings apply to every managed volume: the "default" snapshot policy, a custom
      // export policy allowing only the single CIDR, and compression, thin provisioning and
      // deduplication enabled. Disk additions are capped at the per-aggregate maximum.
      VsaVolumeCreateRequest(
        workingEnvironmentId = vsaAndVolumeParams.vsaId,
        svmName = vsaAndVolumeParams.svmName,
        aggregateName = vsaAndVolumeParams.aggregateName,
        name = request.name,
        size = request.size,
        initialSize = None,
        snapshotPolicyName = "default",
        exportPolicyInfo = Some(ExportPolicyInfo(policyType = "custom", ips = Seq(vsaAndVolumeParams.cidr))),
        shareInfo = None,
        enableCompression = true,
        enableThinProvisioning = true,
        enableDeduplication = true,
        maxNumOfDisksApprovedToAdd = CapacityConstants.maxDisksPerAggregate,
        providerVolumeType = Some(request.diskType)
      )
    }

    for {
      vsaAndVolume <- {
        managedValidationResultOpt match {
          // An existing environment needs no creation, only the task data update.
          case Some(ExistingVsaForVolume(vsaAndVolume, _)) =>
            updateContextData(vsaAndVolume)
          case Some(NewVsaForVolume(vsaAndVolume, createVsaRequest)) =>
            createRegularVsa(request, vsaAndVolume, createVsaRequest)
          case Some(NewHaVsaForVolume(vsaAndVolume, createVsaRequest)) =>
            createHaVsa(request, vsaAndVolume, createVsaRequest)
          // Another request is already creating this environment, so this call waits for that
          // future instead of starting a second flow.
          case Some(InProgressVsaForVolume(vsaAndVolume, inProgressVsaFuture)) =>
            waitForInProgressVsa(vsaAndVolume, inProgressVsaFuture)
          case Some(UpgradeCreateRequest(vsaAndVolume, upgradeInfo)) =>
            managedVolumeOperations.upgradeVsa(vsaAndVolume, upgradeInfo.instanceType)
          // Covers None as well as any unlisted result type, yielding a failed
          // BadRequestException.
          case _ =>
            Future.failed(new BadRequestException(s"Can't create volume."))
        }
      }
      // The environment is looked up again after preparation has finished, rather than reusing the
      // lookup made inside the chosen path.
      vsa = findVsaById(vsaAndVolume.vsaId)
      _ = logger.info(s"Creating volume ${request.name} on VSA ${vsa.name}")
      // createAggregateIfNotFound lets the strategy create the named aggregate when it does not
      // yet exist on the environment.
      result <- executeApprovalStrategy(vsa, volumeCreationRequest(vsaAndVolume), createAggregateIfNotFound = true)
    } yield result
  }
}
