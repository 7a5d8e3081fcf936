/*
 * Establishes a cluster peer relationship between a source and a destination cluster over ZAPI,
 * but only when neither side already has one. clusterPeering first reads each side's existing peer
 * availability through existentClustersPeeringState. It then skips, fails with
 * ExistClusterPeeringNotValid, or calls setupClusterPeering. Setup reads both clusters' API
 * versions and picks passphrase or unauthenticated peering from them. It creates the peer on the
 * destination and then on the source, and waits for each side to report the peer as available,
 * failing with ClusterPeerException on timeout.
 */
package com.soltevo.oncloud.snapmirror

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ClusterPeerAvailableState.ClusterPeerAvailableState
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterPeerAvailableState, ClusterPeerRequest, OntapApiVersion, ZapiCredentials}
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import ReplicationSetup._

/**
 * Holds no state of its own; every ZAPI call goes through the inherited zapiClient, so results
 * depend only on the arguments and the clusters' responses.
 */
trait ClusterPeeringSetup extends ZapiClient with Loggable {

  import ClusterPeeringSetup._

  /**
   * The result comes from a flatMap over the existing state, so a throw in an invalid branch
   * becomes a failed Future instead of escaping to the caller. The fully-available case must stay
   * ahead of the general (Some, Some) case, which would otherwise catch it. Example: source
   * Some(available) with destination None matches the source-only case and fails.
   */
  def clusterPeering(sourceZapiCreds: ZapiCredentials, destinationZapiCreds: ZapiCredentials,
                     sourceClusterName: String, sourceInterClusterLifIps: Seq[String],
                     destinationClusterName: String, destinationInterClusterLifIps: Seq[String]): Future[Any] = {
    val logClusterPeering =
      s"Cluster peering between source ip: ${sourceZapiCreds.ip} and destination ip: ${destinationZapiCreds.ip}"
    existentClustersPeeringState(
      sourceZapiCreds, destinationZapiCreds, sourceClusterName, destinationClusterName) flatMap {
      case ClustersPeeringState(None, None) =>
        logger.info(s"$logClusterPeering not exist. Starting setup cluster peering process")
        setupClusterPeering(sourceZapiCreds, destinationZapiCreds,
          sourceClusterName, sourceInterClusterLifIps, destinationClusterName, destinationInterClusterLifIps)

      case ClustersPeeringState(
      Some(ClusterPeerAvailableState.available), Some(ClusterPeerAvailableState.available)) =>
        logger.info(s"$logClusterPeering exist and valid. Skip setup cluster peering process")
        FSuccess

      case ClustersPeeringState(Some(_), None) =>
        logger.error(s"$logClusterPeering not valid. Destination cluster peering not exist")
        throw ExistClusterPeeringNotValid(sourceClusterName, destinationClusterName,
          "A cluster peer relationship is set on the source cluster only")

      case ClustersPeeringState(None, Some(_)) =>
        logger.error(s"$logClusterPeering not valid. Source cluster peering not exist")
        throw ExistClusterPeeringNotValid(sourceClusterName, destinationClusterName,
          "A cluster peer relationship is set on the destination cluster only")

      case ClustersPeeringState(Some(sourcePeerAvailableState), Some(destPeerAvailableState)) =>
        logger.error(s"$logClusterPeering not valid. " +
          s"Source state $sourcePeerAvailableState destination state $destPeerAvailableState")
        throw ExistClusterPeeringNotValid(sourceClusterName, destinationClusterName,
          s"The peer relationship state on the source cluster is $sourcePeerAvailableState" +
            s" while on the destination cluster is $destPeerAvailableState")
    }
  }

  /**
   * Both describe calls start before the for-comprehension, so the two clusters are queried
   * concurrently and the comprehension only combines their results. Each cluster is asked about
   * its peer under the other cluster's name. A missing peer becomes None rather than an error.
   */
  def existentClustersPeeringState(sourceZapiCreds: ZapiCredentials, destinationZapiCreds: ZapiCredentials,
                                   sourceClusterName: String, destinationClusterName: String) = {
    val sourceClusterPeerF = zapiClient.describeClusterPeerByClusterName(sourceZapiCreds, destinationClusterName)
    val destClusterPeerF = zapiClient.describeClusterPeerByClusterName(destinationZapiCreds, sourceClusterName)

    // get peerState of source cluster
    for {
      sourceClusterPeerState <- sourceClusterPeerF map { sourceClusterPeerO =>
        sourceClusterPeerO map { sourceClusterPeer =>
          sourceClusterPeer.availability
        }
      }
      // get peerState of destination cluster
      destClusterPeerState <- destClusterPeerF map { destClusterPeerO =>
        destClusterPeerO map { destClusterPeer =>
          destClusterPeer.availability
        }
      }
    } yield ClustersPeeringState(sourceClusterPeerState, destClusterPeerState)
  }

  def setupClusterPeering(sourceZapiCreds: ZapiCredentials, destinationZapiCreds: ZapiCredentials,
                          sourceClusterName: String, sourceInterClusterLifIps: Seq[String],
                          destinationClusterName: String, destinationInterClusterLifIps: Seq[String]) = {
    // Cluster Peering doesn't exist; create it
    def isApiVersion13OrUp(apiVersion: OntapApiVersion): Boolean =
      // Looks only at the minor field and ignores major. A minor of 30 or more gives true; a
      // version with minor 20 gives false.
      apiVersion.minor >= 30

    // The pair of version checks picks one of four peering modes. In every mode the destination
    // peer is created first, pointing at the source intercluster LIF IPs, and then the source
    // peer, pointing at the destination LIFs. Each step waits for the previous Future, so a
    // failure stops the later calls.
    def createClusterPeerByApiVersions(sourceApiVersion: OntapApiVersion,
                          destApiVersion: OntapApiVersion): Future[String] = (
      isApiVersion13OrUp(sourceApiVersion), isApiVersion13OrUp(destApiVersion)) match {
      case (true, true) =>
        // generate a random passphrase for cluster peering
        val randomPassPhrase = RandomUtils.nextId()
        for {
          _ <- zapiClient.createClusterPeerWithPassphrase(destinationZapiCreds,
                ClusterPeerRequest(sourceInterClusterLifIps, Some(randomPassPhrase)))
          _ <- zapiClient.createClusterPeerWithPassphrase(sourceZapiCreds,
                ClusterPeerRequest(destinationInterClusterLifIps, Some(randomPassPhrase)))
        } yield Success

      case (true, false) =>
        for {
          // When only the source passes the version check, the source is first permitted an
          // unauthenticated peer. The (false, true) case does the same on the destination instead.
          _ <- zapiClient.permitUnauthenticatedPeer(sourceZapiCreds)
          _ <- zapiClient.createClusterPeerWithoutPassphrase(destinationZapiCreds,
                ClusterPeerRequest(sourceInterClusterLifIps, None))
          _ <- zapiClient.createClusterPeerWithoutPassphrase(sourceZapiCreds,
                ClusterPeerRequest(destinationInterClusterLifIps, None))
        } yield Success

      case (false, true) =>
        for {
          _ <- zapiClient.permitUnauthenticatedPeer(destinationZapiCreds)
          _ <- zapiClient.createClusterPeerWithoutPassphrase(destinationZapiCreds,
                ClusterPeerRequest(sourceInterClusterLifIps, None))
          _ <- zapiClient.createClusterPeerWithoutPassphrase(sourceZapiCreds,
                ClusterPeerRequest(destinationInterClusterLifIps, None))
        } yield Success

      case (false, false) =>
        for {
          _ <- zapiClient.createClusterPeerWithoutPassphrase(destinationZapiCreds,
                ClusterPeerRequest(sourceInterClusterLifIps, None))
          _ <- zapiClient.createClusterPeerWithoutPassphrase(sourceZapiCreds,
                ClusterPeerRequest(destinationInterClusterLifIps, None))
        } yield Success
    }

    // Unlike existentClustersPeeringState, the two version lookups here run one after the other,
    // because each generator starts inside the previous flatMap.
    for {
      // get Source Cluster Version
      sourceApiVersion <- zapiClient.describeApiVersion(sourceZapiCreds)
      // get Destination Cluster Version
      destApiVersion <- zapiClient.describeApiVersion(destinationZapiCreds)

      _ <- createClusterPeerByApiVersions(sourceApiVersion, destApiVersion)

      // monitor cluster peer state on source cluster
      _ <- Workflow.monitor(zapiClient.describeClusterPeerByClusterName(
        sourceZapiCreds, destinationClusterName).map { clusterPeerO =>
        // The filter turns a peer in any other state into None, so this probe yields Some only
        // once the source side reports available. The onTimeout exception is handed to the monitor
        // for the case where that never happens.
        clusterPeerO filter { clusterPeer =>
          clusterPeer.availability == ClusterPeerAvailableState.available
        }
      }, onTimeout = ClusterPeerException(sourceClusterName, destinationClusterName,
        "Timeout reached while waiting for cluster peer status " +
          "on source cluster to become available"))
      // monitor cluster peer state on destination cluster
      _ <- Workflow.monitor(zapiClient.describeClusterPeerByClusterName(
        destinationZapiCreds, sourceClusterName).map { clusterPeerO =>
        // The same probe from the destination side; it starts only after the source-side monitor
        // has completed.
        clusterPeerO filter { clusterPeer =>
          clusterPeer.availability == ClusterPeerAvailableState.available
        }
      }, onTimeout = ClusterPeerException(sourceClusterName, destinationClusterName,
        "Timeout reached while waiting for cluster peer status " +
          "on destination cluster to become available"))
    } yield Success
  }

}

object ClusterPeeringSetup {

  case class ClustersPeeringState(
                                   sourceClusterPeerState: Option[ClusterPeerAvailableState],
                                   destClusterPeerState: Option[ClusterPeerAvailableState]) {
    /**
     * True only when both sides are present and both are available. A None on either side, or any
     * other state, gives false.
     */
    def isClustersPeeredAndAvailable: Boolean = {
      (sourceClusterPeerState, destClusterPeerState) match {
        case (Some(source), Some(dest)) =>
          source == ClusterPeerAvailableState.available && dest == ClusterPeerAvailableState.available
        case _ => false
      }
    }
  }

  /**
   * Raised for a pre-existing peering that is one-sided or not available on both sides. The
   * message embeds both cluster names and the detail text.
   */
  case class ExistClusterPeeringNotValid(sourceCluster: String, destinationCluster: String, detailedMessage: String)
    extends SnapMirrorException(
      s"The existing cluster peer relationship between $sourceCluster and $destinationCluster is not valid: " +
        s"$detailedMessage. Use System Manager or the clustered Data ONTAP CLI to fix " +
        s"the cluster peer relationship and then try again.") {
  }

  /**
   * Raised when a newly created peering does not become available before the monitor times out.
   * The message places the detail text after both cluster names.
   */
  case class ClusterPeerException(sourceCluster: String, destinationCluster: String, detailedMessage: String)
    extends SnapMirrorException(
      s"Error while setting cluster peer relationship between clusters " +
        s"$sourceCluster and $destinationCluster: $detailedMessage.")

}
