/*
 * Decides where a requested managed volume can live: on a running working environment, on one
 * still being created, or on a new one, leaving the final choice to subclasses. Candidate VSAs
 * must be ON, match the request's VPC, region and HA mode, pass a disk-type check when mixed
 * aggregates are unsupported, and then pass subclass predicates. Existing VSAs are priced through
 * managedVolumeOperations. In-progress creations are priced by modelling their default data
 * aggregate from pending volume tasks and running the aggregate chooser on it. License selection,
 * the volume-size ceiling and that modelling all scale raw disk capacity by the ONTAP
 * space-overhead and over-commitment percentages in CapacityConfig.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.capacity.AggregateChooser.{AddDisksToAggregate, AddNewAggregate, CapacityConfig, NoSuitableAggregate, UseExistingAggregate}
import com.soltevo.oncloud.capacity.CapacityConstants.{defaultEbsDiskSize, maxDisksPerAggregate}
import com.soltevo.oncloud.capacity.{AggregateChooser, AggregateInfo}
import com.soltevo.oncloud.common.SuperCool
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.environments.Environments
import com.soltevo.oncloud.rest.metadata.model.OntapLicenseType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.config.metadata.MetadataVersion.MetadataVersionOrdering
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.modules.ExternalProtocols
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow.{DecisionResultAndMaxVolSize, ExistingVsaForVolume, InProgressVsaForVolume, InProgressVsaWithCostAndFuture, ManagedValidationResult, UpgradeCreateRequest, VsaAndStatus, VsaWithParamsAndCost}
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.operations.workingenvironments.metadata.VsaWorkingEnvironmentMetadataOperations
import com.soltevo.oncloud.operations.workingenvironments.{VsaWorkingEnvironmentOperations, GeneralWorkingEnvironmentOperations}
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.metadata.model._
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest.volumeView.{BaseManagedVolumeCreateRequest, ManagedVolume}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.ON
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.concurrent.Future

abstract class BaseManagedVolumeValidationExecutor(request: BaseManagedVolumeCreateRequest)
  extends ManagedVolumeValidation with ExternalProtocols with VsaWorkingEnvironmentGeneral with ManagedVolumeUtilities {

  /**
   * Each call asks metadataOperations for the manifests again; nothing is cached here.
   */
  def metadataResponse(): Future[MetadataResponse] = metadataOperations.manifests()

  import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._

  /**
   * Subclasses fix the HA mode; it drives basicRelevantVsaFilter and the ".ha" version check in
   * buildVsaMetadataRequest.
   */
  def isHa: Boolean
  def weNamePrefix: String
  /**
   * Narrowed task type shared by inProgressVsaTasks, relevantVsaTaskPredicate and
   * calcCostForInProgressVsas.
   */
  type WeCreateTaskType <: WECreateTask

  /**
   * Lazy, so each collaborator is built only when a code path first touches it.
   */
  lazy val generalVolumeOperations = new GeneralVolumeOperations
  lazy val metadataOperations = new VsaWorkingEnvironmentMetadataOperations
  lazy val aggregateChooser = new AggregateChooser
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val generalWorkingEnvironmentOperations = new GeneralWorkingEnvironmentOperations
  lazy val managedVolumeOperations = new ManagedVolumeOperations
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  /**
   * Built once from the request and reused for every existing-VSA cost calculation in
   * relevantExistingVsasWithCost.
   */
  val volumeInfo = VolumeInfo(request.name, request.diskType, request.size, verifyNameUniqueness = true)

  /**
   * Compares capacities by byte count, so values held in different units still order correctly.
   */
  private val capacityOrd = Ordering.by { cap: Capacity => cap.toBytes }

  val basicRelevantVsaFilter = (vsa: VsaWorkingEnvironment) =>
    vsa.vpcId == request.vpcId && vsa.region == request.region && vsa.isAws && vsa.isAwsHa == isHa

  /**
   * Second-stage filter run only on VSAs that survived relevantVsaFilter; Some keeps the VSA, None
   * drops it.
   */
  val advancedVsaPredicates: VsaWorkingEnvironment => Future[Option[VsaWorkingEnvironment]]

  val relevantVsaFilter: VsaWorkingEnvironment => Future[Option[VsaWorkingEnvironment]] = { vsa =>
    // Lazy so the aggregate lookup behind the disk type runs only for ON VSAs that do not support
    // mixed aggregates.
    lazy val validateEbsVolF =
      ebsVolumeTypeF(vsa) map (_ == request.diskType) recover { case _ => false }

    // Any status other than ON drops the VSA without further lookups.
    calculateStatus(vsa) flatMap {
      case WorkingEnvironmentStatusExtended(ON, _, _, _) =>
        for {
          supportMixedAggregate <- generalWorkingEnvironmentOperations.supportMixedAggregate(vsa)
          matchedDiskType <- if (supportMixedAggregate) Future.successful(true) else validateEbsVolF
          // Both the disk-type result and the VPC, region, AWS and HA checks must hold to keep the
          // VSA.
          res = if (matchedDiskType && basicRelevantVsaFilter(vsa)) Some(vsa) else None
        } yield res
      case _ =>
        Future.successful(None)
    }
  }

  /**
   * Prefers the non-root aggregate named DEFAULT_DATA_AGGR, else the first non-root one, and
   * returns its first provider volume; with no non-root aggregate or no provider volume it throws.
   */
  def defaultProviderVolume(existingAggregates: Seq[AggregateResponse]) =
    (for {
      notRootAggregates <- Option(existingAggregates filterNot (_.isRoot))
      providerVolumes <- notRootAggregates find (_.name == AggregateFlowExecutor.DEFAULT_DATA_AGGR) map (_.providerVolumes) orElse (notRootAggregates.headOption map (_.providerVolumes))
      firstProviderVolume <- providerVolumes.headOption
    } yield firstProviderVolume) getOrElse (throw new RuntimeException("Failed to get default data aggregate info"))

  def aggregates(vsa: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] =
    aggregateFlowDelegator.aggregatesFlow(vsa)

  def ebsVolumeTypeF(vsa: VsaWorkingEnvironment): Future[String] =
    // A throw from defaultProviderVolume inside map surfaces as a failed Future, which makes
    // relevantVsaFilter drop that VSA.
    aggregates(vsa).map(defaultProviderVolume(_).diskType)

  def getFilteredVsas: Future[Seq[VsaWorkingEnvironment]] =
    for {
      // Both passes evaluate their VSAs concurrently via Future.traverse; flatten discards those
      // mapped to None.
      basicFilteredVsas <- Future.traverse(getAllVsas)(relevantVsaFilter) map (_.flatten)
      filteredVsas <- Future.traverse(basicFilteredVsas)(advancedVsaPredicates) map (_.flatten)
      _ = logger.info(s"Existing filtered VSAs: ${filteredVsas.map(_.name).mkString(",")}")
    } yield filteredVsas

  /**
   * Fails with BadRequestException when the name is taken, otherwise completes with the Success
   * constant.
   */
  def validateRequest: Future[String] =
    for {
      nameInUse <- volumeNameInUse(request.name)
      _ <- if (nameInUse)
        Future.failed(new BadRequestException(s"Volume name ${request.name} is already in use"))
      else
        FSuccess
    } yield Success

  /**
   * Keeps licenses that need no platform license and whose usable size exceeds the request: the
   * smaller of a full aggregate of managed disks and the license limit, scaled by both ratios. If
   * the ratios come out as 0.9 and 2 and the smaller cap is 6 TB, a request must be below 10.8 TB.
   */
  def findLicenseWithAdequateCapacityLimit(licenseTypes: Seq[OntapLicenseType], capacityConfig: CapacityConfig)
  : Seq[OntapLicenseType] = {
    val ontapSpaceOverheadRatio = 1 - capacityConfig.ontapSpaceOverheadPercentage / 100
    val overProvisioningRatio = capacityConfig.maxAggrOverCommitmentCapacityPercentage / 100
    licenseTypes.filter { ontapLicense =>
      import request._
      size <
        capacityOrd.min(DISK_SIZE_FOR_MANAGED(diskType) * maxDisksPerAggregate, ontapLicense.capacityLimit) * ontapSpaceOverheadRatio * overProvisioningRatio &&
        !ontapLicense.platformLicenseRequired
    }
  }

  protected def buildVsaMetadataRequest(metadataResponse: MetadataResponse, capacityConfig: AggregateChooser.CapacityConfig): Option[VsaMetadataRequest] = {
    val licenseTypes = metadataResponse.globalManifest.license_types
    // HA manifests are recognised only by ".ha" appearing in the version string.
    val versionOk = (version: String) => version.contains(".ha") == isHa

    val adequateLicenses = findLicenseWithAdequateCapacityLimit(licenseTypes, capacityConfig)
    // If a license type appears twice, toMap keeps the last entry.
    val licenseTypeToCapacityLimit = (adequateLicenses map (license => (license.`type`, license.capacityLimit))).toMap

    // per matching manifest take the license with the lowest capacity limit, then the newest ONTAP version
    val metadataResponseOpt = metadataResponse.ontapManifests.collect {
      case manifest if versionOk(manifest.ontap_version) =>
        manifest.license_to_ami_mapping.collect {
          case amis if licenseTypeToCapacityLimit contains amis.license_type =>
            (amis.license_type, licenseTypeToCapacityLimit(amis.license_type), amis.instance_types.head, manifest.ontap_version)
        }.sortBy(_._2).headOption
    }.flatten.sortBy { case (_, _, _, ontapVersion) => MetadataVersion.parse(ontapVersion) }.lastOption

    metadataResponseOpt map {
      case (licenseType, _, instanceType, ontapVersion) =>
        logger.info(s"Will create VSA of version $ontapVersion, license $licenseType, instance type $instanceType")
        VsaMetadataRequest(ontapVersion, licenseType, instanceType, platformLicense = None, platformLicenseNode2 = None)
    }
  }

  /**
   * Name is the prefix plus the current time as hours_minutes_seconds then month, day and year;
   * staging adds milliseconds so quickly repeated creations get distinct names.
   */
  protected def calculateWeName = {
    val fmt = if (OCCMProperties.envMode == Environments.staging.toString)
      DateTimeFormat.forPattern("HH_mm_ss_SSS_MMM_dd_yy")
    else
      DateTimeFormat.forPattern("HH_mm_ss_MMM_dd_yy")

    s"$weNamePrefix${DateTime.now.toString(fmt)}"
  }

  def cidrForVpcId() =
    // Uses the AWS credentials of the user on the current request context.
    managedVolumeOperations.vpcCidrBlock(requestContext.currentUser.awsCredentials, request.region, request.vpcId)

  def instanceIdsAndRoles(vsa: VsaWorkingEnvironment): Future[Seq[(String, String)]]

  protected def allVsasWithStatusOn(allVsas: Seq[VsaWorkingEnvironment]): Future[Seq[VsaWorkingEnvironment]] =
    for {
      // Statuses are computed concurrently; the ON filter keeps the input order.
      allVsaWithStatusesF <- Future.traverse(allVsas)(vsa => calculateStatus(vsa) map (VsaAndStatus(vsa, _)))
      vsasWithOnStatus = allVsaWithStatusesF filter (_.workingEnvironmentStatusExtended.status == ON)
    } yield vsasWithOnStatus map (_.vsa)

  /**
   * Fallback that subclasses implement for when no in-progress VSA can take the volume.
   */
  def handleNoInProgressVsaFound(allVsas: Seq[VsaWorkingEnvironment], cidrBlock: String, metadataResponse: MetadataResponse): Future[Option[ManagedValidationResult]]

  def relevantVsaTaskPredicate: (WeCreateTaskType) => Boolean

  /**
   * For each in-progress creation task, totals the sizes of pending volume tasks aimed at that
   * VSA's name and treats them as already occupying its default data aggregate. It then asks the
   * aggregate chooser where the new volume would go. Tasks are dropped if the volume would
   * overflow a full aggregate, the license is unknown, or the chooser wants a new aggregate or
   * finds none.
   */
  protected def calcCostForInProgressVsas(weTasks: Seq[WeCreateTaskType], volumeTasks: Seq[ManagedVolume], cidrBlock: String, licenseTypes: Seq[OntapLicenseType], capacityConfig: CapacityConfig): Seq[InProgressVsaWithCostAndFuture] = {
    val overProvisioningRatio = capacityConfig.maxAggrOverCommitmentCapacityPercentage / 100
    val ontapSpaceOverheadRatio = 1 - capacityConfig.ontapSpaceOverheadPercentage / 100
    weTasks flatMap { weTask =>
      val relevantVolumeTasks = volumeTasks filter (_.cloudOntapInstanceName == weTask.vsa.name)
      val currentVolumeTasksOverProvisioningSize = (relevantVolumeTasks map (_.size: Capacity)).sum
      val diskSizeForManaged = DISK_SIZE_FOR_MANAGED(weTask.ebsVolumeType)
      val sizeOfOneDisk = diskSizeForManaged * ontapSpaceOverheadRatio
      for {
        // Pending plus requested size must stay below a full aggregate's over-provisioned usable
        // space; false yields None and drops the task.
        _ <- currentVolumeTasksOverProvisioningSize + request.size <
          sizeOfOneDisk * maxDisksPerAggregate * overProvisioningRatio option (())
        // A task whose license type is not in the adequate list is dropped here.
        license <- licenseTypes find (_.`type` == weTask.licenseType)
        licenseCapacitylimit = license.capacityLimit
        svm = svmNameForNewWE(weTask.vsa.name)
        // Pending size is scaled back to raw disk space, divided by the disk size and one disk is
        // added; with no pending volumes this is 0 + 1 = 1 disk.
        numberOfDisksInAggr1 = (currentVolumeTasksOverProvisioningSize / overProvisioningRatio / ontapSpaceOverheadRatio).toBytes / diskSizeForManaged.toBytes + 1
        // The modelled aggregate is online, holds the pending volumes' names and reports their
        // total as used space.
        aggregateInfo = AggregateInfo(AggregateFlowExecutor.DEFAULT_DATA_AGGR, sizeOfOneDisk * numberOfDisksInAggr1, sizeOfOneDisk * numberOfDisksInAggr1, numberOfDisksInAggr1.toInt, diskSizeForManaged, relevantVolumeTasks map (_.name), currentVolumeTasksOverProvisioningSize, "online", ebsVolumeType = Some(weTask.ebsVolumeType))
        chooserOutput =
        aggregateChooser.choose(
          request.size,
          Capacity.empty,
          thinProvisioning = true,
          Seq(aggregateInfo),
          diskSizeForManaged,
          Seq(defaultEbsDiskSize),
          capacityConfig,
          None,
          providerVolumeType = weTask.ebsVolumeType
        )
        // Reusing the aggregate costs nothing; a new aggregate or none is rejected because the
        // simulation models only the default one.
        inProgressVsaWithCostAndFuture <- chooserOutput match {
          case NoSuitableAggregate =>
            None

          case _: AddNewAggregate =>
            None

          case UseExistingAggregate(aggregateName, _, _) =>
            Some(InProgressVsaWithCostAndFuture(VsaAndVolumeParams(weTask.vsa.publicId, svm, aggregateName, cidrBlock), Capacity.empty, weTask.vsaFuture))

          case AddDisksToAggregate(aggregateName, disks, diskSize) =>
            (diskSize * disks + diskSizeForManaged * numberOfDisksInAggr1 <= licenseCapacitylimit) option
              InProgressVsaWithCostAndFuture(VsaAndVolumeParams(weTask.vsa.publicId, svm, aggregateName, cidrBlock), diskSize * disks, weTask.vsaFuture)
        }
      } yield inProgressVsaWithCostAndFuture
    }
  }

  protected def inProgressVsaTasks(): Future[Seq[WeCreateTaskType]]

  def findInProgressVsaWithMinimalCost(cidrBlock: String, licenseTypes: Seq[OntapLicenseType]): Future[Option[InProgressVsaWithCostAndFuture]] =
    for {
      inProgressVsaTasks <- inProgressVsaTasks()
      // Pending managed-volume tasks are read from the shared task registry and matched to VSAs by
      // instance name.
      inProgressManagedVolumes <- taskRegistry.getData(classOf[ManagedVolume]).map(_.values.toSeq)
      _ = logger.info(s"found in progress VSAs: ${inProgressVsaTasks map (_.vsa.name) mkString ","}")
      relevantInProgressVsaTasks = inProgressVsaTasks filter relevantVsaTaskPredicate
      _ = logger.info(s"relevant in progress VSAs: ${relevantInProgressVsaTasks map (_.vsa.name) mkString ","}")
      // The capacity config is loaded afresh from the "capacity" bean on every search.
      capacityConfig <- new ConfigDao(actorSystem).getBean("capacity", classOf[AggregateChooser.CapacityConfig])
      inProgressVsasWithCostAndFuture = calcCostForInProgressVsas(relevantInProgressVsaTasks, inProgressManagedVolumes, cidrBlock, licenseTypes, capacityConfig)
      _ = logger.info(s"relevant in progress VSAs with cost: ${inProgressVsasWithCostAndFuture map (vsaWithCost => s"${vsaWithCost.vsaAndParams.vsaId}->${vsaWithCost.cost}") mkString ","}")
      // Ordering.min keeps its first argument on ties, so the earliest of equally cheap candidates
      // wins; an empty list gives None.
      ord = Ordering.by { inProgressVsaWithCostAndFuture: InProgressVsaWithCostAndFuture => inProgressVsaWithCostAndFuture.cost }
    } yield inProgressVsasWithCostAndFuture reduceOption ord.min

  def handleExistingVsa(vsaWithParamsAndCost: VsaWithParamsAndCost): Future[Option[ExistingVsaForVolume]] =
    managedVolumeOperations.handleExistingVsa(vsaWithParamsAndCost)

  def findRelevantInProgressVsa(cidrBlock: String, licenseTypes: Seq[OntapLicenseType]): Future[Option[ManagedValidationResult]] =
    (SuperCool.FutureOpt(findInProgressVsaWithMinimalCost(cidrBlock, licenseTypes)) map (inProgVsaWithCostAndFuture => InProgressVsaForVolume(inProgVsaWithCostAndFuture.vsaAndParams, inProgVsaWithCostAndFuture.weFuture))).future

  def relevantExistingVsasWithCost(allVsas: Seq[VsaWorkingEnvironment]): Future[(Seq[VsaWithParamsAndCost], Option[Capacity])] =
    for {
      // Costs are computed concurrently; each VSA yields an optional placement and an optional
      // maximum volume size.
      vsasWithCostAndMaxVolSizes <- Future.traverse(allVsas)(managedVolumeOperations.calculateCost(_, volumeInfo))
      (relevantVsasWithCostOpts, maxVolSizesOpts) = vsasWithCostAndMaxVolSizes.unzip
      relevantVsasWithCost = relevantVsasWithCostOpts.flatten
      // Largest maximum volume size any existing VSA reported, or None if none reported one.
      maxVolSizeO = maxVolSizesOpts.flatten reduceOption capacityOrd.max
      _ = logger.info(s"Existing VSAs that can accommodate volume: ${relevantVsasWithCost map (vsaWithCost => s"${vsaWithCost.vsaAndParams.vsaId}->${vsaWithCost.cost}") mkString ","}")
    } yield (relevantVsasWithCost, maxVolSizeO)

  /**
   * Returns the larger of the existing-VSA ceiling and a new VSA's ceiling: a full aggregate of
   * managed disks of the requested type scaled by both ratios. With ratios 0.9 and 2 and a 6 TB
   * aggregate, a new VSA allows 10.8 TB, so an existing maximum of 4 TB yields 10.8 TB.
   */
  def maxVolumeSize(maxVolSizeOnExistingVsaO: Option[Capacity], capacityConfig: CapacityConfig): Capacity = {
    val overProvisioningRatio = capacityConfig.maxAggrOverCommitmentCapacityPercentage / 100
    val ontapSpaceOverheadRatio = 1 - capacityConfig.ontapSpaceOverheadPercentage / 100
    val maxVolumeSizeOnNewVsa = DISK_SIZE_FOR_MANAGED(request.diskType) * maxDisksPerAggregate * ontapSpaceOverheadRatio * overProvisioningRatio
    maxVolSizeOnExistingVsaO.fold(maxVolumeSizeOnNewVsa) { capacityOrd.max(_, maxVolumeSizeOnNewVsa) }
  }

  def validateUpgradeCreateRequest(upgradeCreateRequest: UpgradeCreateRequest): Future[String] = {
    // The VSA is looked up by id before delegating to managedVolumeOperations.
    val vsa = findVsaById(upgradeCreateRequest.vsaAndVolume.vsaId)
    managedVolumeOperations.validateUpgradeCreateRequest(upgradeCreateRequest, vsa)
  }

  /**
   * Subclasses turn the placement decision and size ceiling into the final validation result.
   */
  def handleDecisionResult(decisionResultAndMaxVolSizeO: DecisionResultAndMaxVolSize): Future[Option[ManagedValidationResult]]
}
