/*
 * Sets up a snapshot-replication peer link between a source SVM and a destination SVM, reusing a
 * link that is already there when it is valid. svmPeering looks for existing peer entries on both
 * clusters at once and sorts the pair into three outcomes: none, so create one; both valid, so
 * skip; or anything else, so fail. setupSVMPeering runs a fixed handshake: request on the
 * destination, accept on the source, then wait for both sides to report peered. Failures come back
 * as failed Futures carrying the exception types declared in the companion object.
 */
package com.soltevo.oncloud.snapmirror

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.snapmirror.ReplicationSetup.{SnapMirrorEndpoints, SnapMirrorException}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

object SvmPeeringSetup {

  /**
   * Raised only when one of the handshake waits times out; detailedMessage names which wait it
   * was.
   */
  case class SvmPeerException(sourceCluster: String, sourceSvm: String, destCluster: String, destSvm: String, detailedMessage: String)
    extends SnapMirrorException(s"Error while creating an SVM peer relationship between the source SVM ($sourceSvm)" +
      s" on $sourceCluster and the destination SVM ($destSvm) on $destCluster: $detailedMessage. " +
      s"Verify the network connectivity between the source and destination systems and then try again.")

  /**
   * Carries no detail text; the side-by-side states are logged before it is thrown.
   */
  case class ExistSVMPeeringNotValid(sourceCluster: String, sourceSvm: String, destCluster: String, destSvm: String)
    extends SnapMirrorException(s"The existing SVM peer relationship between the source SVM $sourceSvm on $sourceCluster and the destination SVM $destSvm " +
      s"on $destCluster is not valid. Use System Manager or the clustered Data ONTAP CLI to fix the SVM peer relationship and then try again.")

  /**
   * Pairs what each cluster reports about the other side; None means that side has no entry naming
   * the expected peer SVM.
   */
  case class SvmPeering(sourceSvmPeer: Option[SvmPeerResponse], destSvmPeer: Option[SvmPeerResponse])

}

/**
 * zapiClient and actorSystem come from the mixed-in ZapiClient, and logger comes from Loggable.
 */
trait SvmPeeringSetup extends ZapiClient with Loggable {

  import SvmPeeringSetup._

  def svmPeering(sourceZapiCreds: ZapiCredentials, destinationZapiCreds: ZapiCredentials, endpoints: SnapMirrorEndpoints) = {
    // Renders one side for the error log; None prints "not defined".
    def logException(svmPeer: Option[SvmPeerResponse]) = {
      svmPeer.fold("not defined")(p => s"state: ${p.peerState}, applications contains: ${p.applications.toString}")
    }
    val log = s"SVM peering between source ip: ${sourceZapiCreds.ip}, ${endpoints.sourceSvmName} and destination ip: ${destinationZapiCreds.ip}, ${endpoints.destinationSvmName} "
    // Both lookups start here, before the for-comprehension, so the two clusters are queried
    // concurrently rather than one after the other.
    val sourceSVMPeerF = zapiClient.describeSvmPeersByClusterName(sourceZapiCreds, endpoints.sourceSvmName, Some(endpoints.destinationClusterName))
    val destSVMPeerF = zapiClient.describeSvmPeersByClusterName(destinationZapiCreds, endpoints.destinationSvmName, Some(endpoints.sourceClusterName))
    val existentSvmPeering = for {
      // If several entries match, find keeps the first; an empty list gives None.
      sourceSVMPeer <- sourceSVMPeerF.map(_.find(_.peerSvm == endpoints.destinationSvmName))
      destSVMPeer <- destSVMPeerF.map(_.find(_.peerSvm == endpoints.sourceSvmName))
    } yield {
      SvmPeering(sourceSVMPeer, destSVMPeer)
    }
    existentSvmPeering.flatMap {
      // An exception thrown inside a flatMap on a Future ends as a failed Future rather than
      // escaping the caller.
      case SvmPeering(None, None) => logger.info(s"$log not exist. Starting setup SVM peering process") // no SVM peer relationship exists on either side. Create the new SVM peering relationship
        setupSVMPeering(sourceZapiCreds, destinationZapiCreds, endpoints.sourceClusterName, endpoints.sourceSvmName, endpoints.destinationClusterName, endpoints.destinationSvmName)
      // For example, source peered with snapmirror and destination peered with snapmirror gives a
      // skip, while source peered and destination None falls through to the error case.
      case SvmPeering(Some(source: SvmPeerResponse), Some(dest: SvmPeerResponse)) if isSVMPeerValid(source) && isSVMPeerValid(dest) => logger.info(s"$log exist and valid. Skip setup svm peering process") // pre-existing source and destination SVM peer relationships are valid
        com.soltevo.oncloud.futures.FSuccess()
      case SvmPeering(source, dest) => logger.error(s"$log not valid. Source SVM peer ${logException(source)}. destination SVM peer ${logException(dest)}") // pre-existing source or destination SVM peer relationship exists but are not valid. Error out
        throw ExistSVMPeeringNotValid(endpoints.sourceClusterName, endpoints.sourceSvmName, endpoints.destinationClusterName, endpoints.destinationSvmName)
    }
  }

  def isSVMPeerValid(svmPeer: SvmPeerResponse) = {
    // Both conditions are required; a peered entry without snapmirror among its applications, or a
    // pending one with it, counts as invalid.
    svmPeer.peerState == SvmPeerState.peered && svmPeer.applications.contains(SvmPeerApplication.snapmirror)
  }

  def setupSVMPeering(sourceZapiCreds: ZapiCredentials, destinationZapiCreds: ZapiCredentials, sourceClusterName: String,
                      sourceSvmName: String, destinationClusterName: String, destinationSvmName: String): Future[String] = {
    logger.info("About to setup SVM peering")

    // The steps run strictly in order, each starting only after the previous Future succeeds. The
    // accept call lists the SVMs in the opposite order to the create call, because it is issued
    // from the source side. The first wait looks for the pending request on the source, since
    // there is nothing to accept before it appears there. The destination side is confirmed before
    // the source, and the last check also matches localSvmName.
    for {
      // Create SVM peer request on destination cluster
      _ <- zapiClient.createSvmPeer(destinationZapiCreds,
        SvmPeerRequest(sourceClusterName, SvmPeer(sourceSvmName, destinationSvmName)))
      // Make sure SVM peering request has appeared on source cluster
      _ <- Workflow.monitor(
        zapiClient.describeSvmPeersByClusterName(sourceZapiCreds, sourceSvmName, Some(destinationClusterName))
          .map(_.find(p => p.applications.contains(SvmPeerApplication.snapmirror) && p.peerSvm == destinationSvmName && p.peerState == SvmPeerState.pending)),
        onTimeout = SvmPeerException(sourceClusterName, sourceSvmName, destinationClusterName, destinationSvmName,
          "Timeout reached while waiting for SVM peer request on source cluster to appear"))(actorSystem)

      // Accept SVM peer request on source cluster
      _ <- zapiClient.acceptSvmPeer(sourceZapiCreds, SvmPeer(destinationSvmName, sourceSvmName))

      // Make sure SVM peer relationship status on destination cluster is peered
      _ <- Workflow.monitor(
        zapiClient.describeSvmPeersByClusterName(destinationZapiCreds, destinationSvmName, Some(sourceClusterName))
          .map(_.find(p => p.applications.contains(SvmPeerApplication.snapmirror) && p.peerSvm == sourceSvmName && p.peerState == SvmPeerState.peered)),
        onTimeout = SvmPeerException(sourceClusterName, sourceSvmName, destinationClusterName, destinationSvmName,
          "Timeout reached while waiting for SVM peer status on destination cluster to become peered"))(actorSystem)

      // Make sure SVM peer relationship status on source cluster is peered
      _ <- Workflow.monitor(
        zapiClient.describeSvmPeersByClusterName(sourceZapiCreds, sourceSvmName, Some(destinationClusterName))
          .map(_.find(p => p.applications.contains(SvmPeerApplication.snapmirror) && p.localSvmName == sourceSvmName && p.peerSvm == destinationSvmName && p.peerState == SvmPeerState.peered)),
        onTimeout = SvmPeerException(sourceClusterName, sourceSvmName, destinationClusterName, destinationSvmName,
          "Timeout reached while waiting for SVM peer status on source cluster to become peered"))(actorSystem)

      // Return success
    } yield com.soltevo.oncloud.futures.Success()
  }

}
