/*
 * Plans, validates and runs SnapMirror replication between two working environments. Each
 * environment is looked up by public id and turned into a type, a name, a cluster name and ZAPI
 * credentials, with VSA records tried before on-prem ones. For each request a replication object
 * is built: its constructor resolves both ends and computes the SnapMirror endpoints, `validate`
 * runs its checks as futures and hands back the same object, and `replicate` then peers the
 * clusters, peers the SVMs, creates a data-protection destination volume and sets up the
 * relationship, recording the result. The intercluster LIF query tells callers which addresses
 * each side can use, narrowed to peer-active addresses when the clusters are already peered.
 */
package com.soltevo.oncloud.snapmirror

import com.soltevo.oncloud.capacity.{AggregateChooser, CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.operations.volumes.{GeneralVolumeOperations, OnPremVolumeOperations, VsaVolumeOperations}
import com.soltevo.oncloud.operations.volumes.strategies._
import com.soltevo.oncloud.replication.ReplicationOperations
import com.soltevo.oncloud.rest.replication._
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.StorageEfficiencyPreferences
import com.soltevo.oncloud.common.storage.CapacityUnits
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.replication.ReplicationOperationsImpl
import com.soltevo.oncloud.rest.replication.model.ReplicationStatusResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterPeerHealthResponse, Lif, LifRole, LifStatus, SnapMirrorEndPoint, SnapMirrorFilter, SnapMirrorRelationshipStatus, SnapMirrorRequest, SnapMirrorResponse, SnapMirrorVolumeEndPoint, SvmPeerResponse, VolumeSecurityStyle, VolumeState, VolumeType, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.snapmirror.ReplicationSetup.{ClusterPeerByNameNotFound, DestinationAggregateInsufficientCapacity, DestinationAggregateNotFound, InterClusterLifsNotFound, SnapMirrorEndpoints, SnapMirrorSourceVolumeNotFound, WorkingEnvironmentInfo}
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.WorkingEnvironmentType
import com.soltevo.oncloud.zapi.ZapiOperations

import scala.concurrent.Future

/**
 * Brings together the validation and peering/SnapMirror step traits with DAO access and logging.
 * The nested replication classes read DAOs and `zapiClient` through this enclosing instance.
 */
trait ReplicationSetup extends ValidateReplicationSetup with ClusterPeeringSetup with SvmPeeringSetup
  with SnapMirrorSetup with Persistence.DaoFactory with Loggable {

  /**
   * Used by `BaseReplication.replicate` to record every replication attempt, whether it succeeds
   * or fails.
   */
  val actionRecorder: ActionRecorder

  /**
   * Building `OnPremReplication` runs synchronous DAO lookups, so an unknown working environment
   * throws here before any Future is returned.
   */
  def validateOnpremReplication(request: CreateReplicationRequestToOnPrem): Future[OnPremReplication] = {
    new OnPremReplication(request).validate
  }

  /**
   * The VSA path keeps the base validation only and has no destination-aggregate capacity check.
   */
  def validateVsaReplication(request: CreateReplicationRequestToVsa): Future[BaseReplication] = {
    new VsaReplication(request).validate
  }

  /**
   * All four lookups start before the for-comprehension, so the LIF queries and the peering-state
   * query run concurrently. The comprehension only waits for their results. Unknown ids make
   * `clusterNameAndCredentials` throw synchronously rather than fail the Future.
   */
  def replicationInterClusterLifs(workingEnvPublicId: String, peerWorkingEnvPublicId: String): Future[ReplicationInterClusterLifs] = {
    val workingEnvironmentInfo = clusterNameAndCredentials(workingEnvPublicId)
    val peerWorkingEnvironmentInfo = clusterNameAndCredentials(peerWorkingEnvPublicId)
    val interClusterLifsF = interClusterLifs(workingEnvironmentInfo.credentials, workingEnvironmentInfo.workingEnvironmentName)
    val peerInterClusterLifsF = interClusterLifs(peerWorkingEnvironmentInfo.credentials, peerWorkingEnvironmentInfo.workingEnvironmentName)
    val isPeerExistF = existentClustersPeeringState(workingEnvironmentInfo.credentials,
      peerWorkingEnvironmentInfo.credentials,
      workingEnvironmentInfo.clusterName,
      peerWorkingEnvironmentInfo.clusterName)
    for {
      isClustersPeeredAndAvailable <- isPeerExistF.map(_.isClustersPeeredAndAvailable)
      interClusterLifs <- interClusterLifsF
      peerInterClusterLifs <- peerInterClusterLifsF
      replicationInterClusterLifs <- {
        if (isClustersPeeredAndAvailable) {
          // Each side is asked how it sees the other cluster. Both calls start together, before
          // either is awaited.
          val sourceClusterPeerF = zapiClient.describeClusterPeerByClusterName(workingEnvironmentInfo.credentials, peerWorkingEnvironmentInfo.clusterName)
          val destClusterPeerF = zapiClient.describeClusterPeerByClusterName(peerWorkingEnvironmentInfo.credentials, workingEnvironmentInfo.clusterName)

          // Because it is called inside a for-comprehension value binding (a `map`), the throw
          // becomes a failed Future carrying `ClusterPeerByNameNotFound`, not an exception on the
          // caller's thread.
          def throwClusterPeerByNameNotFound(clusterName: String, peerClusterName: String): Nothing = {
            logger.error("Failed calculate replication inter cluster lifs: cluster peer health is available and valid however cluster peer by name return empty. parameters : " +
              s"\n source inter cluster lifs: ${interClusterLifs.mkString(",")} \n dest intercluster lifs: ${peerInterClusterLifs.mkString(",")}")
            throw ClusterPeerByNameNotFound(workingEnvironmentInfo.workingEnvironmentName, clusterName, peerClusterName)
          }

          // Only the LIFs that the peer cluster sees as active addresses are usable for replication
          for {
            sourceClusterPeer <- sourceClusterPeerF
            destClusterPeer <- destClusterPeerF
            sourcePeerActiveAddresses = sourceClusterPeer.map(peer => peer.activeAddresses)
              .getOrElse(throwClusterPeerByNameNotFound(workingEnvironmentInfo.clusterName, peerWorkingEnvironmentInfo.clusterName))
            destPeerActiveAddresses = destClusterPeer.map(peer => peer.activeAddresses)
              .getOrElse(throwClusterPeerByNameNotFound(peerWorkingEnvironmentInfo.clusterName, workingEnvironmentInfo.clusterName))
            sourceReplicationInterClusterLif =
              interClusterLifs
                .filter { interClusterLif => destPeerActiveAddresses.contains(interClusterLif.address) }
                .map(lif => ReplicationInterClusterLif(lif, isClustersPeeredAndAvailable))
            destReplicationInterClusterLif =
              peerInterClusterLifs
                .filter { interClusterLif => sourcePeerActiveAddresses.contains(interClusterLif.address) }
                .map(lif => ReplicationInterClusterLif(lif, isClustersPeeredAndAvailable))
          } yield ReplicationInterClusterLifs(sourceReplicationInterClusterLif, destReplicationInterClusterLif)
        } else {
          // When the clusters are not peered and available, every up intercluster LIF on both
          // sides is returned unfiltered, built with the single-argument constructor.
          Future {
            ReplicationInterClusterLifs(interClusterLifs.map(lif => ReplicationInterClusterLif(lif)),
              peerInterClusterLifs.map(lif => ReplicationInterClusterLif(lif)))
          }
        }
      }
    } yield replicationInterClusterLifs
  }

  /**
   * Keeps only LIFs whose role is intercluster and whose status is up.
   */
  def interClusterLifs(credentials: ZapiCredentials, workingEnvironmentName: String): Future[Seq[Lif]] = {
    zapiClient.describeLifs(credentials).map { lifs =>
      lifs.collect {
        case lif if (lif.role == LifRole.intercluster
          && lif.status == LifStatus.up) => lif
      }
    }.filter(_.nonEmpty).recover {
      case e: NoSuchElementException => throw new InterClusterLifsNotFound(workingEnvironmentName)
    }
  }

  /**
   * Lists the cron schedules on the environment's cluster, each wrapped as a
   * `ReplicationSchedule`.
   */
  def cronJobSchedules(workingEnvironmentId: String): Future[Seq[ReplicationSchedule]] = {
    val workingEnvironmentInfo = clusterNameAndCredentials(workingEnvironmentId)
    zapiClient.describeCronJobSchedules(workingEnvironmentInfo.credentials).map(schedules => schedules.map(ReplicationSchedule(_)))
  }

  /**
   * The volume must exist on the working environment's cluster and be online. `side` ("Source",
   * "Destination") and `action` (the replication verb) name the volume in the error.
   */
  def verifyVolumeIsOnline(workingEnvPublicId: String, svmName: String, volumeName: String, side: String, action: String): Future[String] =
    for {
      info <- Future.tryInFuture(clusterNameAndCredentials(workingEnvPublicId))
      volume <- ZapiOperations.toZapiOperationsHelper(zapiClient).volume(info.credentials, svmName, Some(volumeName))
    } yield volume match {
      case None =>
        throw new BadRequestException(s"$side volume $volumeName was not found on SVM $svmName of ${info.workingEnvironmentName}")
      case Some(vol) if vol.state != VolumeState.online =>
        throw new BadRequestException(s"$side volume $volumeName must be online to $action the replication")
      case _ => Success()
    }

  /**
   * The replication whose destination is the given volume, with both sides resolved to working
   * environments, as the status listing reports it.
   */
  def snapMirrorRelationship(destinationWorkingEnvPublicId: String, svmName: String, volumeName: String): Future[ReplicationStatusResponse] =
    new ReplicationOperationsImpl().status(destinationWorkingEnvPublicId).map { statuses =>
      statuses.find { status =>
        status.destination.workingEnvironmentId == destinationWorkingEnvPublicId &&
          status.destination.svmName == svmName && status.destination.volumeName == volumeName
      }.getOrElse(throw new ResourceNotFoundException(s"No replication to volume $volumeName of SVM $svmName was found"))
    }

  /**
   * The source working environment of the replication to the given destination volume must be on.
   */
  def validateSnapmirrorSourceIsOn(destinationWorkingEnvPublicId: String, destination: SnapMirrorVolumeEndPoint): Future[String] =
    snapMirrorRelationship(destinationWorkingEnvPublicId, destination.svmName, destination.volumeName).map { relationship =>
      if (relationship.source.workingEnvironmentStatus != WorkingEnvironmentStatus.ON.toString)
        throw new BadRequestException(s"The source working environment ${relationship.source.clusterName} of the replication is " +
          s"${relationship.source.workingEnvironmentStatus}: it must be ON")
      Success()
    }

  /**
   * The destination cluster must hold a relationship to the given volume, looked up by the
   * destination endpoint alone.
   */
  def verifySnapMirrorExistsOnlyByDest(destinationWorkingEnvPublicId: String, svmName: String, volumeName: String): Future[String] =
    for {
      info <- Future.tryInFuture(clusterNameAndCredentials(destinationWorkingEnvPublicId))
      relationships <- zapiClient.describeSnapMirrors(info.credentials)
    } yield {
      if (!relationships.exists(r => r.destVolumeEndpoint.svmName == svmName && r.destVolumeEndpoint.volumeName == volumeName))
        throw new BadRequestException(s"No SnapMirror relationship to volume $volumeName of SVM $svmName exists on ${info.workingEnvironmentName}")
      Success()
    }

  /**
   * A reverse needs the relationship from the request's source to its destination to exist on the
   * destination cluster, healthy and idle. Yields what `reverseReplication` acts on.
   */
  def validateVsaReverseReplication(request: ReverseReplicationRequest): Future[(ReplicationSetup, ReverseReplicationRequest)] =
    existingRelationship(request).map { relationship =>
      if (!relationship.isHealthy)
        throw new BadRequestException(s"The replication to volume ${request.destinationVolumeName} is not healthy" +
          relationship.unhealthyReason.fold("")(reason => s": $reason"))
      if (!relationship.relationshipStatus.contains(SnapMirrorRelationshipStatus.idle))
        throw new BadRequestException(s"The replication to volume ${request.destinationVolumeName} is not idle")
      (this, request)
    }

  private def existingRelationship(request: ReverseReplicationRequest): Future[SnapMirrorResponse] =
    for {
      destination <- Future.tryInFuture(clusterNameAndCredentials(request.destinationWorkingEnvironmentId))
      relationships <- zapiClient.describeSnapMirrorsWithFilter(destination.credentials, SnapMirrorFilter(request.sourceSvmName, request.destinationSvmName))
    } yield relationships.find { r =>
      r.sourceVolumeEndpoint.volumeName == request.sourceVolumeName && r.destVolumeEndpoint.volumeName == request.destinationVolumeName
    }.getOrElse(throw new ResourceNotFoundException(s"No replication from volume ${request.sourceVolumeName} to volume ${request.destinationVolumeName} was found"))

  /**
   * Makes the destination the source: the request's source cluster gets a relationship from the
   * destination volume back to the source volume, with the policy, schedule, type and transfer
   * rate of the existing one, and resyncs it.
   */
  def reverseReplication(request: ReverseReplicationRequest): Future[String] = {
    for {
      relationship <- existingRelationship(request)
      source <- Future.tryInFuture(clusterNameAndCredentials(request.sourceWorkingEnvironmentId))
      destination = clusterNameAndCredentials(request.destinationWorkingEnvironmentId)
      _ <- zapiClient.createSnapMirror(source.credentials, SnapMirrorRequest(
        destEndPoint = SnapMirrorEndPoint(source.clusterName, request.sourceSvmName, request.sourceVolumeName),
        sourceEndPoint = SnapMirrorEndPoint(destination.clusterName, request.destinationSvmName, request.destinationVolumeName),
        schedule = relationship.schedule,
        policy = relationship.policy,
        relationshipType = relationship.relationshipType,
        maxTransferRate = Some(relationship.maxTransferRate.convertTo(CapacityUnits.KB).size.toInt)))
      _ <- zapiClient.resyncSnapMirror(source.credentials, SnapMirrorVolumeEndPoint(request.sourceSvmName, request.sourceVolumeName))
    } yield Success()
  }

  /**
   * Both lookups are `def`s, so the on-prem DAO is queried only when the VSA lookup returns None.
   * A VSA uses its own name as both working environment name and cluster name, while on-prem keeps
   * a separate cluster name. If neither lookup matches, it throws synchronously instead of
   * returning None.
   */
  def clusterNameAndCredentials(workingEnvPublicId: String) = {
    def vsaCredentials = makeVsaWorkingEnvironmentDao.getByPublicId(workingEnvPublicId).map { vsa =>
      WorkingEnvironmentInfo(WorkingEnvironmentType.VSA, vsa.name, vsa.name, vsa.zapiCredentials)
    }

    def onPremCredentials = makeOnPremWorkingEnvironmentDao.getByPublicId(workingEnvPublicId).map { onPrem =>
      WorkingEnvironmentInfo(WorkingEnvironmentType.ON_PREM, onPrem.name, onPrem.clusterName, onPrem.zapiCredentials)
    }

    vsaCredentials orElse onPremCredentials getOrElse {
      throw new ResourceNotFoundException(s"Could not find working environment with id $workingEnvPublicId")
    }
  }

  /**
   * Construction is eager: the destination lookup and the capacity-check Future below both start
   * when the object is created. `request` must stay a `def`, because the `BaseReplication`
   * initializer reads it to fill `sourceWEInfo` before this class body runs, and a `val` here
   * would still be null at that point.
   */
  class OnPremReplication(onPremRequest: CreateReplicationRequestToOnPrem) extends BaseReplication {
    def request = onPremRequest.replicationRequest
    val onPremVolumeOperations = new OnPremVolumeOperations

    /**
     * The destination must be an on-prem record, otherwise construction throws
     * `ResourceNotFoundException`.
     */
    val destOnPrem = makeOnPremWorkingEnvironmentDao.getByPublicId(request.destinationWorkingEnvironmentId)
      .getOrElse(throw new ResourceNotFoundException(s"OnPrem working environment with id ${request.destinationWorkingEnvironmentId} not found"))

    val volumeDetails = onPremRequest.replicationVolume

    /**
     * Resolved again through the shared lookup to get the cluster name used in the endpoints,
     * which may differ from the working environment name.
     */
    val destinationWEInfo = clusterNameAndCredentials(request.destinationWorkingEnvironmentId)

    val destinationWorkingEnvironmentName: String = destinationWEInfo.workingEnvironmentName

    val destinationCredentials: ZapiCredentials = destinationWEInfo.credentials

    val destinationWorkingEnvironmentType = WorkingEnvironmentType.ON_PREM

    /**
     * Source and destination SVMs and volumes come from the request, and cluster names come from
     * the resolved environments. `sourceWEInfo` is already set because trait initializers run
     * before this body.
     */
    val snapMirrorEndpoints = SnapMirrorEndpoints(
      sourceClusterName = sourceWEInfo.clusterName,
      sourceSvmName = volumeDetails.sourceSvmName,
      sourceVolumeName = volumeDetails.sourceVolumeName,
      destinationClusterName = destinationWEInfo.clusterName,
      destinationSvmName = volumeDetails.destinationSvmName,
      destinationVolumeName = volumeDetails.destinationVolumeName
    )

    // A thick provisioned source volume must fit into the available capacity of the destination aggregate
    val aggregateHasEnoughCapacityValidation = for {
      // A missing source volume fails this Future with `SnapMirrorSourceVolumeNotFound`, thrown
      // inside `map`.
      sourceVolume <- ZapiOperations.toZapiOperationsHelper(zapiClient).volume(sourceWEInfo.credentials, snapMirrorEndpoints.sourceSvmName, Some(snapMirrorEndpoints.sourceVolumeName))
        .map(_.getOrElse(throw new SnapMirrorSourceVolumeNotFound(sourceWEInfo.workingEnvironmentName, snapMirrorEndpoints.sourceVolumeName)))
      // The aggregate is matched by exact name among all aggregates on the destination cluster. If
      // none matches, the check fails with `DestinationAggregateNotFound`.
      destinationAggregate <- zapiClient.describeAggregates(destinationWEInfo.credentials)
        .map(_.find(_.name == volumeDetails.destinationAggregateName)
          .getOrElse(throw new DestinationAggregateNotFound(destinationWEInfo.workingEnvironmentName, volumeDetails.destinationAggregateName)))
      _ <- {
        // Only thick volumes are checked. Example: a thick 100 GB source against an aggregate with
        // 80 GB available fails, while a thin source passes whatever the available capacity.
        if (!sourceVolume.thinProvisioning && destinationAggregate.availableCapacity < sourceVolume.sizeTotal) {
          Future.failed(new DestinationAggregateInsufficientCapacity(destinationWEInfo.workingEnvironmentName,
            volumeDetails.destinationAggregateName, destinationAggregate.availableCapacity, sourceVolume.sizeTotal))
        } else {
          com.soltevo.oncloud.futures.FSuccess
        }
      }
    } yield com.soltevo.oncloud.futures.Success

    /**
     * The capacity check is awaited first, so the base checks start only after it succeeds. The
     * override still yields `this`, which lets `validateOnpremReplication` return the concrete
     * type.
     */
    override def validate = {
      for {
        check1 <- aggregateHasEnoughCapacityValidation
        check2 <- super.validate
      } yield this
    }

    /**
     * The on-prem volume is created directly in the aggregate named in the request.
     */
    def createTheVolume(storageRequest: StorageRequest) = {
      onPremVolumeOperations.createAction(destOnPrem, storageRequest, volumeDetails.destinationAggregateName)
    }
  }

  /**
   * Always uses the VSA's own name as the destination cluster name and its `svmName` as the
   * destination SVM. Any destination SVM in the request is not used.
   */
  class VsaReplication(vsaRequest: CreateReplicationRequestToVsa) extends BaseReplication {
    def request = vsaRequest.replicationRequest

    val vsaVolumeOperations = new VsaVolumeOperations
    val destVsaWorkingEnvironmentId = request.destinationWorkingEnvironmentId
    /**
     * Throws `ResourceNotFoundException` at construction if the destination id does not match a
     * VSA record.
     */
    val destVsa = makeVsaWorkingEnvironmentDao.getByPublicId(destVsaWorkingEnvironmentId)
      .getOrElse(throw new ResourceNotFoundException(s"Vsa working environment with id $destVsaWorkingEnvironmentId not found"))

    val destinationWorkingEnvironmentName: String = destVsa.name
    val destinationCredentials: ZapiCredentials = destVsa.zapiCredentials
    val destinationWorkingEnvironmentType = WorkingEnvironmentType.VSA

    val volumeDetails = vsaRequest.replicationVolume

    val snapMirrorEndpoints = SnapMirrorEndpoints(
      sourceClusterName = sourceWEInfo.clusterName,
      sourceSvmName = volumeDetails.sourceSvmName,
      sourceVolumeName = volumeDetails.sourceVolumeName,
      destinationClusterName = destVsa.name,
      destinationSvmName = destVsa.svmName,
      destinationVolumeName = volumeDetails.destinationVolumeName
    )

    /**
     * Advanced mode chooses the manual approval strategy, and any other mode chooses the automatic
     * one. Both get the same aggregate and approved disk count.
     */
    def capacityApproval(aggregate: String, numOfApprovedDisks: Int): CapacityStrategy =
      if (volumeDetails.advancedMode) {
        new ManualApprovalStrategy(aggregate, numOfApprovedDisks)
      } else {
        new AutomaticApprovalStrategy(aggregate, numOfApprovedDisks)
      }

    /**
     * Volume creation, including any disk additions up to the approved count, goes through the
     * chosen strategy against the destination VSA.
     */
    def createTheVolume(storageRequest: StorageRequest) = {
      capacityApproval(volumeDetails.destinationAggregateName, volumeDetails.numOfDisksApprovedToAdd)
        .execute(destVsa, storageRequest)
    }
  }

  /**
   * Shared validation and replication flow for both destination types. The abstract `val`s are
   * filled in by subclass bodies, which run after this trait's initializers, so initializers here
   * must read only `request` and `sourceWEInfo`, never the abstract members.
   */
  trait BaseReplication {
    def request: ReplicationRequest

    /**
     * Resolved once at construction. An unknown source id throws synchronously from the subclass
     * constructor.
     */
    val sourceWEInfo = clusterNameAndCredentials(request.sourceWorkingEnvironmentId)

    val sourceCredentials = sourceWEInfo.credentials

    val sourceWorkingEnvironmentType = sourceWEInfo.workingEnvironmentType

    val sourceWorkingEnvironmentName = sourceWEInfo.workingEnvironmentName

    val destinationCredentials: ZapiCredentials

    val snapMirrorEndpoints: SnapMirrorEndpoints

    val destinationWorkingEnvironmentType: WorkingEnvironmentType

    val destinationWorkingEnvironmentName: String

    def createTheVolume(storageRequest: StorageRequest): Future[String]

    /**
     * Each step waits for the previous one, and the first failure skips every later step. On
     * success the result is the destination working environment name.
     */
    def replicate: Future[String] = {
      val snapMirrorSetupF = for {
        _ <- clusterPeering(
          sourceZapiCreds = sourceCredentials,
          destinationZapiCreds = destinationCredentials,
          sourceClusterName = snapMirrorEndpoints.sourceClusterName,
          sourceInterClusterLifIps = request.sourceInterclusterLifIps,
          destinationClusterName = snapMirrorEndpoints.destinationClusterName,
          destinationInterClusterLifIps = request.destinationInterclusterLifIps)

        _ <- svmPeering(sourceCredentials, destinationCredentials, snapMirrorEndpoints)
        _ <- createDestinationVolume
        _ <- establishSnapMirror(sourceCredentials, destinationCredentials, snapMirrorEndpoints, request.policyName, request.scheduleName, request.maxTransferRate)
      } yield destinationWorkingEnvironmentName
      // Runs on both outcomes: `cause.failed.toOption` is `Some(error)` on failure and `None` on
      // success. The original Future is returned rather than the `andThen` result, so callers
      // neither wait for recording nor see recorder errors.
      snapMirrorSetupF.andThen { case cause =>
        actionRecorder.createReplication(sourceWorkingEnvironmentType.toString, sourceWorkingEnvironmentName, request.sourceWorkingEnvironmentId,
          destinationWorkingEnvironmentType.toString,
          destinationWorkingEnvironmentName, request.destinationWorkingEnvironmentId,
          snapMirrorEndpoints.sourceSvmName, snapMirrorEndpoints.sourceVolumeName,
          snapMirrorEndpoints.destinationVolumeName, cause.failed.toOption)
      }
      snapMirrorSetupF
    }

    /**
     * Sizes the destination from the source: capacity is the source's total size, the initial size
     * is its used size, and thin provisioning, language and security style are copied. The volume
     * is created as a DP volume with no snapshot policy, an export policy "none" with no rules,
     * and efficiency preferences set to false.
     */
    def createDestinationVolume: Future[String] = {
      logger.info("About to create destination volume")
      for {
        sourceVolume <- ZapiOperations.toZapiOperationsHelper(zapiClient).volume(sourceCredentials, snapMirrorEndpoints.sourceSvmName, Some(snapMirrorEndpoints.sourceVolumeName))
          .map(_.getOrElse(throw SnapMirrorSourceVolumeNotFound(sourceWorkingEnvironmentName, snapMirrorEndpoints.sourceVolumeName)))
        storageRequest = new StorageRequest(
          volumeName = snapMirrorEndpoints.destinationVolumeName,
          capacity = sourceVolume.sizeTotal,
          svmName = snapMirrorEndpoints.destinationSvmName,
          snapshotPolicy = "none",
          nfsProtocolInfo = Some(GeneralVolumeOperations.ExportPolicyInfo("none", Seq.empty)),
          cifsProtocolInfo = None,
          enableThinProvisioning = sourceVolume.thinProvisioning,
          prefs = StorageEfficiencyPreferences(snapMirrorEndpoints.destinationVolumeName, false, false),
          initialVolumeSize = sourceVolume.usedSize,
          ontapVolumeType = VolumeType.dp,
          languageCode = Some(sourceVolume.languageCode),
          securityStyle = Some(VolumeSecurityStyle.withName(sourceVolume.securityStyle))
        )
        // Delegates to the subclass: on-prem creates the volume directly, while VSA goes through a
        // capacity-approval strategy.
        _ <- createTheVolume(storageRequest)
      } yield {
        logger.info("Destination volume created successfully")
        com.soltevo.oncloud.futures.Success
      }
    }

    /**
     * The checks run one after another and stop at the first failure. Transfer rate is checked
     * first, then that the source volume is online, then the SnapMirror request as a whole.
     */
    def validate: Future[BaseReplication] = {
      import ReplicationOperations._
      for {
        _ <- validateMaxTransferRate(request.maxTransferRate)
        _ <- verifySourceVolumeIsOnline(sourceCredentials, snapMirrorEndpoints, sourceWEInfo.workingEnvironmentName)
        _ <- validateSnapMirrorRequest(sourceCredentials, destinationCredentials, snapMirrorEndpoints, sourceWorkingEnvironmentType, destinationWorkingEnvironmentType, request.policyName)
      } yield this
    }
  }

}

object ReplicationSetup {

  /**
   * Every replication error shares this `RuntimeException` base, and its message is written for
   * the end user.
   */
  class SnapMirrorException(message: String) extends RuntimeException(message)

  case class InterClusterLifsNotFound(weName: String)
    extends SnapMirrorException(s"Could not find an intercluster LIF to use for a cluster peer relationship in the working environment ${weName}.")

  case class ClusterPeerByNameNotFound(weName: String, clusterName: String, peerClusterName: String)
    extends SnapMirrorException(s"Failed calculate replication inter cluster lifs for working environment ${weName}. Cluster peer health is available and valid between ${clusterName} and" +
      s" peer cluster ${peerClusterName} however cluster peer by name return empty.")

  case class SnapMirrorSourceVolumeNotFound(weName: String, sourceVolume: String)
    extends SnapMirrorException(s"Could not find the source volume ${sourceVolume} in working environment ${weName}. Make sure the source volume exists and then try again.")

  case class DestinationAggregateNotFound(weName: String, destinationAggregate: String)
    extends SnapMirrorException(s"Aggregate ${destinationAggregate} was not found in working environment ${weName}. Make sure the aggregate exists and then try" +
      s" again.")

  case class DestinationAggregateInsufficientCapacity(weName: String, destinationAggregate: String, availableCapacity: Capacity, neededCapacity: Capacity)
    extends SnapMirrorException(s"Destination aggregate ${destinationAggregate} in working environment ${weName} has insufficient " +
      s"capacity. Required capacity is: $neededCapacity, " +
      s"available capacity is: " +
      s"$availableCapacity. Try " +
      s"selecting a different " +
      s"aggregate.")

  /**
   * Peering counts as usable only when both sides' health responses exist and each reports a
   * healthy cluster with the destination available.
   */
  case class ClustersPeeringHealth(sourceClusterPeerHealth: Option[ClusterPeerHealthResponse], destClusterPeerHealth: Option[ClusterPeerHealthResponse]) {
    def isClustersPeeredAndAvailable: Boolean = {
      def isPeeredAndAvailable(clusterPeerHealth: Option[ClusterPeerHealthResponse]) =
        // A missing response (None) counts as not peered. Example: source healthy and available
        // with destination None gives false overall.
        clusterPeerHealth.fold(false) { clusterPeerHealth =>
          clusterPeerHealth.isClusterHealthy && clusterPeerHealth.isDestinationAvailable
        }

      isPeeredAndAvailable(sourceClusterPeerHealth) && isPeeredAndAvailable(destClusterPeerHealth)
    }
  }

  case class SvmPeering(sourceSvmPeer: Option[SvmPeerResponse], destSvmPeer: Option[SvmPeerResponse])

  case class SnapMirrorEndpoints(sourceClusterName: String, sourceSvmName: String, sourceVolumeName: String,
                                 destinationClusterName: String, destinationSvmName: String, destinationVolumeName: String)

  /**
   * For VSA environments, `workingEnvironmentName` and `clusterName` are the same value.
   */
  case class WorkingEnvironmentInfo(workingEnvironmentType: WorkingEnvironmentType, workingEnvironmentName: String, clusterName: String, credentials: ZapiCredentials)

}

/**
 * Concrete wiring for the trait.
 */
class ReplicationSetupImpl extends ReplicationSetup with AwsClient {
  /**
   * These members are `lazy`, so each one is built on first access rather than during
   * construction.
   */
  lazy val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorSystem)
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()
  lazy val aggregateChooser: AggregateChooser = new AggregateChooser
  /**
   * Overriding the abstract `val` lazily means the recorder is created when `replicate` first
   * records, not while the trait is being initialized.
   */
  override lazy val actionRecorder: ActionRecorder = ActionRecorder()
}
