/*
 * Decides where a managed volume should be placed, or checks that its create request is valid, by
 * chaining executor Futures in a fixed order. The request is validated first. An upgrade request
 * then skips straight to the final handling; otherwise the filter stage looks for the cheapest
 * existing VSA, then an in-progress one, and the decision stage falls back to the executor when
 * neither is found. All real work is done by the executor, which the companion object picks by
 * request type; the companion also defines the result and task types passed between stages.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.capacity.{CapacityActionsOperations, CapacityConstants}
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.managedvolumes.HaManagedVolumeValidationExecutor.FloatingIps
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.volumeView.{BaseManagedVolumeCreateRequest, _}
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.rest.vsa.{CreateVSAWorkingEnvironmentRequest, _}
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import ManagedVolumeValidationFlow._

import scala.concurrent.Future

class ManagedVolumeValidationFlow(executor: BaseManagedVolumeValidationExecutor) extends BaseClient {

  /**
   * Compares candidates by total disk cost. Used with reduceOption(ord.min), ties keep the earlier
   * element: for costs 300, 100, 100 the second candidate wins.
   */
  private val ord = Ordering.by { vsaWithParamsAndCost: VsaWithParamsAndCost => vsaWithParamsAndCost.cost }

  protected def validationFlow(): Future[String] = executor.validateRequest

  /**
   * Steps run one after another because each is a Future flatMap; any failed step fails the whole
   * stage.
   */
  protected def filterFlow(): Future[FilterFlowResult] = {
    for {
      filteredVsas <- executor.getFilteredVsas
      (relevantExistingVsasWithCost, maxVolSizeO) <- executor.relevantExistingVsasWithCost(filteredVsas)
      vsaFromExistingOpt: Option[VsaWithParamsAndCost] = {
        // An empty candidate list gives None here, which sends the flow to the in-progress search
        // below.
        relevantExistingVsasWithCost.reduceOption(ord.min)
      }
      cidrBlock <- executor.cidrForVpcId
      metadataResponse <- executor.metadataResponse
      // Without an existing VSA, in-progress VSAs are searched with the CIDR block and the license
      // types from the global manifest; otherwise the cheapest existing VSA goes to
      // handleExistingVsa.
      filterResult <- vsaFromExistingOpt.fold {
        executor.findRelevantInProgressVsa(cidrBlock, metadataResponse.globalManifest.license_types)
      }(executor.handleExistingVsa)
    } yield FilterFlowResult(filterResult, filteredVsas, cidrBlock, metadataResponse, maxVolSizeO)
  }

  /**
   * A result already found by the filter stage passes through unchanged; only when it is None does
   * the executor decide, using the filtered VSAs, CIDR and metadata.
   */
  protected def decisionFlow(filterFlowResult: FilterFlowResult): Future[Option[ManagedValidationResult]] = {
    filterFlowResult.filterResult.fold {
      executor.handleNoInProgressVsaFound(filterFlowResult.filteredVsas, filterFlowResult.cidrBlock, filterFlowResult.metadataResponse)
    } { _ =>
      Future.successful(filterFlowResult.filterResult)
    }
  }

  /**
   * maxVolSizeO comes from the filter stage, not from the decision, and is carried alongside the
   * decision result.
   */
  protected def filterAndDecisionFlow(): Future[DecisionResultAndMaxVolSize] = {
    for {
      filterFlowResult <- filterFlow()
      decisionResult <- decisionFlow(filterFlowResult)
    } yield DecisionResultAndMaxVolSize(decisionResult, filterFlowResult.maxVolSizeO)
  }

  /**
   * The string from validationFlow is ignored; only its success matters, because a failed Future
   * stops the rest. With an upgrade request, filtering and deciding are skipped and the request
   * itself becomes the decision result, with maxVolSizeO left at its default None.
   */
  def startFlow(upgradeCreateRequestO: Option[UpgradeCreateRequest] = None): Future[Option[ManagedValidationResult]] = {
    for {
      _ <- validationFlow()
      decisionResultAndMaxVolSize <- upgradeCreateRequestO.fold(filterAndDecisionFlow()) { upgradeInfo =>
        executor.validateUpgradeCreateRequest(upgradeInfo).map(_ => DecisionResultAndMaxVolSize(upgradeCreateRequestO))
      }
      result <- executor.handleDecisionResult(decisionResultAndMaxVolSize)
      _ = logger.info(s"Flow Result: $result")
    } yield result
  }
}

object ManagedVolumeValidationFlow {

  /**
   * Maps a disk type to its default disk size taken from CapacityConstants.
   */
  val DISK_SIZE_FOR_MANAGED = (diskType: String) => CapacityConstants.defaultDiskSizeByDiskType(diskType)

  /**
   * Pairs a placement request with its single or HA placement executor; any other request type
   * throws at once instead of returning a failed Future.
   */
  def placementFlow(baseRequest: BaseManagedVolumeCreateRequest): ManagedVolumeValidationFlow = {
    baseRequest match {
      case volRequest: ManagedVolumeCreateRequest => new ManagedVolumeValidationFlow(new ManagedVolumePlacementExecutor(volRequest))
      case haVolRequest: ManagedHaVolumeCreateRequest =>
        new ManagedVolumeValidationFlow(new ManagedHaVolumePlacementExecutor(haVolRequest))
      case _ => throw new RuntimeException("Unsupported request type")
    }
  }

  /**
   * Same dispatch as placementFlow, but for the extended create requests and their
   * create-validation executors.
   */
  def validationFlow(baseRequest: BaseManagedVolumeCreateRequest): ManagedVolumeValidationFlow = {
    baseRequest match {
      case volRequest: ExtendedManagedVolumeCreateRequest => new ManagedVolumeValidationFlow(new ManagedVolumeCreateValidationExecutor(volRequest))
      case haVolRequest: ExtendedManagedHaVolumeCreateRequest =>
        new ManagedVolumeValidationFlow(new ManagedHaVolumeCreateValidationExecutor(haVolRequest))
      case _ => throw new RuntimeException("Unsupported request type")
    }
  }

  case class VsaWithParamsAndCost(vsaAndParams: VsaAndVolumeParams, cost: Capacity)

  object VsaWithParamsAndCost {
    /**
     * Cost is disk size times disk count, so a quote of three 500 GB disks costs 1500 GB.
     */
    def apply(quoteResponse: VsaVolumeQuoteResponse, vsaId: String, svmName: String,
              cidrBlock: String): VsaWithParamsAndCost = {
      VsaWithParamsAndCost(
        vsaAndParams = VsaAndVolumeParams(vsaId, svmName, quoteResponse.aggregateName, cidrBlock),
        cost = quoteResponse.diskSize * quoteResponse.numOfDisks)
    }
  }

  /**
   * weFuture completes with the working environment once the in-progress VSA is available.
   */
  case class InProgressVsaWithCostAndFuture(vsaAndParams: VsaAndVolumeParams, cost: Capacity,
                                            weFuture: Future[VsaWorkingEnvironment])

  case class VsaAndStatus(vsa: VsaWorkingEnvironment, workingEnvironmentStatusExtended: WorkingEnvironmentStatusExtended)

  /**
   * Every outcome of the flow names the VSA and volume parameters it targets, so handlers can read
   * them without matching on the concrete case.
   */
  sealed trait ManagedValidationResult {
    def vsaAndVolume: VsaAndVolumeParams
  }

  case class NewVsaForVolume(vsaAndVolume: VsaAndVolumeParams, createVsaRequest: CreateVSAWorkingEnvironmentRequest)
      extends ManagedValidationResult

  case class NewHaVsaForVolume(vsaAndVolume: VsaAndVolumeParams, createVsaRequest: CreateAwsHaWorkingEnvironmentRequest)
      extends ManagedValidationResult

  case class InProgressVsaForVolume(vsaAndVolume: VsaAndVolumeParams, inProgressVsaFuture: Future[VsaWorkingEnvironment])
      extends ManagedValidationResult

  /**
   * addDisks says whether the existing VSA needs disks added to hold the volume.
   */
  case class ExistingVsaForVolume(vsaAndVolume: VsaAndVolumeParams, addDisks: Boolean) extends ManagedValidationResult

  /**
   * Shared view of a pending working-environment creation, single-node or HA, so both kinds can be
   * handled through one type.
   */
  sealed trait WECreateTask {

    def vsa: VsaWorkingEnvironment

    def ebsVolumeType: String

    def licenseType: String

    def awsEncryption: Boolean

    def vsaFuture: Future[VsaWorkingEnvironment]
  }

  case class RegularWECreateTask(vsa: VsaWorkingEnvironment, subnetId: String, ebsVolumeType: String,
                                 licenseType: String, awsEncryption: Boolean,
                                 vsaFuture: Future[VsaWorkingEnvironment]) extends WECreateTask

  case class HaWECreateTask(vsa: VsaWorkingEnvironment, haParams: ExtendedManagedHaParameters, ebsVolumeType: String,
                            licenseType: String, awsEncryption: Boolean,
                            vsaFuture: Future[VsaWorkingEnvironment]) extends WECreateTask

  /**
   * affectedVolumes defaults to empty when the placement touches no other volumes.
   */
  case class PlacementResult(vsaAndVolume: VsaAndVolumeParams, upgradeInfo: Option[ChangeInstanceTypeRequest],
                             affectedVolumes: Seq[String] = Seq()) extends
      ManagedValidationResult

  case class HaPlacementResult(vsaAndVolume: VsaAndVolumeParams, floatingIps: FloatingIps,
                               upgradeInfo: Option[ChangeInstanceTypeRequest], affectedVolumes: Seq[String] = Seq())
      extends ManagedValidationResult

  /**
   * Being a BadRequestException, it reports a lack of suitable license as a client-side error.
   */
  case class NoSuitableLicenseException(message: String) extends BadRequestException(message)

  case class VsaAndLicenseToUpgrade(vsa: VsaWorkingEnvironment,
                                    changeLicenseParameters: Option[CapacityActionsOperations.ChangeLicenseParameters])

  /**
   * Both options stay empty when no priced candidate exists for the VSA.
   */
  case class CostAndLicenseToUpgrade(vsaWithParamsAndCostOpt: Option[VsaWithParamsAndCost], cost: Option[Capacity],
                                     vsaAndLicenseToUpgrade: VsaAndLicenseToUpgrade)

  /**
   * Acts both as the optional input to startFlow and as its decision result.
   */
  case class UpgradeCreateRequest(vsaAndVolume: VsaAndVolumeParams, upgradeInfo: ChangeInstanceTypeRequest)
      extends ManagedValidationResult

  case class UpgradeResultForVolume(vsaAndVolume: VsaAndVolumeParams, upgradeInfo: ChangeInstanceTypeRequest,
                                    affectedVolumes: Seq[String]) extends
      ManagedValidationResult

  /**
   * The default None for maxVolSizeO is what the upgrade path in startFlow relies on.
   */
  case class DecisionResultAndMaxVolSize(decisionResult: Option[ManagedValidationResult], maxVolSizeO: Option[Capacity] = None)

}
