/*
 * Manages ONTAP aggregates on a VSA working environment. It reads aggregates, disks and volumes
 * over ZAPI, validates create, extend and delete requests, reserves capacity, and carries ONTAP
 * aggregate and disk changes through to an observed result. The provider-specific steps are
 * abstract members, typed by abstract type members that a subclass fixes: node data, creating,
 * attaching, detaching and rolling back provider volumes, and device names. The reserve methods
 * record pending work in a capacity state keyed by the working environment's public id, and
 * clearReservation cleans that state once the wrapped action completes. Most ONTAP writes are
 * followed by polling until the cluster reports the requested state.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.capacity.{AggregateInfo, CapacityConstants, CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, AuditActionStatus, status2String}
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.{ConfigService, OCCMContextImplicit}
import com.soltevo.oncloud.facade.AuditGroupFacadeImpl
import com.soltevo.oncloud.flow.DescribeVsaFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.volumes.strategies.ProviderCapacityHelper
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.VsaCaptainValidatorFactory
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.Workflow.retryAction
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.actor.VsaOngoingState
import com.soltevo.oncloud.workingenvironment.execution.Settings
import com.soltevo.oncloud.workingenvironment.execution.vsa.DiskOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor._
import com.soltevo.oncloud.zapi.{ZapiClient, ZapiOperations}
import spray.json.{JsObject, JsString}

import scala.concurrent.Future

/**
  * Flow executor to handle aggregate related logic.
  * Any workflow's logic could be overridden if needed
  */
abstract class AggregateFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends ZapiClient with Loggable {

  /**
   * The abstract signatures chain these types together: providerNodes yields ProviderNodeData,
   * createProviderVolumes yields ProviderVolumeInfosOptional, validateProviderVolumesCreation
   * narrows that to ProviderVolumeInfos, and attachProviderVolumes turns it into DiskNames for
   * addDisksToVsaAggregate or createVsaAggregate.
   */
  type ProviderVolume
  type ProviderNodeData
  type ProviderVolumeInfosOptional
  type ProviderVolumeInfos
  type DiskNames

  /**
   * Collaborators are lazy, so each is built on first use. Those that take actorSystem or
   * workingEnvironment are not built while the object is being constructed.
   */
  lazy val volumeOperations: GeneralVolumeOperations = new GeneralVolumeOperations
  lazy val auditGroupFacade = new AuditGroupFacadeImpl
  lazy val encryptionModule = EncryptionModule()
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val configService = ConfigService(workingEnvironment)
  lazy val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorSystem)
  lazy val zapiCredentials: ZapiCredentials = workingEnvironment.zapiCredentials
  lazy val weName: String = workingEnvironment.name
  lazy val weStackId: String = workingEnvironment.stackId
  lazy val weId: String = workingEnvironment.publicId
  /**
   * Abstract and strict; it supplies the per-instance disk limits used by
   * maxAllowedDisksPerInstance and both reserve methods.
   */
  val capacityHelper: ProviderCapacityHelper
  lazy val diskOperations = new DiskOperations

  lazy val vsaDescriber: DescribeVsaFlow = VsaFlowFactory.vsaDescriber(workingEnvironment)
  lazy val configDao = new ConfigDao(actorSystem)
  /**
   * aggregates() keeps polling until at least this many root aggregates are visible.
   */
  val nodeCount: Int

  def providerVolumes(): Future[Seq[ProviderVolume]]

  def ontapEncrypted(): Future[Boolean]

  def providerNodes(): Future[ProviderNodeData]

  /**
   * An explicit disk type wins. Otherwise the disk type of the default provider volume derived
   * from the existing aggregates is used.
   */
  def providerVolumeType(diskType: Option[String], aggregates: Seq[AggregateResponse]): String = {
    diskType getOrElse {
      vsaWorkingEnvironmentOperations.defaultProviderVolume(aggregates).diskType
    }
  }

  /**
   * Takes the disk type of the first attached provider volume. An aggregate with none throws a
   * RuntimeException synchronously, not a BadRequestException.
   */
  def aggregateProviderVolumeType(aggregate: AggregateResponse): String = {
    aggregate.providerVolumes.headOption.getOrElse(throw new RuntimeException(s"Aggregate ${aggregate.name} does not have attached any provider volumes")).diskType
  }

  def detachAndDeleteProviderVolumes(aggregate: AggregateResponse): Future[Seq[String]]

  def buildResponse(aggregates: Seq[Aggregate], disksByAggregate: Map[String, Seq[Disk]], volumesByAggregate: Map[String, Seq[Volume]], providerVolumes: Seq[ProviderVolume], vsaOntapEncrypted: Boolean): Seq[AggregateResponse]

  /**
   * The license capacity limit is the ceiling that both reserve methods compare total capacity
   * against.
   */
  def ontapCapacityLimit(): Future[Capacity] = configService.licenseByVsa().map(_.capacityLimit)

  def diskSize(diskSize: Option[Capacity]): Capacity

  def addAuditRecordForAddDisks(numberOfDisks: Int, diskSize: Capacity): Future[String]

  def calculateDeviceNames(providerNodeData: ProviderNodeData, numberOfDisks: Int): Future[Set[String]]

  def createProviderVolumes(deviceNames: Set[String], providerNodeData: ProviderNodeData, diskSize: Capacity, diskType: String): Future[ProviderVolumeInfosOptional]

  def postOperationOnProviderVolumes(providerVolumeInfos: ProviderVolumeInfos): Future[String]

  def validateProviderVolumesCreation(providerVolumeInfos: ProviderVolumeInfosOptional): ProviderVolumeInfos

  def attachProviderVolumes(providerVolumeInfos: ProviderVolumeInfos, providerNodeData: ProviderNodeData, homeNode: Option[String] = None): Future[DiskNames]

  def addDisksToVsaAggregate(aggregateName: String, diskNames: DiskNames): Future[String]

  def createVsaAggregate(aggregateName: String, ontapEncrypted: Boolean, diskNames: DiskNames): Future[String]

  /**
   * Capacity features are fetched asynchronously before validation. Any exception thrown by the
   * validator inside map reaches the caller as a failed future.
   */
  def validateDiskSizeAndType(diskSize: com.soltevo.oncloud.rest.common.model.Capacity, providerVolumeType: String): Future[String] = {
    vsaDescriber.capacityFeatures.map { capacityFeatures =>
      vsaWorkingEnvironmentOperations.validateDiskSizeAndType(diskSize, providerVolumeType, capacityFeatures)
    }
  }

  /**
   * Succeeds only for status ON. Any other status becomes a failed future whose message names the
   * working environment and its status.
   */
  def validateVsaIsOn(): Future[String] = {
    VsaCaptainValidatorFactory.create(Seq(), workingEnvironment).status().flatMap { status =>
      if (status == WorkingEnvironmentStatus.ON) FSuccess
      else Future.failed(new RuntimeException(s"Status of $workingEnvironment is $status"))
    }
  }

  def aggregateCreateOrExtendRollback(providerVolumeInfos: ProviderVolumeInfosOptional, provideNodeData: ProviderNodeData): Future[String]

  def currentTotalDisksPerInstance(): Future[Int]

  def maxAllowedDisksPerInstance(): Future[Int] = capacityHelper.maxAllowedDisksPerInstance(workingEnvironment)

  def maxAllowedDisksExceptionMessage(maxAllowedDisks: Int): String

  def maxNumberOfDisksPerAggregateExceptionMessage(aggregateName: String): String = s"Aggregate $aggregateName cannot have more than ${CapacityConstants.maxDisksPerAggregate} disks"

  /**
   * Reaching the limit exactly is allowed. With 20 current disks and a maximum of 22, adding 2
   * passes and adding 3 fails, because 23 > 22. The exception is thrown inside yield, so it fails
   * the future.
   */
  def validateAllowedProviderNumberOfDisks(numberOfDisks: Int): Future[String] = {
    for {
      current <- currentTotalDisksPerInstance()
      maxAllowed <- maxAllowedDisksPerInstance()
    } yield {
      if (current + numberOfDisks > maxAllowed)
        throw new BadRequestException(maxAllowedDisksExceptionMessage(maxAllowed))
      Success
    }
  }

  /**
   * No home node means success without any ZAPI call. A given name must match a node name exactly,
   * or the future fails with BadRequestException.
   */
  def validateHomeNode(homeNodeName: Option[String]): Future[String] = {
    homeNodeName.fold[Future[String]](FSuccess) { n =>
      zapiClient.describeNodes(zapiCredentials)
        .map(nodes => nodes.find(_.nodeName == n))
        .map(_.getOrElse(throw new BadRequestException(s"Node $n does not exist")))
        .map(_ => Success)
    }
  }

  /**
   * Throws synchronously. Reaching exactly maxDisksPerAggregate is accepted.
   */
  def validateMaxNumberOfDisksPerAggregate(aggregate: AggregateInfo, numberOfDisks: Int): Unit = {
    if (aggregate.numberOfDisks + numberOfDisks > CapacityConstants.maxDisksPerAggregate) {
      throw new BadRequestException(maxNumberOfDisksPerAggregateExceptionMessage(aggregate.name))
    }
  }

  /**
   * With caching enabled, a single describe call is made. Otherwise the call is repeated at
   * RetryInterval, up to GENERAL_WORKFLOW_RETRIES times, while fewer root aggregates than
   * nodeCount are reported. With nodeCount 2 and only one root aggregate visible, it polls again.
   */
  def aggregates(): Future[Seq[Aggregate]] = {
    if (requestContext.cacheEnabled)
      zapiClient.describeAggregates(zapiCredentials)
    else
      Workflow.retryWhileIncomplete(GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval, zapiClient.describeAggregates(zapiCredentials))(_.count(_.isRoot) < nodeCount)
  }

  /**
   * Without caching, polling continues until every given aggregate name appears on at least one
   * disk. Disks are then grouped by the aggregate name they report.
   */
  def disksByAggregate(aggregates: Seq[Aggregate]): Future[Map[String, Seq[Disk]]] = {
    if (requestContext.cacheEnabled)
      zapiClient.describeDisks(zapiCredentials).map(_.groupBy(_.aggregateName))
    else
      Workflow.retryWhileIncomplete(GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval, zapiClient.describeDisks(zapiCredentials))(disks => !aggregates.forall(aggr => disks.map(_.aggregateName).contains(aggr.name))).map(_.groupBy(_.aggregateName))
  }

  /**
   * tmp volumes are dropped, and capacities are converted through volumeOperations before grouping
   * by aggregate name.
   */
  def volumesByAggregate(): Future[Map[String, Seq[Volume]]] = {
    zapiClient.describeClusterVolumes(zapiCredentials)
      .map(_.filter(_.volumeType != VolumeType.tmp).map(volumeOperations.convertVolumeCapacity(_)))
      .map(_.groupBy(_.aggregateName))
  }

  /**
   * Finds a present disk that matches the predicate and is not yet owned by nodeName, assigns it
   * to that node, then polls until the disk reports the node as owner. The disk is returned as
   * first seen, so its ownerNode is the value from before assignment.
   */
  def addDiskToNode(nodeName: String, diskNameFunction: Disk => Boolean, pool: Option[Int] = None): Future[Disk] = {
    import OCCMContextImplicit.occmContext

    // The delay is read from configuration on every call and waited out before any disk is
    // inspected.
    configDao.getDuration(ConfigPaths.ASSIGN_DISKS_DELAY_INTERVAL) flatMap { assignDisksDelay =>
      Workflow.withDelay(assignDisksDelay)(FSuccess) flatMap { _ =>
        // Disk names are settled before the search, so the name passed to assignDisks is the same
        // one the ownership poll below looks for.
        diskOperations.monitorDisksFinalNames(zapiCredentials) flatMap { _ =>
          // Excluding disks already owned by nodeName keeps a disk assigned earlier from being
          // picked again.
          Workflow.monitor(zapiClient.describeDisks(zapiCredentials) map (_.find(disk => diskNameFunction(disk) && disk.position == "present" && disk.ownerNode != nodeName))) flatMap { disk =>
            zapiClient.assignDisks(zapiCredentials, AssignDisksRequest(nodeName, disk.name, pool)) flatMap { _ =>
              Workflow.monitor(zapiClient.describeDisks(zapiCredentials) map (_.find(existingDisk => existingDisk.name == disk.name && existingDisk.ownerNode == nodeName && diskNameFunction(existingDisk))),
                onTimeout = new RuntimeException(s"Timeout reached while waiting for disk ${disk.name} to be assigned to node $nodeName")) map { _ =>
                disk
              }
            }
          }
        }
      }
    }
  }

  /**
   * Curried: the first list fixes the target aggregate and optional mirror disks, the second
   * supplies the disk names. The ZAPI add is retried. The result is the aggregate name, not the
   * ZAPI response.
   */
  def addDisksToAggregate(aggregateName: String, mirrorDisks: Option[Seq[String]] = None)(diskNames: Seq[String]): Future[String] = {
    retryAction(GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval)(zapiClient.addDisksToAggregate(zapiCredentials, AddDisksToAggregateRequest(aggregateName, diskNames, mirrorDisks))) flatMap {
      _ =>
        // Data disks are confirmed before mirror disks. With no mirror disks, the fold yields
        // FSuccess straight away.
        validateDisksAddedToAggregate(diskNames, aggregateName) flatMap { _ =>
          mirrorDisks.fold[Future[String]](FSuccess) { mirrorDiskNames =>
            validateDisksAddedToAggregate(mirrorDiskNames, aggregateName).map(_ => Success)
          } map (_ => aggregateName)
        }
    }
  }

  /**
   * Checks run in order: root aggregate, then existence, then no volumes. A root aggregate is
   * refused even when other checks would fail too. The matching response is returned for later
   * steps.
   */
  def deleteAggregateValidation(aggregateName: String, aggregates: Seq[AggregateResponse]): AggregateResponse = {
    if (aggregates.filter(_.isRoot).map(_.name).contains(aggregateName)) {
      throw new BadRequestException(s"Aggregate $aggregateName is a root aggregate and cannot be deleted")
    }

    val aggregate: AggregateResponse = aggregates.find(_.name == aggregateName).getOrElse(throw new BadRequestException(s"Aggregate $aggregateName does not exist"))

    if (aggregate.volumes.nonEmpty) {
      throw new BadRequestException(s"Aggregate $aggregateName has volumes and cannot be deleted")
    }

    aggregate
  }

  /**
   * Returns the ZAPI response only after polling sees the aggregate in the offline state.
   */
  def offlineAggregate(aggregateName: String): Future[String] = {
    logger.info(s"Setting aggregate $aggregateName from $workingEnvironment to offline")

    zapiClient.offlineAggregate(zapiCredentials, aggregateName) flatMap { aggregate =>
      Workflow.monitor(zapiClient.describeAggregates(zapiCredentials) map (_.find(agg => agg.name == aggregateName && agg.state == AggregateState.offline.toString))) map { _ =>
        aggregate
      }
    }
  }

  /**
   * Unlike offlineAggregate, this does not poll for the aggregate's disappearance; the future
   * completes with the ZAPI call.
   */
  def deleteAggregate(aggregateName: String): Future[String] = {
    logger.info(s"Deleting aggregate $aggregateName of $workingEnvironment")

    zapiClient.deleteAggregate(zapiCredentials, aggregateName)
  }

  /**
   * Only ONTAP-encrypted aggregates produce work. An audit record lists the encryption key id and
   * the key manager IPs, joined with ", ", so the key can be removed from the managers by hand.
   * Other encryption types return FSuccess.
   */
  def auditKeysToBeDeleted(aggregate: AggregateResponse): Future[String] = {
    if (aggregate.encryptionType == AggregateResponse.EncryptionType.ontapEncrypted.toString) {
      zapiClient.describeKeyManagers(zapiCredentials).map(_.map(_.keyManagerIpAddress)) flatMap { ips =>
        auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Manually delete encryption key id from the key managers", status = status2String(AuditActionStatus.Success), actionParameters = Option(JsObject(Map("Encryption Key Id" -> JsString(aggregate.encryptionKeyId.get), "Key Managers IPs" -> JsString(ips.mkString(", ")))).toString)))
      }
    } else {
      FSuccess
    }

  }

  /**
   * Adding disks allows one fewer than creation. With a maximum of 6, creation accepts 1 to 6
   * disks and adding accepts 1 to 5. Zero or negative counts are always rejected.
   */
  def validateAggregateNumberOfDisk(numberOfDisks: Int, isAddDisksAction: Boolean = false): Unit = {
    val allowedNumberOfDisks = if (isAddDisksAction) CapacityConstants.maxDisksPerAggregate - 1 else CapacityConstants.maxDisksPerAggregate
    if (numberOfDisks < 1 || numberOfDisks > allowedNumberOfDisks) {
      throw new BadRequestException(s"Allowed number of disks is 1 to $allowedNumberOfDisks")
    }
  }

  /**
   * The duplicate check runs before the format check. The pattern requires a lowercase letter
   * first, then lowercase letters, digits or underscores, so "aggr_1" passes and "Aggr1" or
   * "1aggr" fail.
   */
  def validateAggregateName(aggregateName: String, existingAggregates: Seq[AggregateResponse]): Unit = {
    if (existingAggregates.exists(_.name == aggregateName)) {
      throw new BadRequestException(s"Aggregate name $aggregateName already exists")
    }

    if (!aggregateName.matches("[a-z][a-z0-9_]*")) {
      throw new BadRequestException("Aggregate name must start with an alphabetic character and contain only numbers, lowercase letters or underscore and be 150 or fewer characters in length.")
    }
  }

  /**
   * The limits are fetched first. Then, inside findAndReserve, pending state is merged with the
   * existing aggregates before checking. A rejected request throws before reserveAggregateCreation
   * runs, so nothing is recorded. Example: 3 TiB in use plus 4 disks of 512 GiB gives 5 TiB, which
   * fails against a 4 TiB limit. The requested disk size is returned.
   */
  def reserveAggregateCreation(aggregateName: String, numberOfDisks: Int, diskSize: Capacity, existingAggregates: Seq[AggregateResponse]): Future[Capacity] = {
    for (
      maxCapacity <- ontapCapacityLimit();
      maxAllowedDisksPerInstance <- maxAllowedDisksPerInstance();
      _ <- capacityStateUpdater.findAndReserve(weId) { state: VsaOngoingState =>
        val updatedAggregates = state.updatedAggregates(existingAggregates.map(AggregateInfo.fromVsaAggregateResponse(_, workingEnvironment.isAwsHa)))
        if (AggregateInfo.currentCapacity(updatedAggregates) + (diskSize * numberOfDisks) > maxCapacity) {
          throw new BadRequestException(s"Cannot create aggregate since capacity limit of: $maxCapacity will be exceeded")
        }
        if (numberOfDisks > capacityHelper.maxDisksAllowedToAddToInstance(updatedAggregates, maxAllowedDisksPerInstance)) {
          throw new BadRequestException(s"Cannot create aggregate since instance disk limit of: $maxAllowedDisksPerInstance will be exceeded")
        }
        state.reserveAggregateCreation(aggregateName, numberOfDisks, diskSize)
      }
    ) yield diskSize
  }

  /**
   * Unlike creation, the disk size comes from the existing aggregate, not the request, and the
   * per-aggregate disk limit is checked as well. The closure returns the aggregate, so the yield
   * gives its disk size.
   */
  def reserveAggregateForAddDisks(aggregateName: String, numberOfDisks: Int, existingAggregates: Seq[AggregateResponse]): Future[Capacity] = {
    for (
      maxCapacity <- this.ontapCapacityLimit();
      maxAllowedDisksPerInstance <- maxAllowedDisksPerInstance();
      reservedAggregate <- capacityStateUpdater.findAndReserve(weId) { state: VsaOngoingState =>
        val updatedAggregates = state.updatedAggregates(existingAggregates.map(AggregateInfo.fromVsaAggregateResponse(_, workingEnvironment.isAwsHa)))
        val aggregate: AggregateInfo = updatedAggregates.find(_.name == aggregateName).getOrElse(throw new BadRequestException(s"Aggregate $aggregateName does not exist"))

        validateMaxNumberOfDisksPerAggregate(aggregate, numberOfDisks)

        if (AggregateInfo.currentCapacity(updatedAggregates) + (aggregate.diskSize * numberOfDisks) > maxCapacity) {
          throw new BadRequestException(s"Capacity limit $maxCapacity was already met")
        }
        if (numberOfDisks > capacityHelper.maxDisksAllowedToAddToInstance(updatedAggregates, maxAllowedDisksPerInstance)) {
          throw new BadRequestException(s"Cannot extend aggregate since instance disk limit of: $maxAllowedDisksPerInstance will be exceeded")
        }

        state.reserveAggregateExtension(aggregateName, numberOfDisks, aggregate.diskSize)
        aggregate
      }
    ) yield reservedAggregate.diskSize
  }

  /**
   * Synchronous lookup over the given responses only; no pending reservation state is consulted.
   */
  def aggregate(aggregateName: String, existingAggregates: Seq[AggregateResponse]): AggregateInfo = {
    existingAggregates.find(_.name == aggregateName).map(AggregateInfo.fromVsaAggregateResponse(_, workingEnvironment.isAwsHa)).getOrElse(throw new BadRequestException(s"Aggregate $aggregateName does not exist"))
  }

  /**
   * Polls until every named disk reports this aggregate and position "data". An empty name list is
   * satisfied at once, because forall over nothing is true.
   */
  def validateDisksAddedToAggregate(diskNames: Seq[String], aggregateName: String): Future[Boolean] = {
    Workflow.monitorTrue(zapiClient.describeDisks(zapiCredentials) map { disks =>
      diskNames.forall { diskName =>
        disks.exists(disk => disk.name == diskName && disk.aggregateName == aggregateName && disk.position == "data")
      }
    })
  }

  /**
   * Waits for the mirrored flag on the aggregate first, then for the mirror disks to show up as
   * its data disks.
   */
  def validateAggregateMirrored(mirrorDiskNames: Seq[String], aggregateName: String): Future[String] = {
    Workflow.monitor(zapiClient.describeAggregates(zapiCredentials) map (_.find(agg => agg.name == aggregateName
      && agg.mirrored
    ))) flatMap (_ => validateDisksAddedToAggregate(mirrorDiskNames, aggregateName).map(_ => Success))
  }

  /**
   * Creation is followed by waiting for the online state, then for the data disks, then for
   * mirroring if mirror disks were given. The ZAPI create response is returned.
   */
  def createAggregate(aggregateName: String, ontapEncryption: Boolean = false, mirrorDisks: Option[Seq[String]] = None)(diskNames: Seq[String]): Future[String] = {
    logger.info(s"Starting to create aggregate $aggregateName with disks $diskNames in $workingEnvironment")

    val result = zapiClient.createAggregate(zapiCredentials, CreateAggregateRequest(aggregateName, diskNames, ontapEncryption, mirrorDisks)) flatMap { aggr =>
      Workflow.monitor(zapiClient.describeAggregates(zapiCredentials) map (_.find(agg => agg.name == aggregateName && agg.state == AggregateState.online.toString))) flatMap { _ =>
        validateDisksAddedToAggregate(diskNames, aggregateName) flatMap { _ =>
          mirrorDisks.fold[Future[String]](FSuccess) { mirrorDiskNames =>
            validateAggregateMirrored(mirrorDiskNames, aggregateName)
          } map { _ =>
            aggr
          }
        }
      }
    }
    // andThen only logs on success. The returned future keeps the original outcome, including
    // failures.
    result.andThen { case scala.util.Success(_) => logger.info(s"Successful creating aggregate $aggregateName with disks $diskNames, ontap encryption: $ontapEncryption in $workingEnvironment") }
  }

  /**
   * The main SVM name is looked up on each call. Success waits until the SVM lists the aggregate
   * among its allowed aggregates.
   */
  def addAggregateToSvm(aggregateName: String): Future[String] = {
    import ZapiOperations.toZapiOperationsHelper

    for {
      svmName <- zapiClient.mainSvmName(zapiCredentials)
      addAggregateToSvm <- zapiClient.addSvmAggregates(zapiCredentials, AddSvmAggregatesRequest(svmName, Seq(aggregateName)))
      _ <- Workflow.monitor(zapiClient.describeSvm(zapiCredentials, svmName) map (_.find(_.allowedAggregates.contains(aggregateName))))
    } yield {
      Success
    }
  }

  /**
   * clean runs after the action completes, whether it succeeded or failed. andThen passes the
   * action's own result through unchanged.
   */
  def clearReservation(aggregateActionF: Future[String]): Future[String] = {
    aggregateActionF andThen { case _ => capacityStateUpdater.clean(weId) }
  }

  def validateAwsEncryptionKeyValid(): Future[String]

}

object AggregateFlowExecutor {

  val DEFAULT_DATA_AGGR = "aggr1"

}
