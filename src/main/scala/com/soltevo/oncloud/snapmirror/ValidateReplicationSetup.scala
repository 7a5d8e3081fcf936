/*
 * Runs the pre-flight checks for creating a SnapMirror relationship between a source and a
 * destination volume. Each check queries the clusters through zapiClient and ends as a future that
 * either completes or fails with a descriptive exception. validateSnapMirrorRequest is the entry
 * point: it starts every check at once, shares the SVM-list and policy futures among the checks
 * that need them, and then awaits the results in a fixed order. Checks report failure by throwing
 * inside a future transformation, so the error surfaces as a failed future. The companion object
 * holds the exception types, whose messages carry the endpoint names.
 */
package com.soltevo.oncloud.snapmirror

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.snapmirror.ReplicationSetup._
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType.{ON_PREM, WorkingEnvironmentType, VSA}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.math.Ordered.orderingToOrdered

/**
 * Needs the zapiClient supplied through ZapiClient; the checks are independent of each other apart
 * from the SVM and policy futures passed in by validateSnapMirrorRequest.
 */
trait ValidateReplicationSetup extends ZapiClient with Loggable {

  import ValidateReplicationSetup._
  import com.soltevo.oncloud.zapi.ZapiOperations._

  /**
    * Verifies that no SnapMirror relationship already exists (Pre condition)
    * Verifies that no volume exists on the destination with the given destination volume name.
    * Verifies that the licenses required by the policy exist on the source and destination clusters.
    * Verify that both SVMs are running
    * Verifies that the destination system's ONTAP version is greater than or the same version of the source ONTAP system.
    * Verify that a peer relationship between the source and destination SVMs is possible. (PeerRelations don't yet exist,
    * and there are no naming conflicts with the source and destination SVM names).
    * Verifies that the source volume is not a DP volume that is the destination of an XDP relationship.
    * @param sourceCredentials Credentials for the source cluster.
    * @param destCredentials Credentials for the destination cluster.
    * @param endpoints a pair of source and destination endpoints between which the snapmirror relationship will be created.
    */
  def validateSnapMirrorRequest(sourceCredentials: ZapiCredentials, destCredentials: ZapiCredentials,
                                endpoints: SnapMirrorEndpoints, sourceWorkingEnvType: WorkingEnvironmentType,
                                destWorkingEnvType: WorkingEnvironmentType, policyName: String): Future[String] = {
    // Fetched once and shared: both SVM lists feed the running-state check and the peering check,
    // so each cluster's SVMs are listed a single time.
    val destSvmsF = zapiClient.describeSvms(destCredentials)
    val sourceSvmsF = zapiClient.describeSvms(sourceCredentials)
    // Policies are listed from the destination cluster only, and this one future is handed to both
    // license checks. The source cluster's licenses are therefore judged by the policy type found
    // on the destination. An unknown policy name gives None, which each license check rejects.
    val policyF = zapiClient.describeSnapMirrorPolicies(destCredentials)
      .map(_.find(_.name == policyName))

    // 1
    val snapMirrorNotExist = verifySnapMirrorNotExist(sourceCredentials, destCredentials, endpoints)

    // 2
    val destVolumeNotExists = verifyDestVolumeNotExist(destCredentials, endpoints)

    // 3
    val snapMirrorLicenseExistOnSource = validateLicencesExists(sourceCredentials, sourceWorkingEnvType,
      endpoints.sourceClusterName, policyF)
    val snapMirrorLicenseExistOnDestination = validateLicencesExists(destCredentials, destWorkingEnvType,
      endpoints.destinationClusterName, policyF)

    // 4
    val svmsRunning = validateSVMsAreRunning(endpoints, sourceSvmsF, destSvmsF)

    // 5
    val destVersionSameOrHigherThanSource = verifyDestVersionSameOrHigherThanSource(
      sourceCredentials, destCredentials, endpoints)

    // 6
    val svmPeeringIsPossible = verifySvmPeeringIsPossible(sourceCredentials, destCredentials, endpoints,
      sourceSvmsF, destSvmsF)

    // 7
    val sourceVolNotXdpDestination = verifyVolumeNotXdpDest(sourceCredentials, endpoints.sourceVolumeName,
      endpoints.sourceSvmName)

    // Every check above has already started, so the cluster queries run concurrently; this
    // comprehension only awaits them in order. When several checks fail, the error returned is the
    // first failing one in this list, not the first to finish. For example, if both the license
    // and running-state checks fail, the license error is reported.
    for {
      _ <- sourceVolNotXdpDestination
      _ <- snapMirrorNotExist
      _ <- destVolumeNotExists
      _ <- snapMirrorLicenseExistOnSource
      _ <- snapMirrorLicenseExistOnDestination
      _ <- svmsRunning
      _ <- destVersionSameOrHigherThanSource
      _ <- svmPeeringIsPossible
    } yield Success()
  }

  /**
    * If a volume is a DP (data protection volume) it should not be a destination of XDP (extended data protection) relationship
    * @param credentials Credentials for the Cluster on which the volume resides
    * @param volName     Volume name
    * @param svmName     SVM on which the volume resides
    */
  def verifyVolumeNotXdpDest(credentials: ZapiCredentials, volName: String, svmName: String): Future[Unit] = {
    // Relationships are listed from the volume's own cluster, where the volume would appear as a
    // destination.
    val snapmirrorsF = zapiClient.describeSnapMirrors(credentials)
    // Only the first volume matching the SVM and name is kept; an absent volume yields None.
    val volumeF = zapiClient.describeSvmVolumesWithFilter(credentials, svmName, Some(volName))
      .map(_.headOption)

    for {
      snapmirrors <- snapmirrorsF
      volumeOpt <- volumeF
    } yield {
      // A relationship matches only when the volume name, the SVM name and the
      // extended_data_protection type all agree; fold(false)(_ => true) turns the found option
      // into a Boolean.
      val isXdpDest = snapmirrors.find { response =>
        response.destVolumeEndpoint.volumeName == volName &&
          response.destVolumeEndpoint.svmName == svmName &&
          response.relationshipType == SnapMirrorRelationshipType.extended_data_protection
      }.fold(false)(_ => true)

      // A volume that was not found counts as not DP, so the check passes for it.
      val isDp = volumeOpt.fold(false)(_.volumeType == VolumeType.dp)
      // Both conditions are required: a DP volume with no XDP relationship passes, and so does an
      // XDP destination that is not DP.
      if (isDp && isXdpDest)
        throw SnapMirrorSourceIsXdpDestination(volName)
    }
  }

  /**
    * Verifies that no SnapMirror relationship already exists
    */
  def verifySnapMirrorNotExist(sourceCredentials: ZapiCredentials, destCredentials: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[String] = {
    // Queries the destination cluster filtered to the source/destination SVM pair, then narrows to
    // the exact volume pair; a relationship between the same SVMs on other volumes does not count.
    zapiClient
      .describeSnapMirrorsWithFilter(destCredentials, new SnapMirrorFilter(endpoints.sourceSvmName, endpoints.destinationSvmName))
      .map {
      _.find { response =>
          response.sourceVolumeEndpoint.volumeName == endpoints.sourceVolumeName &&
          response.destVolumeEndpoint.volumeName == endpoints.destinationVolumeName
      }.fold(Success()) {
        // Thrown inside map, so the caller receives a failed future rather than a thrown
        // exception.
        _ => throw SnapMirrorRelationshipAlreadyExists(endpoints)
      }
    }
  }

  /**
    * Verifies that the source volume exists (and online).
    */
  def verifySourceVolumeIsOnline(sourceCredentials: ZapiCredentials, endpoints: SnapMirrorEndpoints, weName: String): Future[String] = {
    // Two failure cases: a missing volume fails with SnapMirrorSourceVolumeNotFound naming weName,
    // and a volume in any state but online fails with BadRequestException.
    zapiClient.volume(sourceCredentials, endpoints.sourceSvmName, Some(endpoints.sourceVolumeName))
      .map(_.getOrElse(throw new SnapMirrorSourceVolumeNotFound(weName, endpoints.sourceVolumeName)))
      .map { vol =>
        if (vol.state == VolumeState.online)
          Success()
        else
          throw new BadRequestException("Source volume " + endpoints.sourceVolumeName + " must be online for replication.")
      }
  }

  /**
    * Verifies that the destination ONTAP version is the same as or later than the source version.
    * When both are at 8.3.0 or later the versions are accepted; otherwise the destination's
    * generation and major version must not be lower than the source's.
    */
  def verifyDestVersionSameOrHigherThanSource(sourceCredentials: ZapiCredentials, destCredentials: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[String] = {
    val sourceOntapVersionF = zapiClient.describeOntapVersion(sourceCredentials)
    val destOntapVersionF = zapiClient.describeOntapVersion(destCredentials)

    // Curried so that the source version is applied first; returns true when the pair is
    // acceptable.
    def validateVersions(sourceVersion: OntapVersion)(destVersion: OntapVersion): Boolean = {
      val xdpThreshold = OntapVersion(8, 3, 0)

      // Once both versions reach 8.3.0, any pair passes, even a destination older than the source:
      // source 9.1.0 with destination 8.3.2 is accepted.
      if (sourceVersion >= xdpThreshold && destVersion >= xdpThreshold)
        true
      else if ((sourceVersion.generation, sourceVersion.major) <=(destVersion.generation, destVersion.major))
        true
      else
        false
    }

    for {
      sourceOntapVersion <- sourceOntapVersionF
      destOntapVersion <- destOntapVersionF
      // Turns the Boolean into a future step, so a rejection ends the comprehension as a failed
      // future that carries both version strings.
      _ <- if (validateVersions(sourceOntapVersion)(destOntapVersion))
        FSuccess()
      else
        Future.failed(DestinationOntapVersionLessThanSource(endpoints, sourceOntapVersion.version, destOntapVersion.version))
    } yield Success()

  }

  /**
   * Checks that the cluster holds the unexpired licenses the policy type needs: async_mirror needs
   * snapmirror, vault needs snapvault, and mirror_vault needs both. Only ON_PREM and VSA working
   * environments are handled; any other type raises a BadRequestException.
   */
  def validateLicencesExists(clusterCredentials: ZapiCredentials, workingEnvType: WorkingEnvironmentType,
                             clusterName: String, policyF: Future[Option[SnapMirrorPolicy]]): Future[String] = {

    // A license counts when its name matches exactly and it has either no expiration time or one
    // later than System.currentTimeMillis, so expiration is read as epoch milliseconds.
    def doValidate(licenseName: String, licenses: Seq[License]): Boolean = {
      licenses.exists { l =>
        l.name == licenseName &&
          l.expirationTime.fold(true)(_ > System.currentTimeMillis())
      }
    }

    def validateLicensesExistHelper(licenses: Seq[License], policy: Option[SnapMirrorPolicy]) = {
      // A missing policy (None from the name lookup) is rejected here, only after the licenses
      // have been fetched.
      policy.fold[String](throw new BadRequestException("No policy matching the given name was found")) {
        _.policyType match {
          case SnapMirrorPolicyType.async_mirror =>
            if (!doValidate("snapmirror", licenses)) {
              throw SnapMirrorLicenseNotFound(clusterName, "SnapMirror")
            }
            Success()
          case SnapMirrorPolicyType.vault =>
            if (!doValidate("snapvault", licenses)) {
              throw SnapMirrorLicenseNotFound(clusterName, "SnapVault")
            }
            Success()
          case SnapMirrorPolicyType.mirror_vault =>
            val snapVaultValid = doValidate("snapvault", licenses)
            val snapMirrorValid = doValidate("snapmirror", licenses)
            (snapVaultValid, snapMirrorValid) match {
              case (true, true) => Success()
              case (false, true) => throw SnapMirrorLicenseNotFound(clusterName, "SnapVault")
              case (true, false) => throw SnapMirrorLicenseNotFound(clusterName, "SnapMirror")
              case (false, false) => throw SnapMirrorLicenseNotFound(clusterName, "SnapMirror and SnapVault")
            }
          // Any other policy type is rejected. This branch is reached only through fold's Some
          // case, so policy holds a value here.
          case _ =>
            throw new BadRequestException(s"Invalid SnapMirror policy ${policy.get.name}")
        }
      }
    }

    if (workingEnvType == ON_PREM || workingEnvType == VSA) {
      val licensesF = zapiClient.describeLicenses(clusterCredentials)
      // The license list and the shared policy future are awaited together; a failure of either
      // fails this check.
      for {
        licenses <- licensesF
        policy <- policyF
      } yield validateLicensesExistHelper(licenses, policy)
    } else {
      throw new BadRequestException(s"Invalid working environment type: $workingEnvType")
    }

  }

  /**
    * Verifies that source and destination SVMs are running
    */
  def validateSVMsAreRunning(endpoints: SnapMirrorEndpoints, sourceSvmsF: Future[Seq[SvmResponse]],
                             destSvmsF: Future[Seq[SvmResponse]]): Future[String] = {

    // The source lookup is awaited first, so when both SVMs are missing only the source error is
    // reported.
    val svmPair = for {
      srcSvmResponse <- sourceSvmsF.map(_.find(_.svmName == endpoints.sourceSvmName)
        .getOrElse(throw new BadRequestException(s"Source SVM was not found in cluster ${endpoints.sourceClusterName}")))
      destSvmResponse <- destSvmsF.map(_.find(_.svmName == endpoints.destinationSvmName)
        .getOrElse(throw new BadRequestException(s"Destination SVM was not found in cluster ${endpoints.destinationClusterName}")))
    } yield (srcSvmResponse, destSvmResponse)

    svmPair.map {
      case (src, dst) =>
        // The source state is checked before the destination state; only SvmState.running passes.
        if (src.svmState != SvmState.running) {
          throw new SnapMirrorException(s"Source SVM ${endpoints.sourceSvmName} state is ${src.svmState}: Should be running")
        } else if (dst.svmState != SvmState.running) {
          throw new SnapMirrorException(s"Destination SVM ${endpoints.destinationSvmName} state is ${dst.svmState}: Should be running")
        } else {
          Success()
        }
    }
  }

  /**
    * Verifies that a peer relationship between the source and destination SVMs is possible.
    * (PeerRelations don't yet exist, and there are no naming conflicts with the source and destination SVM names).
    */
  def verifySvmPeeringIsPossible(sourceCredentials: ZapiCredentials, destCredentials: ZapiCredentials, endpoints: SnapMirrorEndpoints,
                                 sourceSvmsF: Future[Seq[SvmResponse]], destSvmsF: Future[Seq[SvmResponse]]) = {

    val destSvmsPeerF = zapiClient.describeSvmPeers(destCredentials)
    val sourceSvmsPeerF = zapiClient.describeSvmPeers(sourceCredentials)

    // True only when neither cluster already lists a peering between exactly these two SVMs on
    // these two clusters.
    val svmPeeringNotExistsF = for {
      sourceSVMPeer <- sourceSvmsPeerF.map(_.find(
        svmPeer =>
          svmPeer.localSvmName == endpoints.sourceSvmName &&
            svmPeer.peerSvm == endpoints.destinationSvmName &&
            svmPeer.peerClusterName == endpoints.destinationClusterName
      ))

      destSVMPeer <- destSvmsPeerF.map(_.find(
        svmPeer =>
          svmPeer.localSvmName == endpoints.destinationSvmName &&
            svmPeer.peerSvm == endpoints.sourceSvmName &&
            svmPeer.peerClusterName == endpoints.sourceClusterName
      ))

    } yield (sourceSVMPeer.isEmpty && destSVMPeer.isEmpty)

    // Gathers up to four conflicts instead of stopping at the first, so every naming problem
    // appears in one message. A conflict is an SVM on one cluster that shares the other side's SVM
    // name, or an existing peer with that name that belongs to some third cluster.
    def checkSvmNameCollisions() = {
      for {
        sourceContainsDestSvmName <- sourceSvmsF.map(_.find(_.svmName == endpoints.destinationSvmName)
          .map(_ => s"An SVM with the name ${endpoints.destinationSvmName} exists on the source cluster ${endpoints.sourceClusterName}"))

        destContainsSourceSvmName <- destSvmsF.map(_.find(_.svmName == endpoints.sourceSvmName)
          .map(_ => s"An SVM with the name ${endpoints.sourceSvmName} exists on the destination cluster ${endpoints.destinationClusterName}"))

        sourcePeersContainDestSvmName <- sourceSvmsPeerF.map(_.find(
          svmPeer => {
            // A peer with the destination SVM's name on the destination cluster itself is the
            // intended pairing and is excluded; only the same name on another cluster counts as a
            // conflict.
            svmPeer.peerSvm == endpoints.destinationSvmName &&
              svmPeer.peerClusterName != endpoints.destinationClusterName
          })
          .map(_ =>
            s"An SVM peer relationship between an SVM with the name ${endpoints.destinationSvmName} already exists on the source cluster ${endpoints.sourceClusterName}"))

        destPeersContainDestSvmName <- destSvmsPeerF.map(_.find(
          svmPeer => {
            svmPeer.peerSvm == endpoints.sourceSvmName &&
              svmPeer.peerClusterName != endpoints.sourceClusterName
          }).map(_ =>
          s"An SVM peer relationship between an SVM with the name ${endpoints.sourceSvmName} already exists on the destination cluster ${endpoints.destinationClusterName}"))

        // flatten drops the None results, leaving only the messages from checks that found a
        // conflict.
        validationErrors = List(sourceContainsDestSvmName, destContainsSourceSvmName, sourcePeersContainDestSvmName, destPeersContainDestSvmName).flatten
      } yield {
        if (!validationErrors.isEmpty)
          throw SnapMirrorSvmPeeringNotPossible(endpoints, validationErrors)
        else
          Success()
      }
    }

    for {
      svmPeerNotExists <- svmPeeringNotExistsF
      // When a matching peering already exists on either cluster, the collision checks are skipped
      // and this step passes.
      _ <- if (svmPeerNotExists) checkSvmNameCollisions() else FSuccess()
    } yield Success()
  }

  /**
   * Any volume with this name in the destination SVM fails the check, whatever its state.
   */
  def verifyDestVolumeNotExist(destCredentials: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[String] = {
    val volumeF = zapiClient.volume(destCredentials, endpoints.destinationSvmName, Some(endpoints.destinationVolumeName))
    volumeF.flatMap { volumeOption =>
      volumeOption.fold(FSuccess()) {
        // Thrown inside flatMap, so it surfaces as a failed future.
        _ => throw DestinationVolumeAlreadyExists(endpoints.destinationVolumeName)
      }
    }
  }

}

/**
 * Holds the exceptions raised by the checks; each one builds its full user-facing message from its
 * fields when it is constructed.
 */
object ValidateReplicationSetup {
  case class SnapMirrorRelationshipAlreadyExists(endpoints: SnapMirrorEndpoints)
    extends SnapMirrorException(s"A SnapMirror relationship already exists between the source volume (${endpoints.sourceVolumeName}) on ${endpoints.sourceClusterName} " +
      s"and the destination volume (${endpoints.destinationVolumeName}) on ${endpoints.destinationClusterName}.")

  case class SnapMirrorLicenseNotFound(clusterName: String, replicationType: String)
    extends SnapMirrorException(s"A $replicationType license is not present or has expired on the cluster $clusterName. " +
      s"Add the required license to the cluster and then try again.")

  /**
   * The validation errors are joined with ". " into a single run of sentences, followed by the
   * closing advice.
   */
  case class SnapMirrorSvmPeeringNotPossible(endpoints: SnapMirrorEndpoints, validationErrors: List[String])
    extends SnapMirrorException(s"Creating an SVM peer relationship between ${endpoints.sourceClusterName} (SVM ${endpoints.sourceSvmName}, Volume ${endpoints.sourceVolumeName}) " +
      s"and ${endpoints.destinationClusterName} (SVM ${endpoints.destinationSvmName}, Volume ${endpoints.destinationVolumeName}) is not possible: " +
      s"${validationErrors.mkString(". ")}. Choose a different volume on a different SVM.")

  case class ReplicationSvmPeeringNotPossible(endpoints: SnapMirrorEndpoints, validationErrors: List[String])
    extends SnapMirrorException(s"Creating an SVM peer relationship between ${endpoints.sourceClusterName} (SVM ${endpoints.sourceSvmName}, Volume ${endpoints.sourceVolumeName}) " +
      s"and ${endpoints.destinationClusterName} (SVM ${endpoints.destinationSvmName}, Volume ${endpoints.destinationVolumeName}) is not possible: " +
      s"${validationErrors.mkString(". ")}. Choose a different volume on a different SVM.")

  case class DestinationOntapVersionLessThanSource(endpoints: SnapMirrorEndpoints, sourceOntapVersion: String, destinationOntapVersion: String)
    extends SnapMirrorException(s"The ONTAP version of destination cluster ${endpoints.destinationClusterName} is $destinationOntapVersion and source cluster ${endpoints.sourceClusterName} is $sourceOntapVersion. " +
      s"The version of Data ONTAP that is running on the destination must be the same or a later version than the one running on the source")

  case class DestinationVolumeAlreadyExists(destVolumeName: String)
    extends SnapMirrorException(s"A volume with the name $destVolumeName already exists. Choose a different volume name.")

  case class SnapMirrorSourceIsXdpDestination(srcVolumeName: String)
    extends SnapMirrorException(s"The source volume $srcVolumeName is a data protection volume and a destination for an existing XDP typed snapmirror relationship")
}
