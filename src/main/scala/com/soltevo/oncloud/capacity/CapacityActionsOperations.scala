/*
 * Works out which capacity actions a VSA working environment needs, with one status per online
 * aggregate: fine, should be removed, needs more disks, or cannot grow because of a disk or
 * license limit. workingEnvironmentCapacityActions is the entry point. It converts the raw
 * aggregate responses and computes the license capacity still free. It then gathers the
 * per-instance disk limit, node instances and capacity config, and runs aggregateStatus on each
 * online aggregate. When no disk can be added, aggregateStatus asks the volume-move chooser for a
 * move and turns its answer into a status. An extra EmptyWorkingEnvironment warning is appended
 * when every volume is a root volume.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.capacity.ActionRequiredHelper.InstanceNameIdAndType
import com.soltevo.oncloud.capacity.AggregateChooser._
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.SuperCool.OF
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.volumes.strategies.ProviderCapacityHelper
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired._
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, ProviderVolumeResponse}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AggregateState._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.Try

object CapacityActionsOperations {

  /**
   * isNewTargetAggregate is true, and homeNode is passed, only when the move chooser proposed
   * AddNewAggregate.
   */
  case class VolumeMoveParameters(volumeName: String, svmName: String, targetAggregateName: String, isNewTargetAggregate: Boolean, homeNode:Option[String] = None)

  case class VolMoveChooserOutput(chooserOutput: AggregateChooserOutput, volume: Volume, changeLicenseRequired: Boolean)

  sealed trait AggregateStatus {val aggregate: AggregateInfo}
  case class AggregateOk(aggregate: AggregateInfo) extends AggregateStatus
  /**
   * volumeMoveParams is None when the move chooser failed or gave an unsupported output, and
   * volMoveFailReason is filled only in the failure case.
   */
  case class MoreDisksNeededButDiskLimitExceeded(aggregate: AggregateInfo, disksNeeded: Int, diskSize:Capacity, currentDisks: Int, volumeMoveParams: Option[VolumeMoveParameters], volMoveFailReason: Option[String] = None, instances: Seq[InstanceNameIdAndType]) extends AggregateStatus
  /**
   * licenseParametersO comes from configService.licenseAndInstanceParametersToUpgradeByVsa and
   * holds the license and instance type to upgrade to, if any.
   */
  case class MoreDisksNeededButVsaLimitExceeded(aggregate: AggregateInfo, disksNeeded: Int, diskSize:Capacity, currentDisks: Int, vsaLimit: Capacity, licenseParametersO: Option[ChangeLicenseParameters], weId: String, instances: Seq[InstanceNameIdAndType]) extends AggregateStatus
  case class ChangeLicenseParameters(newLicenseType: OntapLicenseType, newInstanceType: String)
  case class NeedsMoreDisks(aggregate: AggregateInfo, disksNeeded: Int, diskSize:Capacity) extends AggregateStatus
  case class ShouldBeRemoved(aggregate: AggregateInfo, diskSize:Capacity, currentDisks: Int) extends AggregateStatus

  case class DisksDetails(numberOfDisks: Int, diskSize: Capacity, diskType: String)

  /**
   * Payload of the EmptyWorkingEnvironment warning: the node instances plus disks merged by size
   * and type.
   */
  case class ResourcesToDelete(instanceNameAndType: Seq[InstanceNameIdAndType], numberOfDisksAndDiskSize: Seq[DisksDetails])

}

trait CapacityActionsOperations extends BaseClient with ZapiClient with AwsClient {

  import CapacityActionsOperations._

  val aggregateChooser: AggregateChooser
  val generalVolumeOperations: GeneralVolumeOperations
  val capacityHelper: ProviderCapacityHelper

  /**
   * A new NoVolumeChooser is built from the config on every call, so aggregateStatus builds it
   * once for the free-space check and again for the disk count.
   */
  def chooser(capacityConfig: CapacityConfig): Chooser = {
    new NoVolumeChooser(capacityConfig.maxAggrFreeSpacePercentage, capacityConfig.maxAggrOverCommitmentCapacityPercentage)
  }

  /**
   * Lazy because the abstract vals it reads are set by the implementing class after the trait body
   * runs; a strict val would capture them before they are set.
   */
  lazy val volMoveChooser = new VolumeMoveChooser(aggregateChooser, generalVolumeOperations, capacityHelper)

  case class ChooserOutputWithCost(output: AggregateChooserOutput, volume: Volume, cost: Long)

  val configService: ConfigService

  val configurationDao = new ConfigDao()

  protected def actionRequiredHelper(vsa: VsaWorkingEnvironment) = ActionRequiredHelper(vsa)

  /**
   * One entry per aggregate, holding its provider-volume count and the size (in GB) and type of
   * its first volume, so every disk in an aggregate is taken to match the first. Each inner
   * sequence must be non-empty because head is read.
   */
  protected def diskSizesNumberAndType(providerVolumesResponse: Seq[Seq[ProviderVolumeResponse]]): Seq[DisksDetails] = {
    providerVolumesResponse.map { providerVolumes =>
      DisksDetails(providerVolumes.size, providerVolumes.head.size.convertTo(CapacityUnits.GB), providerVolumes.head.diskType)
    }
  }

  protected def instanceNamesIdsAndTypes(vsa: VsaWorkingEnvironment): Future[Seq[InstanceNameIdAndType]] = {
    actionRequiredHelper(vsa).instanceNamesIdsAndTypes
  }

  /**
   * Merges entries that share a size and type by summing their counts, e.g. (2, 100 GB, gp2), (3,
   * 100 GB, gp2), (1, 500 GB, st1) becomes (5, 100 GB, gp2), (1, 500 GB, st1). The output order is
   * not defined because it comes from a Map.
   */
  protected def groupBySizeAndType(diskDetails: Seq[DisksDetails]) = {
    val groupedDetails = diskDetails.groupBy(diskDetails => (diskDetails.diskSize, diskDetails.diskType))
    val sumNumOfDisks = groupedDetails.mapValues(disksDetails => disksDetails.map(_.numberOfDisks).sum)
    sumNumOfDisks.map{case ((diskSize, diskType), numOfDisks) => DisksDetails(numOfDisks, diskSize, diskType)}.toSeq
  }

  /**
   * Disk details are computed at once from all aggregates, and only the instance lookup is
   * asynchronous.
   */
  protected def resourcesToDelete(we: VsaWorkingEnvironment, aggregates: Seq[AggregateResponse]): Future[ResourcesToDelete] = {
    val diskDetails: Seq[DisksDetails] = diskSizesNumberAndType(aggregates.map(aggregate => aggregate.providerVolumes))
    for {
      instanceNameAndType <- instanceNamesIdsAndTypes(we)
    } yield ResourcesToDelete(instanceNameAndType, groupBySizeAndType(diskDetails))
  }

  def workingEnvironmentCapacityActions(
                                         we: VsaWorkingEnvironment,
                                         maxCapacity: Capacity,
                                         aggregates: Seq[AggregateResponse]): Future[Seq[ActionRequired]] = {
    // An aggregate whose conversion throws is dropped, so one bad response does not fail the whole
    // call.
    val allAggregateInfos = aggregates.flatMap { aggr =>
      Try {
        Some(AggregateInfo.fromVsaAggregateResponse(aggr, ha = we.isAwsHa))
      }.getOrElse {
        None
      }
    }
    // Only online aggregates count toward used capacity and get a status, while the per-instance
    // disk allowance below uses all converted aggregates.
    val onlineAggregateInfos = allAggregateInfos.filter(_.state == online.toString)

    // Remaining license capacity, e.g. a 10 TB maximum with 8 TB in online aggregates leaves 2 TB
    // for new disks.
    val availableCapacity = maxCapacity - AggregateChooser.vsaCurrentCapacity(onlineAggregateInfos)

    // The warning is built only when every aggregate holds nothing but root volumes. forall is
    // true on an empty sequence, so a working environment with no aggregates, or only volume-less
    // ones, also gets it.
    val emptyWeActionRequiredFO = OF {
      aggregates.forall {
        _.volumes.forall {
          _.rootVolume
        }
      } option {
        resourcesToDelete(we, aggregates).map { resourceToDelete =>
          ActionRequired(ActionRequiredType.EmptyWorkingEnvironment, "warning", we.publicId, Some(resourceToDelete))
        }
      }
    }.flipFlop

    for {
      emptyWeActionRequiredO <- emptyWeActionRequiredFO
      // These steps run one after another, each starting once the previous future completes.
      maxAllowedDisksPerInstance <- capacityHelper.maxAllowedDisksPerInstance(we)
      maxDisksAllowedToAdd = capacityHelper.maxDisksAllowedToAddToInstance(allAggregateInfos, maxAllowedDisksPerInstance)
      vsaInstances <- actionRequiredHelper(we).nodeInstanceNamesIdsAndTypes
      capacityConfig <- configurationDao.getBean("capacity", classOf[CapacityConfig])
      // AggregateOk results are dropped, and every other status becomes an ActionRequired.
      actionsRequired <- Future.traverse(onlineAggregateInfos) { aggregate =>
        aggregateStatus(aggregate, availableCapacity, we, aggregates, maxDisksAllowedToAdd, vsaInstances, capacityConfig)
      }.map(_.filterNot(_.isInstanceOf[AggregateOk]).map(ActionRequired(_)))
    } yield actionsRequired ++ emptyWeActionRequiredO
  }

  def aggregateStatus(aggregate: AggregateInfo,
                      availableVsaCapacity: Capacity,
                      we: VsaWorkingEnvironment,
                      rawAggregates: Seq[AggregateResponse],
                      maxDisksAllowedToAddToInstance: Int,
                      instances: Seq[InstanceNameIdAndType],
                      capacityConfig: CapacityConfig
                     ): Future[AggregateStatus] = {
    // An aggregate without volumes is reported for removal before any capacity check.
    if (aggregate.volumeNames.isEmpty) {
      Future successful ShouldBeRemoved(aggregate, aggregate.diskSize, aggregate.numberOfDisks)
    } else {
      // Turns a volume-move proposal into a disk-limit status. UseExistingAggregate needs 0 disks,
      // and the two add cases carry the chooser's disk count and size. Any other output is logged
      // and falls back to this aggregate's own disksNeeded with no move.
      def volMoveActionRequired(output: VolMoveChooserOutput, disksNeeded: Int) = {
        output.chooserOutput match {
          case UseExistingAggregate(targetAggregate, _, _) =>
            MoreDisksNeededButDiskLimitExceeded(aggregate, 0, aggregate.diskSize, aggregate.numberOfDisks,
              Some(VolumeMoveParameters(output.volume.name, output.volume.svmName, targetAggregate, isNewTargetAggregate = false)), instances = instances)
          case AddDisksToAggregate(targetAggregate, disks, diskSize) =>
            MoreDisksNeededButDiskLimitExceeded(aggregate, disks, diskSize, aggregate.numberOfDisks,
              Some(VolumeMoveParameters(output.volume.name, output.volume.svmName, targetAggregate, isNewTargetAggregate = false)), instances = instances)
          case AddNewAggregate(targetAggregate, disks, diskSize) =>
            MoreDisksNeededButDiskLimitExceeded(aggregate, disks, diskSize, aggregate.numberOfDisks,
              Some(VolumeMoveParameters(output.volume.name, output.volume.svmName, targetAggregate, isNewTargetAggregate = true, aggregate.homeNode)), instances = instances)
          case _ =>
            logger.error(s"Unsupported aggregate chooser output ${output.chooserOutput}")
            MoreDisksNeededButDiskLimitExceeded(aggregate, disksNeeded, aggregate.diskSize, aggregate.numberOfDisks, None, instances = instances)
        }
      }

      if (chooser(capacityConfig).enoughFreeCapacity(aggregate)) {
        Future successful AggregateOk(aggregate)
      } else {
        // The disk count is first computed without a cap, and the real limits are applied by the
        // min below.
        val noDiskLimit = 1000 // just a big number
        val chooser = this.chooser(capacityConfig)
        val ontapSpaceOverheadPercentage = capacityConfig.ontapSpaceOverheadPercentage

        val disksNeeded = chooser.numberOfDisksToAddToHaveEnoughFreeCapacity(noDiskLimit, aggregateChooser.ontapSpaceOverheadFactor(ontapSpaceOverheadPercentage), aggregate)

        // Whole disks of this aggregate's size that fit in the free license capacity, e.g. 2 TB
        // free with 500 GB disks gives 4. A negative free capacity gives a value of 0 or less,
        // which leads to the volume-move branch.
        val allowedDisksToAddByLicense = availableVsaCapacity.toBytes / aggregate.diskSize.toBytes
        // The smallest of four limits: disks needed, room left in the aggregate, the instance
        // allowance and the license allowance. E.g. needing 6 with room for 10, an instance
        // allowance of 3 and a license allowance of 4 gives 3.
        val disksToAdd = Seq(disksNeeded, CapacityConstants.maxDisksPerAggregate - aggregate.numberOfDisks, maxDisksAllowedToAddToInstance, allowedDisksToAddByLicense.toInt).min
        if (disksToAdd <= 0) { // meaning we can't add more disks, or that we should add disks but can't
          // Adding disks is impossible here, so a volume move away from this aggregate is tried,
          // scoped to its home node.
          val volumeMoveFO = volMoveChooser.choose(we, aggregate.name, rawAggregates, maxDisksAllowedToAddToInstance, aggregate.homeNode)
          // The first function handles a proposed move and the second a failure reason, which is
          // stored as text with no move parameters.
          volumeMoveFO.flatMap(_.fold(output => {
            val volMoveAction = volMoveActionRequired(output, disksNeeded)
            // A move that needs a bigger license is reported as a license limit, keeping the disk
            // count and size of the move.
            if (output.changeLicenseRequired) {
              configService.licenseAndInstanceParametersToUpgradeByVsa map (licenseParametersO =>
                MoreDisksNeededButVsaLimitExceeded(aggregate, volMoveAction.disksNeeded, volMoveAction.diskSize,
                  aggregate.numberOfDisks, availableVsaCapacity, licenseParametersO, we.publicId, instances)
                )
            } else {
              Future successful volMoveAction
            }
          }, { failReason =>
            Future successful MoreDisksNeededButDiskLimitExceeded(aggregate, disksNeeded, aggregate.diskSize, aggregate.numberOfDisks, None, Some(failReason.toString), instances)
          }))
        } else {
          // Checks the total size of the capped disk count against the free license capacity. This
          // status reports the uncapped disksNeeded.
          if (aggregate.diskSize * disksToAdd > availableVsaCapacity) { // more disks needed but Vsa limit exceeded
            configService.licenseAndInstanceParametersToUpgradeByVsa map (licenseParametersO =>
              MoreDisksNeededButVsaLimitExceeded(aggregate, disksNeeded, aggregate.diskSize, aggregate.numberOfDisks,
                availableVsaCapacity, licenseParametersO, we.publicId, instances)
              )
          } else {
            // The count reported is the capped disksToAdd, which can be smaller than disksNeeded.
            Future successful NeedsMoreDisks(aggregate, disksToAdd, aggregate.diskSize) // there's enough vsa capacity, so we only need to add disks
          }
        }
      }
    }
  }
}
