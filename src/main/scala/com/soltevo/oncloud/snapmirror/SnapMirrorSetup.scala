/*
 * Creates a SnapMirror replication relationship between a source and a destination volume through
 * ZAPI calls, then waits until transfers have begun. The public entry point first reads the source
 * ONTAP version and the named policy, adjusts the relationship type for older sources, and creates
 * the relationship on the destination. It then polls until that relationship is visible,
 * initializes it, and polls again until its state shows that mirroring has started. Timeouts and
 * failed transfers surface as a relationship exception that names all six endpoint names.
 */
package com.soltevo.oncloud.snapmirror

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.snapmirror.ReplicationSetup.{SnapMirrorEndpoints, SnapMirrorException}
import com.soltevo.oncloud.snapmirror.SnapMirrorSetup.SnapMirrorRelationshipException
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

/**
 * Relies on zapiClient and logger from the mixed-in traits; every ZAPI call here goes through
 * zapiClient.
 */
trait SnapMirrorSetup extends ZapiClient with Loggable {

  /**
    * If the source ONTAP version is less than 8.3.0, the relationship type is derived from the policy type:
    * "vault" for vault policies and "data_protection" for async mirror policies. Other policy types are rejected.
    */
  def adjustRelationshipTypeForOntapVersion(request: SnapMirrorRequest,
                                            sourceVersion: OntapVersion,
                                            snapMirrorPolicy: Option[SnapMirrorPolicy]): SnapMirrorRequest = {
    // Comparison is against exactly 8.3.0, so an 8.2.x source with a vault policy gets type vault,
    // while 8.3.0 itself returns the request untouched. When the policy was not found (None), even
    // an old source keeps the request's existing type.
    if (sourceVersion < OntapVersion(8, 3, 0)) {
      snapMirrorPolicy.map { policy =>
        val relationshipType = policy.policyType match {
          case SnapMirrorPolicyType.vault => SnapMirrorRelationshipType.vault
          case SnapMirrorPolicyType.async_mirror => SnapMirrorRelationshipType.data_protection
          case SnapMirrorPolicyType.mirror_vault =>
            throw new BadRequestException(s"Mirror and Vault policies are supported in ONTAP version 8.3 and later")
          case _ =>
            throw new BadRequestException(s"Invalid SnapMirror policy type ${policy.policyType} for policy ${policy.name}")
        }
        request.copy(relationshipType = relationshipType)
      }.getOrElse(request)
    } else {
      request
    }
  }

  def establishSnapMirror(sourceZapiCreds: ZapiCredentials,
                          destinationZapiCreds: ZapiCredentials,
                          endpoints: SnapMirrorEndpoints,
                          policyName: String,
                          scheduleName: Option[String],
                          maxTransferRate: Option[Integer] = None): Future[SnapMirrorResponse] = {
    logger.info(s"About to setup snapmirror relationship")

    // The request starts with extended_data_protection; maxTransferRate is unboxed from a Java
    // Integer, and None stays None.
    val request = SnapMirrorRequest(
      destEndPoint = SnapMirrorEndPoint(endpoints.destinationClusterName, endpoints.destinationSvmName, endpoints.destinationVolumeName),
      sourceEndPoint = SnapMirrorEndPoint(endpoints.sourceClusterName, endpoints.sourceSvmName, endpoints.sourceVolumeName),
      schedule = scheduleName,
      policy = policyName,
      relationshipType = SnapMirrorRelationshipType.extended_data_protection, // Default type; may be overridden below.
      maxTransferRate = maxTransferRate.map(Integer2int)
    )

    // Returns true if the indicated SnapMirror relationship sufficiently matches the given endpoints; else returns
    // false.
    def isSnapMirrorForEndpoints(snapMirror: SnapMirrorResponse, endpoints: SnapMirrorEndpoints): Boolean = {
      // Only relationship type and volume names are compared, because callers already narrow the
      // describe call to the source and destination SVMs. Other relationship types never match,
      // even with matching volume names.
      Seq(SnapMirrorRelationshipType.data_protection,
        SnapMirrorRelationshipType.extended_data_protection,
        SnapMirrorRelationshipType.vault)
        .contains(snapMirror.relationshipType) &&
        snapMirror.sourceVolumeEndpoint.volumeName == endpoints.sourceVolumeName &&
        snapMirror.destVolumeEndpoint.volumeName == endpoints.destinationVolumeName
    }

    // Returns true if the SnapMirror transfers have already begun; else returns false
    def isSnapMirroringProcessStarted(snapMirror: SnapMirrorResponse, endpoints: SnapMirrorEndpoints): Boolean = {
      // The idle-with-error arm lets monitoring stop as soon as a transfer fails instead of
      // waiting for the timeout. The caller then turns that case into an error.
      isSnapMirrorForEndpoints(snapMirror, endpoints) &&
        (snapMirror.mirrorState == SnapMirrorState.snapmirrored ||
          snapMirror.relationshipStatus.contains(SnapMirrorRelationshipStatus.transferring) ||
          (snapMirror.relationshipStatus.contains(SnapMirrorRelationshipStatus.idle) && snapMirror.lastTransferError.isDefined))
    }

    // Finds the relationship for the endpoints whose mirroring process has started. An idle relationship with a
    // last transfer error also matches, so that the failure can be reported by the caller.
    def snapMirrorMonitoringCriteria(destinationZapiCreds: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[Option[SnapMirrorResponse]] = {
      for {
        snapMirrors <- zapiClient.describeSnapMirrorsWithFilter(
          destinationZapiCreds,
          filter = SnapMirrorFilter(
            sourceLocation = endpoints.sourceSvmName,
            destinationLocation = endpoints.destinationSvmName
          )
        )
      } yield snapMirrors.find { snapMirror =>
        isSnapMirroringProcessStarted(snapMirror, endpoints)
      }
    }

    // Monitors the existence of SnapMirror relationship
    def monitorSnapMirrorExists(destinationZapiCreds: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[SnapMirrorResponse] = {
      // The fetch yields None until a relationship matching the endpoints appears, whatever its
      // state. onTimeout builds the exception the monitor fails with.
      Workflow.monitor(
        fetchResource = zapiClient.describeSnapMirrorsWithFilter(
          destinationZapiCreds,
          filter = SnapMirrorFilter(
            sourceLocation = endpoints.sourceSvmName,
            destinationLocation = endpoints.destinationSvmName
          )
        ).map(_.find { isSnapMirrorForEndpoints(_, endpoints) }),
        onTimeout = {
          SnapMirrorRelationshipException(
            endpoints, detailedMessage = "Timeout reached while waiting for SnapMirror relationship to be created"
          )
        }
      )
    }

    // Waits until the transfers have started, checking the relationship status and last transfer error besides the
    // mirror state. An idle relationship with a last transfer error is reported as a failure.
    def monitorSnapMirrorSuccessful(destinationZapiCreds: ZapiCredentials, endpoints: SnapMirrorEndpoints): Future[SnapMirrorResponse] = {
      val snapMirrorAfterMonitor = Workflow.monitor(
        fetchResource = {
          snapMirrorMonitoringCriteria(destinationZapiCreds, endpoints)
        },
        onTimeout = {
          SnapMirrorRelationshipException(
            endpoints, detailedMessage = "Timeout reached while waiting for SnapMirror state and status"
          )
        }
      )

      // On success, an idle relationship that carries a last transfer error becomes a failed
      // future with that error in the message. Any other relationship is returned as is, and an
      // existing failure passes through unchanged.
      snapMirrorAfterMonitor.transform(
        snapMirror => {
          if (snapMirror.relationshipStatus.contains(SnapMirrorRelationshipStatus.idle) && snapMirror.lastTransferError.isDefined) {
            throw SnapMirrorRelationshipException(endpoints, detailedMessage = s"SnapMirror last transfer error: ${snapMirror.lastTransferError.get}")
          }
          snapMirror
        },
        error => {
          error
        }
      )
    }

    // Steps run strictly in order and the first failed future skips the rest. Initialization is
    // issued only after the relationship is visible on the destination, and the result is the
    // relationship as it looked once transfers started.
    for {
      sourceVersion <- zapiClient.describeOntapVersion(sourceZapiCreds)
      // The policy is looked up on the destination by exact name. A missing name gives None rather
      // than an error, so the default relationship type is kept.
      snapMirrorPolicy <- zapiClient.describeSnapMirrorPolicies(destinationZapiCreds).map(_.find(_.name == policyName))
      _ <- zapiClient.createSnapMirror(destinationZapiCreds, adjustRelationshipTypeForOntapVersion(request, sourceVersion, snapMirrorPolicy))
      _ <- monitorSnapMirrorExists(destinationZapiCreds, endpoints)
      _ <- zapiClient.initializeSnapMirror(destinationZapiCreds, SnapMirrorVolumeEndPoint(endpoints.destinationSvmName, endpoints.destinationVolumeName))
      response <- monitorSnapMirrorSuccessful(destinationZapiCreds, endpoints)
    } yield response
  }
}

object SnapMirrorSetup {

  /**
   * The message embeds the cluster, SVM and volume names of both ends, followed by the detailed
   * message and a connectivity hint.
   */
  case class SnapMirrorRelationshipException(endpoints: SnapMirrorEndpoints, detailedMessage: String)
    extends SnapMirrorException(
      s"Error while establishing replication between ${endpoints.sourceClusterName} (SVM ${endpoints.sourceSvmName}, " +
        s"Volume ${endpoints.sourceVolumeName}) and ${endpoints.destinationClusterName} (SVM ${endpoints.destinationSvmName}, " +
        s"Volume ${endpoints.destinationVolumeName}): $detailedMessage. Verify network connectivity between the source " +
        s"and destination systems and then try again."
    )
}
