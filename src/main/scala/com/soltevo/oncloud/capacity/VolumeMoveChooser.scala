/*
 * Picks one volume to move off an over-committed aggregate and says where it should go. choose
 * loads the candidate volumes on the aggregate through getFilteredVolumes and keeps only those
 * whose removal would let the aggregate pass the free-capacity check in willSolveIssue. It then
 * asks AggregateChooser for a destination for each candidate and prices that destination in bytes
 * of new disk, through getOutputsWithCost and moveCost. The cheapest move that fits the current
 * license wins; if none fits, the cheapest move that needs a license change is used. Failures come
 * back on the Right as a VolMoveFailReason.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.capacity.CapacityActionsOperations.VolMoveChooserOutput
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage
import com.soltevo.oncloud.common.storage.CapacityUnits.GB
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.operations.volumes.strategies.ProviderCapacityHelper
import com.soltevo.oncloud.operations.volumes.{GeneralVolumeOperations, VsaVolumeOperations}
import com.soltevo.oncloud.rest.aggregate.model._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.{ZapiClient, ZapiOperations}

import scala.concurrent.Future

class VolumeMoveChooser(aggregateChooser: AggregateChooser,
                        generalVolumeOperations: GeneralVolumeOperations,
                        capacityHelper: ProviderCapacityHelper) extends ZapiClient {

  import com.soltevo.oncloud.capacity.AggregateChooser._

  /**
   * Lazy, so the DAO and operations objects are created on first use rather than at construction.
   */
  lazy val configDao = new ConfigDao(actorSystem)
  lazy val vsaVolumeOperations = new VsaVolumeOperations

  /**
   * cost is the number of bytes of disk the destination needs. licenseLimitsMove marks a move that
   * needs a license change, and instanceDiskLimitExceeded marks a disk count beyond even the
   * upgraded per-instance limit.
   */
  case class ChooserOutputWithCost(output: AggregateChooserOutput, volume: Volume, cost: Long, licenseLimitsMove: Boolean, instanceDiskLimitExceeded: Boolean)

  /**
   * A new NoVolumeChooser is built on every call from the two percentages in the config; only its
   * enoughFreeCapacity check is used here.
   */
  def chooser(capacityConfig: CapacityConfig): Chooser = {
    new NoVolumeChooser(MaxAggrFreeSpacePercentage = capacityConfig.maxAggrFreeSpacePercentage, MaxAggrOverCommitmentCapacityPercentage = capacityConfig.maxAggrOverCommitmentCapacityPercentage)
  }

  /**
   * Simulates the aggregate after the volume leaves it. Take a 100 GB volume with 30 GB used: if
   * it is thin, free space grows by 30 GB and over-provisioning drops by 70 GB; if it is thick,
   * free space grows by the full 100 GB.
   */
  protected def willSolveIssue(volume: Volume, aggregate: AggregateInfo, capacityConfig: CapacityConfig): Boolean = {
    val simulatedAggregateInfo =
      if (volume.thinProvisioning)
        aggregate.copy(freeSize = aggregate.freeSize + volume.usedSize, overProvisioningAmount = aggregate.overProvisioningAmount - (volume.sizeTotal - volume.usedSize))
      else
        aggregate.copy(freeSize = aggregate.freeSize + volume.sizeTotal)

    chooser(capacityConfig).enoughFreeCapacity(simulatedAggregateInfo)
  }

  /**
   * Asks aggregateChooser where this volume could land, then turns the answer into a comparable
   * cost and two limit flags.
   */
  protected def moveCost(volume: Volume,
                         aggregates: Seq[AggregateInfo],
                         vsaDefaultProviderDiskSize: storage.Capacity,
                         capacityConfig: CapacityConfig,
                         supportedDiskSizesForVolumeTypeAndOntapLicense: Seq[Capacity],
                         capacityAllowedToBeAdded: storage.Capacity,
                         maxDisksAllowedToAddToInstance: Int,
                         maxDisksAllowedToAddToInstanceWithUpgrade: Int,
                         homeNode: Option[String] = None,
                         providerVolumeType: String): ChooserOutputWithCost = {

    // The move needs a license change when the added bytes exceed what remains under the license.
    // For example, 4 disks of 500 GB make 2000 GB, which is more than 1500 GB left. It also needs
    // one when the disk count passes the current limit but stays within the upgraded limit.
    def doesLicenseLimitMove(disks: Int, diskSize: storage.Capacity): Boolean = {
      (diskSize * disks > capacityAllowedToBeAdded) ||
        ((disks > maxDisksAllowedToAddToInstance) && (disks <= maxDisksAllowedToAddToInstanceWithUpgrade))
    }

    // True only when the disk count is beyond both limits, so no license upgrade can make the move
    // possible.
    def isInstanceLimitExceeded(disks: Int): Boolean = {
      (disks > maxDisksAllowedToAddToInstance) && (disks > maxDisksAllowedToAddToInstanceWithUpgrade)
    }

    val chooserOutput =
      aggregateChooser.choose(
        volume.sizeTotal,
        volume.usedSize,
        volume.thinProvisioning,
        aggregates,
        vsaDefaultProviderDiskSize,
        supportedDiskSizesForVolumeTypeAndOntapLicense,
        capacityConfig,
        homeNode = homeNode,
        providerVolumeType = providerVolumeType)

    // Reusing an existing aggregate costs nothing. A new aggregate costs 1 GB more than adding the
    // same disks to an existing one, so at equal disk bytes the existing aggregate ranks first.
    // Any other outcome gets Long.MaxValue, which choose treats as not usable.
    val (cost, licenseLimitsMove, instanceDiskLimitExceeded) = chooserOutput match {
      case _: UseExistingAggregate => (0L, false, false)
      case AddDisksToAggregate(_, disks, diskSize) => ((diskSize * disks).toBytes, doesLicenseLimitMove(disks, diskSize), isInstanceLimitExceeded(disks))
      case AddNewAggregate(_, disks, diskSize) => (((diskSize * disks) + storage.Capacity(1, GB)).toBytes, doesLicenseLimitMove(disks, diskSize), isInstanceLimitExceeded(disks))
      case _ => (Long.MaxValue, false, false)
    }

    ChooserOutputWithCost(chooserOutput, volume, cost, licenseLimitsMove, instanceDiskLimitExceeded)
  }

  /**
   * choose calls this only with a non-empty list of volumes from a single aggregate, because the
   * source aggregate is looked up from the first volume.
   */
  protected def getOutputsWithCost(vsa: VsaWorkingEnvironment,
                                   volumes: Seq[Volume],
                                   rawAggregates: Seq[AggregateResponse],
                                   vsaLicense: OntapLicenseType,
                                   maxDisksAllowedToAddToInstance: Int,
                                   capacityConfig: CapacityConfig,
                                   homeNode: Option[String] = None): Future[Seq[ChooserOutputWithCost]] = {
    val aggregates = rawAggregates.map(AggregateInfo.fromVsaAggregateResponse(_, vsa.isAwsHa))

    // These throws happen outside any Future. When the method is called from inside choose's
    // for-comprehension, they become a failed Future.
    val sourceAggregate = rawAggregates
      .find(_.name == volumes.head.aggregateName)
      .getOrElse(throw new BadRequestException(s"Aggregate ${volumes.head.aggregateName} wasn't found"))
    // The first provider volume of the source aggregate sets the disk type and the default disk
    // size for any disks that are added.
    val sourceAggregateProviderVolume = sourceAggregate
      .providerVolumes.headOption.getOrElse(throw new BadRequestException(s"Aggregate ${volumes.head.aggregateName} does not have any provider volumes attached"))
    val providerVolumeType = sourceAggregateProviderVolume.diskType
    val defaultProviderVolumeSize = sourceAggregateProviderVolume.size

    // Licensed capacity still free. For example, a 10 TB limit with 8 TB in use leaves 2 TB. The
    // value can be negative if usage is already over the limit.
    val capacityAllowedToBeAdded = vsaLicense.capacityLimit - AggregateChooser.vsaCurrentCapacity(aggregates)

    for {
      maxDisksAllowedToAddToInstanceWithUpgrade <- capacityHelper.maxDisksAllowedToAddToInstanceWithUpgrade(vsa, aggregates, maxDisksAllowedToAddToInstance)

      supportedSizesForProviderVolumeTypeInVsa <- vsaVolumeOperations.supportedSizesForProviderVolumeTypeInVsa(vsa, providerVolumeType)

      // Narrows the sizes supported for this disk type in the VSA, taking the source aggregate's
      // disk size into account.
      supportedDiskSizesForVolumeType = CapacityConstants.supportedSizesForProviderVolumeType(supportedSizesForProviderVolumeTypeInVsa, defaultProviderVolumeSize: storage.Capacity)
    } yield {
      // Every candidate is priced on its own against the same aggregate list, so the costs ignore
      // each other's effects.
      volumes.map(moveCost(_,
        aggregates,
        defaultProviderVolumeSize: storage.Capacity,
        capacityConfig,
        supportedDiskSizesForVolumeType,
        capacityAllowedToBeAdded,
        maxDisksAllowedToAddToInstance,
        maxDisksAllowedToAddToInstanceWithUpgrade,
        homeNode,
        providerVolumeType = providerVolumeType))
    }
  }

  /**
   * Returns the online volumes on the named aggregate in the main SVM that are neither clones nor
   * parents of clones. Read-write volumes are always kept; DP volumes are kept only if they have a
   * snapshot.
   */
  def getFilteredVolumes(vsa: VsaWorkingEnvironment,
                         aggregateName: String): Future[Seq[Volume]] = {
    val zapiCredentials: ZapiCredentials = vsa.zapiCredentials
    import ZapiOperations._

    def filterVolumes(svmName: String, volumes: Seq[Volume]): Future[Seq[Volume]] = {
      // A volume with a parent is a clone, and a volume that some other volume names as its parent
      // has clones; both kinds are left out.
      val candidateVolumes = volumes filter (vol => vol.aggregateName == aggregateName &&
        vol.parentVolumeName.isEmpty &&
        !volumes.exists(_.parentVolumeName == vol.name) &&
        vol.state == VolumeState.online
      )

      val rwVolumes = candidateVolumes filter (_.volumeType == VolumeType.rw)

      val dpVolumes = candidateVolumes filter (_.volumeType == VolumeType.dp)
      // keep only DP volumes that have at least one snapshot
      val dpVolumesWithSnapshotF = Future.traverse(dpVolumes) { vol =>
        for {
          snapshots <- zapiClient.describeSnapshots(zapiCredentials, SnapshotRequest(svmName, vol.name))
        } yield snapshots.headOption.map(_ => vol)
      }.map(_.flatten)

      // Read-write volumes come first, then the DP volumes that have snapshots. Volumes of any
      // other type are dropped.
      dpVolumesWithSnapshotF map (dpVolumes => rwVolumes ++ dpVolumes)
    }

    for {
      // Only volumes of the main SVM are considered.
      svmName <- zapiClient.mainSvmName(zapiCredentials)
      volumes <- generalVolumeOperations.volumes(zapiCredentials, svmName)
      volumes <- filterVolumes(svmName, volumes)
    } yield volumes
  }

  /**
   * Move Volume Chooser.
   *
   * @param vsa                             The VSA working environment
   * @param aggregateName                   The problematic aggregate's name
   * @param maxDisksAllowedToAddToInstance  Maximum number of additional disks allowed to be added to the instance
   * @param homeNode                        The node that is used to create new aggregate in, when/if new aggregate is required. The new created aggregates would
   *                                        be owned by this node.
   * @return                                Either the candidate.
   *                                        or reason for failure:<ul>
   *                                        <li>at least one volume needs to move, but no single volume can solve the aggregate's over-committed issue, or</li>
   *                                        <li>all potential move candidates would exceed the overall maximum disks limit for the instance</li></ul>
   */
  def choose(vsa: VsaWorkingEnvironment,
             aggregateName: String,
             rawAggregates: Seq[AggregateResponse],
             maxDisksAllowedToAddToInstance: Int,
             homeNode: Option[String] = None): Future[Either[VolMoveChooserOutput, VolMoveFailReason.VolMoveFailReason]] = {
    import VolMoveFailReason._

    // Both futures start before the config is read, so the ZAPI and license lookups run alongside
    // it.
    val filteredVolumesF = getFilteredVolumes(vsa, aggregateName)
    val vsaLicenseF = capacityHelper.licenseByVsaWe(vsa)

    for {
      // The capacity settings are read again on every call, so config changes take effect without
      // a restart.
      capacityConfig <- configDao.getBean("capacity", classOf[CapacityConfig])

      filteredVolumes <- filteredVolumesF

      // If the aggregate is not found, this throw fails the returned Future with
      // BadRequestException.
      aggregate = rawAggregates.find(_.name == aggregateName)
        .map(AggregateInfo.fromVsaAggregateResponse(_, vsa.isAwsHa))
        .getOrElse(throw new BadRequestException(s"Aggregate $aggregateName wasn't found"))

      // Only volumes whose removal alone would fix the aggregate are priced.
      moveCandidates = filteredVolumes.filter(willSolveIssue(_, aggregate, capacityConfig))

      result <-
        if (moveCandidates.isEmpty) {
          // Fails early without pricing anything; the license result is then not needed.
          Future.successful(Right(NO_SINGLE_VOLUME) : Either[VolMoveChooserOutput, VolMoveFailReason])
        } else {
          for {
            vsaLicense <- vsaLicenseF

            outputsWithCost <- getOutputsWithCost(vsa, moveCandidates, rawAggregates, vsaLicense, maxDisksAllowedToAddToInstance, capacityConfig, homeNode)
          } yield {
            def chooseOptimalVolume(chooserOutputsWithCost: Seq[ChooserOutputWithCost]): VolMoveChooserOutput = {
              // Cost is compared first, then used size, so on equal cost the volume with less data
              // to copy wins.
              implicit val ord: Ordering[ChooserOutputWithCost] = Ordering.by(o => (o.cost, o.volume.usedSize))

              // Moves that fit the current license are preferred. Moves that need a license change
              // are used only when no such move exists, and they set changeLicenseRequired.
              val minimalCostOption = chooserOutputsWithCost.filter(!_.licenseLimitsMove).reduceOption(ord.min).map(chosen => VolMoveChooserOutput(chosen.output, chosen.volume, changeLicenseRequired = false))

              val minimalCostOptionWithUpgradingLicense = chooserOutputsWithCost.filter(_.licenseLimitsMove).reduceOption(ord.min).map(chosen => VolMoveChooserOutput(chosen.output, chosen.volume, changeLicenseRequired = true))

              minimalCostOption orElse minimalCostOptionWithUpgradingLicense getOrElse {
                // Not reached from the call below, because it is passed only a non-empty list.
                throw new RuntimeException("no relevant move candidates")
              }
            }

            // relevant outputs have a finite cost and stay within the instance disk limit
            outputsWithCost partition (x =>
              (x.cost < Long.MaxValue) && (!x.instanceDiskLimitExceeded)
            ) match {
              // A candidate is usable only if its cost is finite and its disk count stays within
              // the upgraded instance limit.
              case (relevant, _) if relevant.nonEmpty =>
                Left(chooseOptimalVolume(relevant))
              // If nothing is usable but some candidate failed only on the disk limit, that reason
              // is reported. Otherwise every destination was priced at Long.MaxValue, and the
              // result is NO_SINGLE_VOLUME.
              case (_, potentialInstanceDiskViolators) if potentialInstanceDiskViolators.exists(_.instanceDiskLimitExceeded) =>
                Right(INSTANCE_DISK_LIMIT_EXCEEDED)
              case _ =>
                Right(NO_SINGLE_VOLUME)
            }
          }
        }
    } yield result
  }
}

/**
 * Reason why chooser failed.
 */
object VolMoveFailReason extends Enumeration {
  /**
   * The reasons choose returns on the Right when no move is picked.
   */
  type VolMoveFailReason = Value
  /**
   * Failure since no single volume would solve the aggregate's inflated space situation.
   */
  val NO_SINGLE_VOLUME = Value
  /**
   * Failure since all potential move candidates would exceed the overall maximum disks limit for the instance.
   */
  val INSTANCE_DISK_LIMIT_EXCEEDED = Value
}
