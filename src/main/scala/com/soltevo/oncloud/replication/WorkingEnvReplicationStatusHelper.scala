/*
 * Gathers SnapMirror replication data for managed clusters. A generic trait queries each cluster
 * over ZAPI for SnapMirror records, SVM peers, cluster peers and volume capacities, then maps
 * every local and peer SVM name to a working-environment record. Three subclasses supply the
 * per-platform status check and the filter on which statuses count as usable. Callers run
 * weStatuses first and pass its result to validWeData, which keeps only usable environments,
 * records each cluster UUID and calls workingEnvironmentData once per environment. Failures of the
 * individual lookups inside workingEnvironmentData are logged and turned into empty results, so
 * one failed query still leaves partial data.
 */
package com.soltevo.oncloud.replication

import com.soltevo.oncloud.replication.ReplicationOperations._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ON, FAILED, DEGRADED, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.{ON_PREM, VSA, WorkingEnvironmentType}
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.azure.AzureClient
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.{OnPremWorkingEnvironmentGeneral, VsaWorkingEnvironmentGeneral}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

/**
 * T is the stored environment type that weStatuses takes; U is that environment paired with its
 * computed status, which validWeData then consumes.
 */
trait WorkingEnvReplicationStatusHelper[T, U] extends ZapiClient {

  def weStatuses(wes: Seq[T]): Future[Seq[U]]

  def validWeData(weStatuses: Seq[U], weZoneInfo: Map[String, WorkingEnvironmentInfo]): Future[Seq[WorkingEnvironmentSnapMirrorData]]

  def workingEnvironmentData(credentials: ZapiCredentials,
                             clusterName: String,
                             workingEnvironmentPublicId: String,
                             workingEnvironmentType: WorkingEnvironmentType,
                             workingEnvironmentStatus: WorkingEnvironmentStatus,
                             providerRegion: Option[String],
                             awsAvailabilityZone: Option[String],
                             allManagedClusterUuids2PublicIdTypeAndStatusMap: Map[String, WorkingEnvironmentInfo]): Future[WorkingEnvironmentSnapMirrorData] = {

    // All four ZAPI futures are created before the for-comprehension so the calls run at the same
    // time; binding them inside the for would run them one after another.
    val snapMirrorTargetRecordsFuture: Future[Seq[SnapMirrorResponse]] = zapiClient.describeSnapMirrors(credentials).recover {
      case x: Throwable =>
        logger.warn(s"Failed getting snap mirrors for working environment $workingEnvironmentPublicId of type $workingEnvironmentType", x)
        Seq.empty
    }
    val snapMirrorSourceRecordsFuture: Future[Seq[SnapMirrorDestination]] = zapiClient.describeSnapMirrorDestinations(credentials).recover {
      case x: Throwable =>
        logger.warn(s"Failed getting SnapMirror destinations for working environment $workingEnvironmentPublicId of type $workingEnvironmentType", x)
        Seq.empty
    }

    val svmPeersFuture: Future[Seq[SvmPeerResponse]] = zapiClient.describeSvmPeers(credentials).recover {
      case x: Throwable =>
        logger.warn(s"Failed getting svm peers for working environment $workingEnvironmentPublicId of type $workingEnvironmentType", x)
        Seq.empty
    }

    val clusterPeersFuture: Future[Seq[ClusterNameAndUuid]] = zapiClient.describeClusterPeerNameAndUuid(credentials).recover {
      case x: Throwable =>
        logger.warn(s"Failed getting cluster peers for working environment $workingEnvironmentPublicId of type $workingEnvironmentType", x)
        Seq.empty
    }

    for {
      snapMirrorTargetRecords <- snapMirrorTargetRecordsFuture

      snapMirrorSourceRecords <- snapMirrorSourceRecordsFuture

      svmPeers <- svmPeersFuture

      clusterPeers <- clusterPeersFuture

      peerClusterName2PeerClusterUuid = clusterPeers.map{ peer => (peer.clusterName, peer.clusterUuid)}.toMap

      // The local SVMs are the destination SVMs of describeSnapMirrors records plus the source
      // SVMs of describeSnapMirrorDestinations records; distinct collapses an SVM that has several
      // relationships.
      myReplicationsLocalSvmNames: Seq[String] = (snapMirrorTargetRecords.map(n => n.destVolumeEndpoint.svmName) ++ snapMirrorSourceRecords.map(n => n.sourceVolumeEndpoint.svmName)).distinct

      // Keeps only peerings of SVMs that take part in a replication; if the same peer SVM name
      // appears twice, toMap keeps the last cluster name.
      peerSvmName2ClusterNameMap = svmPeers.filter(p => myReplicationsLocalSvmNames.contains(p.localSvmName)).map { svmPeer =>
        (svmPeer.peerSvm, svmPeer.peerClusterName)
      }.toMap

      // This future is created inside the for, so the volume query starts only after the four
      // lookups above have finished; on failure it yields an empty map.
      localSvmName2VolumeUsedCapacityDataMap <- mapClusterVolumeBySvm(credentials, workingEnvironmentPublicId)

      // Every local SVM maps to this environment itself; the entries are wrapped in Option only so
      // they can be joined with the peer list and flattened together.
      mySvmNames2WeInfo = myReplicationsLocalSvmNames.map { svmName =>
        Option((svmName,
          WorkingEnvironmentInfo(
            publicId = workingEnvironmentPublicId,
            workingEnvironmentType = workingEnvironmentType,
            status = workingEnvironmentStatus,
            clusterName = clusterName,
            providerRegion = providerRegion,
            awsAvailabilityZone = awsAvailabilityZone)))
      }
      // Each peer SVM is resolved through a chain: peer cluster name, then that cluster's UUID,
      // then the managed environment for that UUID. Any missing link gives None, which drops SVMs
      // on clusters that are not managed. For example, svmB peered on cluster c2, whose UUID u2 is
      // in the map, becomes (svmB, info for u2).
      peerSvmNames2WeInfo = (snapMirrorTargetRecords.map(_.sourceVolumeEndpoint.svmName) ++ snapMirrorSourceRecords.map(_.destVolumeEndpoint.svmName)).distinct.map { svmName =>
        peerSvmName2ClusterNameMap.get(svmName).fold[Option[(String, WorkingEnvironmentInfo)]](None) { peerClusterName =>
          peerClusterName2PeerClusterUuid.get(peerClusterName).fold[Option[(String, WorkingEnvironmentInfo)]](None) { clusterUuid =>
            allManagedClusterUuids2PublicIdTypeAndStatusMap.get(clusterUuid).fold[Option[(String, WorkingEnvironmentInfo)]](None) { weInfo =>
              // The clusterName is replaced with the peer cluster name as this cluster reports it.
              Some((svmName, weInfo.copy(clusterName = peerClusterName)))
            }
          }
        }
      }

      // Peer entries come after local ones, so when a name appears in both lists toMap keeps the
      // peer's record.
      svm2WeInfo: Map[String, WorkingEnvironmentInfo] = (mySvmNames2WeInfo ++ peerSvmNames2WeInfo).flatten.toMap

    } yield {
      WorkingEnvironmentSnapMirrorData(
        svm2WorkingEnvironmentInfo = svm2WeInfo,
        localSvmName2VolumeUsedCapacityDataMap = localSvmName2VolumeUsedCapacityDataMap,
        snapMirrorTargetRecords = snapMirrorTargetRecords,
        snapMirrorSourceRecords = snapMirrorSourceRecords
      )
    }
  }

  /**
   * Groups volumes by svmName, so a failed volume query gives an empty map rather than a failed
   * future.
   */
  protected def mapClusterVolumeBySvm(credentials: ZapiCredentials, wePublicId: String): Future[Map[String, Seq[VolumeCapacity]]] =
    zapiClient.describeClusterVolumesCapacity(credentials).recover {
      case x: Throwable =>
        logger.warn(s"Failed getting volumes for cluster ${credentials.ip}", x)
        Seq.empty
    }.map(vs => vs.groupBy(_.svmName))
}

/**
  * Handling on-premises Working Environments
  */
class OnPremWorkingEnvReplicationStatusHelper extends WorkingEnvReplicationStatusHelper[OnPremWorkingEnvironment, OnPremWorkingEnvironmentAndStatus] with OnPremWorkingEnvironmentGeneral {

  def weStatuses(onPremWorkingEnvironments: Seq[OnPremWorkingEnvironment]): Future[Seq[OnPremWorkingEnvironmentAndStatus]] = {
    Future.traverse(onPremWorkingEnvironments) {
      case (onPremWe) =>
        validOnPremWorkingEnvironment(onPremWe).map { vOnPrem =>
          // The status is ON when the validation yields a value and FAILED when it yields None;
          // traverse keeps the input order.
          val onPremWorkingEnvironmentStatus: WorkingEnvironmentStatus = vOnPrem.fold(FAILED)(v => ON)
          OnPremWorkingEnvironmentAndStatus(onPremWe, onPremWorkingEnvironmentStatus)
        }
    }
  }

  def validWeData(onPremWesWithStatus: Seq[OnPremWorkingEnvironmentAndStatus], weZoneInfo: Map[String, WorkingEnvironmentInfo]): Future[Seq[WorkingEnvironmentSnapMirrorData]] = {
    // Only ON environments are queried. A failure of describeClusterInfo is not recovered here, so
    // it fails the whole returned future.
    Future.traverse(onPremWesWithStatus.filter(_.status == ON)) {
      case (d) =>
        zapiClient.describeClusterInfo(d.we.zapiCredentials).flatMap { info =>
          // The result of the save call is not part of the returned chain; only
          // workingEnvironmentData's result is returned.
          saveOnPremClusterUuidIfNotPersisted(d.we, info.clusterUuid, makeOnPremWorkingEnvironmentDao())
          workingEnvironmentData(d.we.zapiCredentials, info.clusterName, d.we.publicId, ON_PREM, d.status, None, None, weZoneInfo)
        }
    }
  }
}

/**
  * Handling Aws Working Environment
  */
class VsaWorkingEnvReplicationStatusHelper extends WorkingEnvReplicationStatusHelper[VsaWorkingEnvironment, VsaWorkingEnvironmentStatusAndAwsAvailabilityZone] with VsaWorkingEnvironmentGeneral with AwsClient {

  def weStatuses(vsaWorkingEnvironments: Seq[VsaWorkingEnvironment]): Future[Seq[VsaWorkingEnvironmentStatusAndAwsAvailabilityZone]] = {
    Future.traverse(vsaWorkingEnvironments) {
      case vsaWe =>
        // The status and the availability-zone lookups are started together and joined in the for
        // below.
        val vsaWeStatusFuture = calculateStatus(vsaWe).map(_.status)
        val vsaWeInstanceAwsAvailabilityZoneFuture =
          // An environment with a null stackId skips the AWS call and gets no zone.
          if (vsaWe.stackId == null) {
            Future.successful(None)
          } else {
            // With throwErrorIfNoInstanceFound set to false, a stack without instances gives an
            // empty list, so headOption yields None. Errors are logged and also become None, and
            // only the first instance's zone is used.
            awsClient.instancesByStackId(vsaWe.awsCredentials, vsaWe.region, vsaWe.stackId, throwErrorIfNoInstanceFound = false)
              .map(_.headOption)
              .recover {
                case x: Throwable =>
                  logger.warn(s"Failed describing instance for VSA working environment ${vsaWe.publicId}", x)
                  None
              }.map(_.fold[Option[String]](None) { instance =>
              Some(instance.availabilityZone)
            })
          }
        for {
          vsaWeStatus <- vsaWeStatusFuture
          az <- vsaWeInstanceAwsAvailabilityZoneFuture
        } yield {
          VsaWorkingEnvironmentStatusAndAwsAvailabilityZone(vsaWe, vsaWeStatus, az)
        }
    }
  }

  override def validWeData(weStatuses: Seq[VsaWorkingEnvironmentStatusAndAwsAvailabilityZone], weZoneInfo: Map[String, WorkingEnvironmentInfo]): Future[Seq[WorkingEnvironmentSnapMirrorData]] = {
    // AWS environments are accepted when ON or DEGRADED, whereas the on-premises and Azure helpers
    // accept only ON.
    Future.traverse(weStatuses.filter(weStatus => Seq(ON, DEGRADED).contains(weStatus.status))) {
      case (d) =>
        zapiClient.describeClusterInfo(d.we.zapiCredentials).flatMap { info =>
          saveVsaClusterUuidIfNotPersisted(d.we, info.clusterUuid, makeVsaWorkingEnvironmentDao())
          // The region and the zone found in weStatuses are passed on, so the SVM records carry
          // the AWS location.
          workingEnvironmentData(d.we.zapiCredentials, info.clusterName, d.we.publicId, VSA, d.status, Some(d.we.region), d.awsAvailabilityZone, weZoneInfo)
        }
    }
  }
}

/**
  * Handling Azure Working Environment
  */


class AzureVsaWorkingEnvReplicationStatusHelper extends WorkingEnvReplicationStatusHelper[VsaWorkingEnvironment, AzureWorkingEnvironmentAndStatus] with VsaWorkingEnvironmentGeneral with AzureClient {

  def weStatuses(azureVsaWorkingEnvironments: Seq[VsaWorkingEnvironment]): Future[Seq[AzureWorkingEnvironmentAndStatus]] = {
    Future.traverse(azureVsaWorkingEnvironments) {
      case azureVsa =>
        // Azure only needs the status; no zone is looked up, so the result holds the environment
        // and its status alone.
        val azureVsaWeStatusFuture = calculateStatus(azureVsa).map(_.status)
        for {
          azureVsaWeStatus <- azureVsaWeStatusFuture
        } yield {
          AzureWorkingEnvironmentAndStatus(azureVsa, azureVsaWeStatus)
        }
    }
  }

  override def validWeData(weStatuses: Seq[AzureWorkingEnvironmentAndStatus], weZoneInfo: Map[String, WorkingEnvironmentInfo]): Future[Seq[WorkingEnvironmentSnapMirrorData]] = {
    Future.traverse(weStatuses.filter(weStatus => weStatus.status == ON)) {
      case (d) =>
        zapiClient.describeClusterInfo(d.we.zapiCredentials).flatMap { info =>
          saveVsaClusterUuidIfNotPersisted(d.we, info.clusterUuid, makeVsaWorkingEnvironmentDao())
          // The region is passed on, but the zone is always None for Azure environments.
          workingEnvironmentData(d.we.zapiCredentials, info.clusterName, d.we.publicId, VSA, d.status, Some(d.we.region), None, weZoneInfo)
        }
    }
  }
}
