/*
 * SnapMirror replication between the working environments a user sees. The statuses come from each
 * reachable cluster's own records: every relationship a cluster holds as destination is reported
 * once, with both sides named after the working environments that own their SVMs (found through
 * SVM and cluster peering and the cluster UUIDs the program stored). The relationship commands
 * (break, resync, update, initialize, modify, delete) are sent to the destination cluster; delete
 * also releases the relationship on the source cluster.
 */
package com.soltevo.oncloud.replication

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.onpremise.dao.OnPremWorkingEnvironmentDao
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironment
import com.soltevo.oncloud.rest.replication.model.{ReplicationDestinationDetailsRequest, ReplicationStatusResponse, ReplicationUpdateRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.snapmirror.ReplicationSetup
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.{ON_PREM, VSA, WorkingEnvironmentType}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.{OnPremWorkingEnvironmentGeneral, VsaWorkingEnvironmentGeneral}

import scala.concurrent.Future

object ReplicationOperations {

  case class WorkingEnvironmentInfo(publicId: String,
                                    workingEnvironmentType: WorkingEnvironmentType,
                                    status: WorkingEnvironmentStatus,
                                    clusterName: String,
                                    providerRegion: Option[String],
                                    awsAvailabilityZone: Option[String])

  /**
   * What one cluster knows of its replications: the relationships it is destination of
   * (snapMirrorTargetRecords) or source of, the working environment of each SVM involved, and the
   * sizes of its volumes by SVM.
   */
  case class WorkingEnvironmentSnapMirrorData(svm2WorkingEnvironmentInfo: Map[String, WorkingEnvironmentInfo],
                                              localSvmName2VolumeUsedCapacityDataMap: Map[String, Seq[VolumeCapacity]],
                                              snapMirrorTargetRecords: Seq[SnapMirrorResponse],
                                              snapMirrorSourceRecords: Seq[SnapMirrorDestination])

  case class VsaWorkingEnvironmentStatusAndAwsAvailabilityZone(we: VsaWorkingEnvironment, status: WorkingEnvironmentStatus, awsAvailabilityZone: Option[String])

  case class OnPremWorkingEnvironmentAndStatus(we: OnPremWorkingEnvironment, status: WorkingEnvironmentStatus)

  case class AzureWorkingEnvironmentAndStatus(we: VsaWorkingEnvironment, status: WorkingEnvironmentStatus)

  def saveVsaClusterUuidIfNotPersisted(we: VsaWorkingEnvironment, clusterUuid: String, dao: VsaWorkingEnvironmentDao): Unit =
    if (we.clusterUuid != clusterUuid) {
      we.clusterUuid = clusterUuid
      dao.save(we)
    }

  def saveOnPremClusterUuidIfNotPersisted(we: OnPremWorkingEnvironment, clusterUuid: String, dao: OnPremWorkingEnvironmentDao): Unit =
    if (we.clusterUuid != clusterUuid) {
      we.clusterUuid = clusterUuid
      dao.save(we)
    }

  /**
   * 0 means no limit; a negative rate is refused.
   */
  def validateMaxTransferRate(maxTransferRate: Option[Integer]): Future[String] =
    if (maxTransferRate.exists(_ < 0)) Future.failed(new BadRequestException("Maximum transfer rate cannot be negative"))
    else FSuccess[String]()
}

trait ReplicationOperations extends VsaWorkingEnvironmentGeneral with OnPremWorkingEnvironmentGeneral {

  import ReplicationOperations._

  lazy val vsaReplicationStatusHelper = new VsaWorkingEnvReplicationStatusHelper
  lazy val azureReplicationStatusHelper = new AzureVsaWorkingEnvReplicationStatusHelper
  lazy val onPremReplicationStatusHelper = new OnPremWorkingEnvReplicationStatusHelper

  /**
   * The replication data of every reachable working environment the current user sees.
   */
  protected def snapMirrorData(tenantId: Option[String]): Future[Seq[WorkingEnvironmentSnapMirrorData]] = {
    val user = requestContext.currentUser
    val vsas = vsaWorkingEnvironmentsOfSpecificUser(tenantId, user)
    val onPrems = onPremWorkingEnvironmentsOfSpecificUser(tenantId)(user)
    for {
      awsStatuses <- vsaReplicationStatusHelper.weStatuses(vsas.filterNot(_.isAzure))
      azureStatuses <- azureReplicationStatusHelper.weStatuses(vsas.filter(_.isAzure))
      onPremStatuses <- onPremReplicationStatusHelper.weStatuses(onPrems)
      clusters = (awsStatuses.map(s => s.we.clusterUuid -> WorkingEnvironmentInfo(s.we.publicId, VSA, s.status, s.we.name, Some(s.we.region), s.awsAvailabilityZone)) ++
        azureStatuses.map(s => s.we.clusterUuid -> WorkingEnvironmentInfo(s.we.publicId, VSA, s.status, s.we.name, Some(s.we.region), None)) ++
        onPremStatuses.map(s => s.we.clusterUuid -> WorkingEnvironmentInfo(s.we.publicId, ON_PREM, s.status, s.we.clusterName, None, None)))
        .filter(_._1 != null).toMap
      awsData <- vsaReplicationStatusHelper.validWeData(awsStatuses, clusters)
      azureData <- azureReplicationStatusHelper.validWeData(azureStatuses, clusters)
      onPremData <- onPremReplicationStatusHelper.validWeData(onPremStatuses, clusters)
    } yield awsData ++ azureData ++ onPremData
  }

  /**
   * A relationship whose source SVM belongs to no working environment the user sees is left out.
   */
  protected def replicationStatuses(data: WorkingEnvironmentSnapMirrorData): Seq[ReplicationStatusResponse] =
    data.snapMirrorTargetRecords.flatMap { record =>
      for {
        source <- data.svm2WorkingEnvironmentInfo.get(record.sourceVolumeEndpoint.svmName)
        destination <- data.svm2WorkingEnvironmentInfo.get(record.destVolumeEndpoint.svmName)
      } yield {
        val volumeSize = data.localSvmName2VolumeUsedCapacityDataMap.getOrElse(record.destVolumeEndpoint.svmName, Seq.empty)
          .find(_.name == record.destVolumeEndpoint.volumeName).fold(Capacity.empty)(_.sizeTotal)
        ReplicationStatusResponse(record,
          source.publicId, source.workingEnvironmentType, source.status, source.clusterName, source.providerRegion, source.awsAvailabilityZone,
          destination.publicId, destination.workingEnvironmentType, destination.status, destination.clusterName, destination.providerRegion, destination.awsAvailabilityZone,
          volumeSize, if (record.isHealthy) None else record.unhealthyReason)
      }
    }

  def statuses(tenantId: Option[String]): Future[Seq[ReplicationStatusResponse]] =
    snapMirrorData(tenantId).map(_.flatMap(replicationStatuses))

  /**
   * The relationships in which the working environment is source or destination.
   */
  def status(workingEnvironmentId: String): Future[Seq[ReplicationStatusResponse]] =
    statuses(None).map(_.filter(status => status.source.workingEnvironmentId == workingEnvironmentId || status.destination.workingEnvironmentId == workingEnvironmentId))

  /**
   * Source working environment id -> the ids of the working environments it replicates to.
   */
  def snapMirrorTargetWorkingEnvironmentsBySourceWorkingEnivornment(tenantId: Option[String]): Future[Map[String, Seq[String]]] =
    statuses(tenantId).map(_.groupBy(_.source.workingEnvironmentId).map {
      case (source, relationships) => source -> relationships.map(_.destination.workingEnvironmentId).distinct
    })

  /**
   * Working environment id -> the ids of the given working environments whose clusters its cluster
   * is peered with. Clusters that cannot be asked are left out.
   */
  def workingEnvironmentsPeers(workingEnvironments: Seq[GeneralWorkingEnvironment]): Future[Map[String, Seq[String]]] = {
    val idsByClusterUuid = workingEnvironments.flatMap(we => we.clusterUuid.map(_ -> we.publicId)).toMap
    Future.traverse(workingEnvironments) { we =>
      zapiClient.describeClusterPeerNameAndUuid(we.credentials)
        .map(peers => Some(we.publicId -> peers.flatMap(peer => idsByClusterUuid.get(peer.clusterUuid))))
        .recover { case _: Exception => None }
    }.map(_.flatten.toMap)
  }

  private def destination(workingEnvironmentId: String): (ZapiCredentials, String) =
    makeVsaWorkingEnvironmentDao().getByPublicId(workingEnvironmentId).map(vsa => (vsa.zapiCredentials, vsa.name))
      .orElse(makeOnPremWorkingEnvironmentDao().getByPublicId(workingEnvironmentId).map(onPrem => (onPrem.zapiCredentials, onPrem.clusterName)))
      .getOrElse(throw new BadRequestException(s"Could not find working environment with id $workingEnvironmentId"))

  private def endPoint(details: ReplicationDestinationDetailsRequest) = SnapMirrorVolumeEndPoint(details.svmName, details.volumeName)

  def breakRelationship(destinationWorkingEnvironmentId: String, details: ReplicationDestinationDetailsRequest): Future[String] =
    Future.tryInFuture(destination(destinationWorkingEnvironmentId)).flatMap { case (credentials, _) => zapiClient.breakSnapMirror(credentials, endPoint(details)) }

  def resyncRelationship(destinationWorkingEnvironmentId: String, details: ReplicationDestinationDetailsRequest): Future[String] =
    Future.tryInFuture(destination(destinationWorkingEnvironmentId)).flatMap { case (credentials, _) => zapiClient.resyncSnapMirror(credentials, endPoint(details)) }

  /**
   * Transfers what changed on the source since the last transfer.
   */
  def uptodateRelationship(destinationWorkingEnvironmentId: String, details: ReplicationDestinationDetailsRequest): Future[String] =
    Future.tryInFuture(destination(destinationWorkingEnvironmentId)).flatMap { case (credentials, _) => zapiClient.updateSnapMirror(credentials, endPoint(details)) }

  def initializeRelationship(destinationWorkingEnvironmentId: String, details: ReplicationDestinationDetailsRequest): Future[String] =
    Future.tryInFuture(destination(destinationWorkingEnvironmentId)).flatMap { case (credentials, _) => zapiClient.initializeSnapMirror(credentials, endPoint(details)) }

  /**
   * Destroys the relationship on the destination cluster, then releases it on the source cluster
   * when that is one of the user's working environments.
   */
  def deleteRelationship(destinationWorkingEnvironmentId: String, svmName: String, volumeName: String): Future[String] =
    for {
      (credentials, clusterName) <- Future.tryInFuture(destination(destinationWorkingEnvironmentId))
      relationships <- zapiClient.describeSnapMirrors(credentials)
      relationship = relationships.find(r => r.destVolumeEndpoint.svmName == svmName && r.destVolumeEndpoint.volumeName == volumeName)
        .getOrElse(throw new BadRequestException(s"No replication to volume $volumeName of SVM $svmName"))
      statuses <- status(destinationWorkingEnvironmentId)
      sourceWe = statuses.find(s => s.destination.svmName == svmName && s.destination.volumeName == volumeName).map(_.source)
      _ <- zapiClient.destroySnapMirror(credentials, SnapMirrorEndPoint(clusterName, svmName, volumeName))
      _ <- sourceWe.fold(FSuccess[String]()) { source =>
        val (sourceCredentials, sourceClusterName) = destination(source.workingEnvironmentId)
        zapiClient.releaseSnapMirror(sourceCredentials, ReleaseSnapMirrorRequest(
          SnapMirrorEndPoint(sourceClusterName, relationship.sourceVolumeEndpoint.svmName, relationship.sourceVolumeEndpoint.volumeName),
          SnapMirrorEndPoint(clusterName, svmName, volumeName)))
      }
    } yield Success()

  /**
   * Changes the schedule and the maximum transfer rate; yields the previous values for the audit.
   */
  def updateRelationship(replicationSetup: ReplicationSetup,
                         destinationWorkingEnvironmentId: String,
                         updateRequest: ReplicationUpdateRequest,
                         svmName: String,
                         volumeName: String): Future[Map[String, String]] = {
    val destinationInfo = replicationSetup.clusterNameAndCredentials(destinationWorkingEnvironmentId)
    for {
      relationships <- zapiClient.describeSnapMirrors(destinationInfo.credentials)
      relationship = relationships.find(r => r.destVolumeEndpoint.svmName == svmName && r.destVolumeEndpoint.volumeName == volumeName)
        .getOrElse(throw new BadRequestException(s"No replication to volume $volumeName of SVM $svmName"))
      _ <- zapiClient.modifySnapMirror(destinationInfo.credentials, SnapMirrorModifyRequest(
        SnapMirrorEndPoint(destinationInfo.clusterName, svmName, volumeName), None, updateRequest.schedule, updateRequest.maxTransferRate.map(_.intValue)))
    } yield Map(
      "old schedule" -> relationship.schedule.getOrElse(""),
      "old maxTransferRate" -> relationship.maxTransferRate.toString)
  }
}
