/*
 * Decides where a managed volume can be placed and carries out what that choice needs. checkQuote
 * and calculateCost quote the volume on one VSA, but only when it is ON. They return either a
 * priced result or the largest size that a capacity error reported. checkIfCanUpgradeVsa finds
 * license upgrades, quotes each one, ranks them and lists the volumes an upgrade would touch. The
 * placement methods turn a validation result into a PlacementResult, or into an HaPlacementResult
 * with floating IPs from the cluster or from a pending HA creation task. upgradeVsa and
 * changeDiskType carry out the chosen action, upgrading the instance before any volume move.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.capacity.CapacityActionsOperations.ChangeLicenseParameters
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.common.SuperCool.FutureOpt
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.managedvolumes.HaManagedVolumeValidationExecutor.FloatingIps
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{ InstanceDiskLimitExceeded, MaxVsaCapacityExceeded, RequestedCapacityExceeded }
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.common.model.PositiveCapacity
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rest.volumeView.{ ChangeInstanceTypeRequest, ManagedVolumeChangeDiskTypeRequest }
import com.soltevo.oncloud.rest.vsa.{ VolumeMoveRequest, VsaVolumeQuoteRequest, VsaVolumeQuoteResponse }
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{ VsaWorkingEnvironment, WorkingEnvironmentStatus }

import scala.concurrent.Future
import scala.util.control.NonFatal

class ManagedVolumeOperations extends VsaVolumeOperations
    with ManagedVolumeUtilities
    with VsaWorkingEnvironmentGeneral {

  // Both parents define configDao; the audit facade is the one ManagedVolumeUtilities asks for.
  override lazy val configDao: com.soltevo.oncloud.common.configuration.ConfigDao = new com.soltevo.oncloud.common.configuration.ConfigDao(actorSystem)
  lazy val auditGroupFacade: com.soltevo.oncloud.facade.AuditGroupFacade = new com.soltevo.oncloud.facade.AuditGroupFacadeImpl

  /**
   * Both helpers are built on first use; calculateCost, floatingIps and upgradeVsa reach the
   * cluster and AWS through them.
   */
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val nodeOperations = new NodeOperations

  /**
   * The quote always has thin provisioning on and no fixed aggregate, and it may create an
   * aggregate. The result pairs an optional priced placement with an optional maximum size. A
   * success gives (Some, None). A capacity error gives (None, its maxVolumeSize). Any other
   * non-fatal error gives (None, None). A failure in mainSvmName sits outside the recover, so it
   * still fails the Future.
   */
  def checkQuote(
    vsa: VsaWorkingEnvironment,
    cidrBlock: String = "",
    vsaLicense: Option[OntapLicenseType] = None,
    volumeName: VolumeName,
    volumeSize: PositiveCapacity,
    diskType: String,
    verifyVolName: Boolean): Future[(Option[VsaWithParamsAndCost], Option[Capacity])] = {
    for {
      svmName <- mainSvmName(vsa)
      quoteRequest = VsaVolumeQuoteRequest(
        vsa.publicId,
        svmName,
        aggregateName = None,
        volumeName,
        volumeSize,
        initialSize = None,
        enableThinProvisioning = true,
        providerVolumeType = Some(diskType),
        verifyVolName
      )
      (quoteResponseOpt, maxVolSizeO) <- executeQuoteStrategy(vsa, quoteRequest, createAggregateIfNotFound = true, license = vsaLicense).map(quoteResponse => (Some(quoteResponse), None)).recover {
        case e: MaxVsaCapacityExceeded => (Option.empty[VsaVolumeQuoteResponse], e.maxVolumeSize)
        case e: InstanceDiskLimitExceeded => (Option.empty[VsaVolumeQuoteResponse], e.maxVolumeSize)
        case e: RequestedCapacityExceeded => (Option.empty[VsaVolumeQuoteResponse], e.maxVolumeSize)
        // The error is only logged at debug level, so callers see this case as "no quote and no
        // size hint".
        case NonFatal(e) =>
          logger.debug(s"Error occurred while execute quote strategy: ${e.getMessage}")
          (Option.empty[VsaVolumeQuoteResponse], Option.empty[Capacity])
      }
    } yield (quoteResponseOpt.map(r => VsaWithParamsAndCost(r, vsa.publicId, svmName, cidrBlock)), maxVolSizeO)
  }

  /**
   * This method should be executed only for an AWS VSA
   */
  def vpcCidrBlock(awsCredentials: AwsCredentials, region: String, vpcId: String): Future[String] = {
    // A VPC lookup that returns nothing becomes a failed Future with BadRequestException, not an
    // empty string.
    awsClient.describeVpcById(awsCredentials, region, vpcId)
      .map(_.getOrElse(throw new BadRequestException(s"vpc with id $vpcId not found")).cidrBlock)
  }

  def handleExistingVsa(vsaWithParamsAndCost: VsaWithParamsAndCost): Future[Option[ExistingVsaForVolume]] = {
    // The flag is true only when the quoted cost is greater than Capacity.empty.
    Future.successful(Some(ExistingVsaForVolume(vsaWithParamsAndCost.vsaAndParams, vsaWithParamsAndCost.cost > Capacity.empty)))
  }

  /**
   * This runs four steps in order: collect candidate license upgrades, price each one, pick the
   * best, then build the result. If no candidate can be quoted, the result is a successful None.
   */
  def checkIfCanUpgradeVsa(
    allVsas: Seq[VsaWorkingEnvironment],
    volInfo: VolumeInfo
  ): Future[Option[UpgradeResultForVolume]] = {
    logger.info(s"All filtered VSA are $allVsas")

    for {
      allVsasLicensesToUpgrade <- vsaAndLicenseToUpgrade(allVsas)
      relevantVsasWithCost <- checkCost(allVsasLicensesToUpgrade, volInfo)
      // This binding runs inside the previous Future's map. Any BadRequestException thrown while
      // sorting therefore becomes a failed Future, not a thrown one.
      bestVsaToUpgradeOpt = bestVsaToUpgrade(relevantVsasWithCost)
      upgradeResultOpt <- bestVsaToUpgradeOpt.fold(Future.successful(Option.empty[UpgradeResultForVolume]))(upgradeResult)
    } yield upgradeResultOpt
  }

  def vsaAndLicenseToUpgrade(allVsas: Seq[VsaWorkingEnvironment]): Future[Seq[VsaAndLicenseToUpgrade]] = {
    for {
      // VSAs are asked for their next upgrade in parallel. The result keeps the input order, one
      // entry per VSA, even when an entry has no upgrade.
      vsasAndLicenseToUpgrade <- Future.traverse(allVsas) { vsa =>
        vsaAndLicenseToUpgrade(vsa)
      }
      allVsasLicensesToUpgrade <- nextLicensesToUpgrade(vsasAndLicenseToUpgrade)
    } yield allVsasLicensesToUpgrade
  }

  def vsaAndLicenseToUpgrade(vsa: VsaWorkingEnvironment): Future[VsaAndLicenseToUpgrade] = {
    for {
      licenseToUpgradeOpt <- licenseAndInstanceParametersToUpgradeByVsa(vsa)
    } yield VsaAndLicenseToUpgrade(vsa, licenseToUpgradeOpt)
  }

  def licenseAndInstanceParametersToUpgradeByVsa(vsa: VsaWorkingEnvironment): Future[Option[ChangeLicenseParameters]] =
    ConfigService(vsa).licenseAndInstanceParametersToUpgradeByVsa

  /**
   * If we can upgrade a VSA from license A to a license B then maybe we can upgrade it to license C (if exists)
   */
  def nextLicensesToUpgrade(vsaLicenseAndInstances: Seq[VsaAndLicenseToUpgrade]): Future[Seq[VsaAndLicenseToUpgrade]] = {
    logger.info(s"Add next licenses to the list: $vsaLicenseAndInstances")
    for {
      allLicensesToAddOpt <- Future.traverse(vsaLicenseAndInstances) { vsaLicenseAndInstance =>
        logger.info(s"VsaAndLicense is $vsaLicenseAndInstance")
        vsaLicenseAndInstance.changeLicenseParameters.fold(Future.successful(Option.empty[VsaAndLicenseToUpgrade])) { changeLicenseParameters =>
          for {
            licenseToUpgradeOpt <- licenseAndInstanceToUpgradeByVsa(vsaLicenseAndInstance.vsa, changeLicenseParameters.newLicenseType)
          } yield Some(VsaAndLicenseToUpgrade(vsaLicenseAndInstance.vsa, licenseToUpgradeOpt))
        }
      }
      allLicensesToAdd = allLicensesToAddOpt.flatten
    } yield vsaLicenseAndInstances ++ allLicensesToAdd
  }

  def licenseAndInstanceToUpgradeByVsa(vsa: VsaWorkingEnvironment, license: OntapLicenseType): Future[Option[ChangeLicenseParameters]] =
    ConfigService(vsa).licenseAndInstanceToUpgradeByVsa(license)

  def checkCost(
    allVsasLicensesToUpgrade: Seq[VsaAndLicenseToUpgrade],
    volInfo: VolumeInfo
  ): Future[Seq[CostAndLicenseToUpgrade]] = {
    for {
      // Each candidate is priced through serializeFutures, one quote request for each VSA/license
      // pair.
      relevantVsasWithCostOpts <- serializeFutures(allVsasLicensesToUpgrade) { (vsaAndLicense: VsaAndLicenseToUpgrade) =>
        logger.info(s"vsasAndLicenseInstance to check $vsaAndLicense")
        calcCostForLicense(vsaAndLicense, volInfo)
      }
      // flatten drops candidates that had no license parameters. The filter then drops those whose
      // quote produced no response, so every survivor has both a quote and a cost.
      relevantVsasToUpgrade = relevantVsasWithCostOpts.flatten
    } yield relevantVsasToUpgrade.filter(_.vsaWithParamsAndCostOpt.isDefined)
  }

  def bestVsaToUpgrade(relevantVsasWithCost: Seq[CostAndLicenseToUpgrade]): Option[CostAndLicenseToUpgrade] = {
    // The sort puts the smallest new capacity_limit first and breaks ties by the lowest cost. For
    // example, limits 10/10/50 with costs 5/3/1 pick the one with limit 10 and cost 3. checkCost
    // guarantees both keys are present, so the throws here are reached only if this is called with
    // unfiltered input. An empty input gives None.
    val sortedByCapacityLimitAndCost = relevantVsasWithCost.sortBy { (relevantVsas: CostAndLicenseToUpgrade) =>
      val changeLicenseParameters = relevantVsas.vsaAndLicenseToUpgrade.changeLicenseParameters.getOrElse(
        throw new BadRequestException("Can't find change license parameters")
      )
      (changeLicenseParameters.newLicenseType.capacity_limit, relevantVsas.cost.getOrElse(throw new BadRequestException("Can't find cost")))
    }

    sortedByCapacityLimitAndCost.headOption
  }

  def calcCostForLicense(
    vsaAndLicense: VsaAndLicenseToUpgrade,
    volInfo: VolumeInfo
  ): Future[Option[CostAndLicenseToUpgrade]] =
    // A candidate without license parameters yields None without querying anything.
    vsaAndLicense.changeLicenseParameters.fold(Future.successful(Option.empty[CostAndLicenseToUpgrade])) { licenseToUpgrade =>
      for {
        calcCost <- calculateCost(vsaAndLicense.vsa, volInfo, Some(licenseToUpgrade.newLicenseType))
      } yield {
        logger.info(s"Calculation of cost to vsa ${vsaAndLicense.vsa} is $calcCost")
        // The cost is copied from the quote, and the second element (the max-size hint) is
        // dropped, so a capacity error on this license leaves vsaWithParamsAndCostOpt empty.
        Some(CostAndLicenseToUpgrade(calcCost._1, calcCost._1.map(_.cost), vsaAndLicense))
      }
    }

  /**
   * The upgrade carries the new instance type taken from the license parameters. affectedVolumes
   * lists every non-root volume on the target VSA's main SVM.
   */
  def upgradeResult(costLicenseAndInstance: CostAndLicenseToUpgrade): Future[Option[UpgradeResultForVolume]] = {
    val vsaAndParams: VsaAndVolumeParams = costLicenseAndInstance.vsaWithParamsAndCostOpt
      .getOrElse(throw new BadRequestException("Can't find vsaWithParamsAndCostOpt")).vsaAndParams
    val licenseType: ChangeLicenseParameters = costLicenseAndInstance.vsaAndLicenseToUpgrade.changeLicenseParameters
      .getOrElse(throw new BadRequestException("Can't find LicenseTypeToUpgrade"))

    for {
      volumes <- volumesOnVsa(vsaAndParams.vsaId)
    } yield Some(UpgradeResultForVolume(vsaAndParams, ChangeInstanceTypeRequest(licenseType.newInstanceType), volumes))
  }

  def calculateVsaStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = calculateStatus(vsa)

  def calculateCost(
    vsa: VsaWorkingEnvironment,
    volInfo: VolumeInfo,
    license: Option[OntapLicenseType] = None
  ): Future[(Option[VsaWithParamsAndCost], Option[Capacity])] = {
    // statusF is handed to awsProperties so that the same status Future is reused rather than
    // computed again.
    val statusF = calculateVsaStatus(vsa)
    statusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        vsaWorkingEnvironmentOperations.awsProperties(vsa, statusF).flatMap { awsProperties =>
          checkQuote(vsa, awsProperties.vpc.cidrBlock, license, unpimpVolumeName(volInfo.name), PositiveCapacity(volInfo.size), volInfo.diskType, volInfo.verifyNameUniqueness)
        }
      // A VSA in any state other than ON is never quoted and yields (None, None), which checkCost
      // then filters out.
      case _ =>
        Future.successful((None, None))
    }
  }

  def volumesOnVsa(vsaId: String): Future[Seq[String]] = {
    // This DAO lookup throws on the calling thread, not inside a Future. Callers that use it
    // inside a flatMap still end up with a failed Future.
    val vsa = makeVsaWorkingEnvironmentDao.getByPublicId(vsaId).getOrElse(
      throw new BadRequestException(s"Can't find VSA with id $vsaId")
    )
    for {
      svmName <- mainSvmName(vsa)
      volumes <- volumes(vsa.zapiCredentials, svmName)
    } yield volumes.filterNot(_.isVserverRoot).map(_.name)
  }

  /**
   * All three accepted cases become a PlacementResult, but only the upgrade case carries upgrade
   * info and affected volumes. None, or any other result type, maps to None.
   */
  def regularPlacementResult(decisionResultO: Option[ManagedValidationResult]): Option[ManagedValidationResult] = {
    decisionResultO match {
      case Some(result: ExistingVsaForVolume) =>
        Some(PlacementResult(result.vsaAndVolume, None))
      case Some(result: InProgressVsaForVolume) =>
        Some(PlacementResult(result.vsaAndVolume, None))
      case Some(volume: UpgradeResultForVolume) =>
        Some(PlacementResult(volume.vsaAndVolume, Some(volume.upgradeInfo), volume.affectedVolumes))
      case _ =>
        None
    }
  }

  def nodeNames(vsa: VsaWorkingEnvironment): Future[(String, String)] =
    nodeOperations.haNodeNames(vsa.zapiCredentials, vsa.awsCredentials, vsa.region, vsa.stackId)

  def floatingIps(vsaId: String): Future[FloatingIps] = {
    for {
      // The lookup runs inside Future.tryInFuture, so a VSA that cannot be found appears as a
      // failed Future with BadRequestException.
      vsa <- Future.tryInFuture {
        makeVsaWorkingEnvironmentDao.getByPublicId(vsaId).getOrElse(
          throw new BadRequestException(s"Can't find VSA with public ID $vsaId")
        )
      }
      (nodeName1, nodeName2) <- nodeNames(vsa)
      clusterProps <- vsaWorkingEnvironmentOperations.ontapClusterProperties(Seq.empty, vsa)
    } yield {
      // The LIFs of all nodes are searched together, and the first match wins. The cluster
      // management LIF is matched by its lifType text. Each data IP is the first data LIF on the
      // named node. dataLif1 belongs to the first name returned by haNodeNames and dataLif2 to the
      // second. Any missing LIF fails the Future with RuntimeException.
      val lifs = clusterProps.nodes.flatMap(_.lifs)
      val clusterMgmtLif = lifs.find(_.lifType == "Cluster Management").map(_.ip)
        .getOrElse(throw new RuntimeException("Failed getting cluster management IP"))
      val dataLif1 = lifs.find(lif => ManagedVolumesFacade.isDataLif(lif) && lif.nodeName == nodeName1).map(_.ip)
        .getOrElse(throw new RuntimeException("Failed getting data IP 1"))
      val dataLif2 = lifs.find(lif => ManagedVolumesFacade.isDataLif(lif) && lif.nodeName == nodeName2).map(_.ip)
        .getOrElse(throw new RuntimeException("Failed getting data IP 2"))
      FloatingIps(clusterMgmtLif, dataLif1, dataLif2)
    }
  }

  /**
   * This mirrors regularPlacementResult but also resolves floating IPs. An in-progress VSA gets
   * its IPs from its creation task instead of from the cluster.
   */
  def haPlacement(decisionResult: Option[ManagedValidationResult]): Future[Option[ManagedValidationResult]] = {
    decisionResult match {
      case Some(result: ExistingVsaForVolume) =>
        for {
          ips <- floatingIps(result.vsaAndVolume.vsaId)
        } yield Some(HaPlacementResult(result.vsaAndVolume, ips, None))
      case Some(result: InProgressVsaForVolume) =>
        for {
          ips <- floatingIpsForInProgress(result.vsaAndVolume.vsaId)
        } yield Some(HaPlacementResult(result.vsaAndVolume, ips, None))
      case Some(volume: UpgradeResultForVolume) =>
        for {
          ips <- floatingIps(volume.vsaAndVolume.vsaId)
        } yield Some(HaPlacementResult(volume.vsaAndVolume, ips, Some(volume.upgradeInfo), volume.affectedVolumes))
      case _ =>
        Future.successful(None)
    }
  }

  // floating IPs taken from the HA parameters of the registered creation task
  def floatingIpsForInProgress(vsaId: String): Future[FloatingIps] = {
    val result = for {
      // The first registered creation task whose VSA public id matches is used. If none matches,
      // the Future fails with RuntimeException. The fields are passed in the same cluster, data1,
      // data2 order that floatingIps uses.
      tasks <- taskRegistry.getData(classOf[HaWECreateTask]).map(_.values.toSeq)
      taskHaParams = tasks
        .find {
          _.vsa.publicId == vsaId
        }.map {
          _.haParams
        }.getOrElse(throw new RuntimeException(s"Can't find in progress vsa with id $vsaId"))
    } yield {
      FloatingIps(taskHaParams.clusterFloatingIP, taskHaParams.dataFloatingIP, taskHaParams.dataFloatingIP2)
    }
    result
  }

  def validateUpgradeCreateRequest(upgradeCreateRequest: UpgradeCreateRequest, we: VsaWorkingEnvironment): Future[String] = {
    // The validation result itself is discarded. The method succeeds with Success() once
    // validation completes, and a failed validation fails the returned Future.
    managedChangeInstanceTypeValidation.validateChangeInstanceType(we, upgradeCreateRequest.upgradeInfo.instanceType).map(validationResult => Success())
  }

  import scala.reflect.ClassTag

  /**
   * f is a thunk, so the wrapped work is started by SubGroupAuditSupervisor under the given action
   * name and parameters, not by the caller.
   */
  def executeAsSubGroup[T: ClassTag](f: () => Future[T], actionName: String, params: Map[String, String]): Future[T] =
    SubGroupAuditSupervisor.executeAsSubGroup(f, actionName, params)

  def upgradeVsa(vsaAndVolume: VsaAndVolumeParams, newInstanceType: String): Future[VsaAndVolumeParams] = {
    // findVsaById runs on the calling thread before any Future is created.
    val vsa: VsaWorkingEnvironment = findVsaById(vsaAndVolume.vsaId)
    logger.info(s"Upgrading VSA for managed volume ${vsa.name}, new instance type $newInstanceType")

    // This is a def, not a val, so nothing starts until executeAsSubGroup invokes it. The status
    // is computed once and fed both to validation as its statusValidator and to startFlow, so both
    // judge the same status.
    def upgradeFuture =
      for {
        statusExtended <- calculateStatus(vsa)
        (licAndInstChangeRequest, _) <- managedChangeInstanceTypeValidation.validateChangeInstanceType(vsa, newInstanceType, statusValidator = Future.successful(ValidationResult(statusExtended.status)))
        result <- changeLicenseInstanceTypeFlow(vsa, licAndInstChangeRequest).startFlow(statusExtended.status)
      } yield Success()

    for {
      // The registry entry is set to UPDATING before the upgrade starts. The input vsaAndVolume is
      // returned unchanged once the upgrade completes.
      unit <- taskRegistry.update(requestContext, data = Some(vsa), status = Some(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.UPDATING)))
      result <- executeAsSubGroup(f = () => upgradeFuture, actionName = "Managed Change Instance Type", Map("workingEnvironmentId" -> vsa.publicId, "instanceType" -> newInstanceType))
    } yield vsaAndVolume
  }

  def changeDiskType(we: VsaWorkingEnvironment, request: ManagedVolumeChangeDiskTypeRequest, validationResultOpt: Option[ManagedValidationResult], managedVolumeIdEntity: ManagedVolumeId): Future[String] = {
    logger.info(s"Svm name is: ${managedVolumeIdEntity.svmName}, volume name is: ${managedVolumeIdEntity.volName}, aggregate name is: ${request.aggregateName}")
    // The move always asks for a new target aggregate with the requested disk type.
    // numOfDisksToAdd is set to Int.MaxValue.
    val moveVolumeRequest = VolumeMoveRequest(targetAggregateName = request.aggregateName, numOfDisksToAdd = Int.MaxValue, createTargetAggregate = true, newDiskTypeName = Some(request.diskType))

    for {
      // An existing VSA needs no preparation. An UpgradeCreateRequest upgrades the instance first,
      // so the move runs only after the upgrade finishes. Inside that case, request refers to the
      // UpgradeCreateRequest, not to the disk-type request. Any other result, including None,
      // fails with BadRequestException before the volume is looked up.
      result <- validationResultOpt match {
        case Some(result: ExistingVsaForVolume) =>
          FSuccess
        case Some(request: UpgradeCreateRequest) =>
          for {
            vsaAfterUpgrade <- upgradeVsa(request.vsaAndVolume, request.upgradeInfo.instanceType)
          } yield Success()
        case _ => Future.failed(new BadRequestException("Can't change disk type"))
      }
      // A volume that cannot be found on the given SVM fails the Future with RuntimeException, and
      // no move is attempted.
      vol <- FutureOpt(volume(we.zapiCredentials, managedVolumeIdEntity.svmName, managedVolumeIdEntity.volName)).getOrElse {
        throw new RuntimeException(s"Volume ${managedVolumeIdEntity.volName} was not found")
      }
      result <- moveAction(we, vol, moveVolumeRequest)
    } yield result
  }
}
