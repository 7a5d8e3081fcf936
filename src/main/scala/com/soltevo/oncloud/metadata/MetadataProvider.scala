/*
 * Works out which cloud this instance runs on and where it is placed, and returns the answer as a
 * future InstancePlacementResponse. MetadataProvider.instancePlacement asks the AWS provider first
 * and asks the Azure provider only when AWS yields None. Both providers implement
 * CloudIdentityPlacementDataProvider. Setting the ic.test system property skips both probes.
 */
package com.soltevo.oncloud.metadata

import java.io.File

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.OccmNetworkData
import scala.concurrent.Future
import scala.util.control.NonFatal

object MetadataProvider extends BaseClient {

  protected def awsIdentity(): Future[Option[InstancePlacementResponse]] = {
    new AwsIdentityPlacementDataProvider().identityData()
  }

  protected def azureIdentity(): Future[Option[InstancePlacementResponse]] = {
    new AzureIdentityPlacementDataProvider().identityData()
  }

  // AWS is tried first, then Azure
  def instancePlacement(): Future[Option[InstancePlacementResponse]] = {
    // Only "true" or "false", in any case, parse here; any other value of ic.test makes toBoolean
    // throw.
    System.getProperty("ic.test", "false").toBoolean match {
      case true => Future.successful(Some(InstancePlacementResponse(OCCMProperties.icRegionName, None, None, None, "AWS", None)))
      case false => awsIdentity().flatMap {
        case Some(identity) => Future.successful(Some(identity))
        case None => azureIdentity().map {
          case Some(identity) => Some(identity)
          case None => None
        }
      }
    }
  }

}

class AwsIdentityPlacementDataProvider extends CloudIdentityPlacementDataProvider with AwsActorClient with BaseClient {

  def identityData(): Future[Option[InstancePlacementResponse]] = {
    val client = awsClient()
    client.describeIdentityData() flatMap { identityO =>
      identityO match {
        case Some(identity) =>
          client.describeOccmNetworkData() flatMap { networkDataO: Option[Seq[OccmNetworkData]] =>
            // Only the first network data entry is used, and an empty sequence leaves the VPC,
            // subnet and key pair as None.
            val netO = networkDataO.flatMap(_.headOption.map(head => head))
            client.describePlacementRole().map { r =>
              // Keeps the text after the marker, so "arn:aws:iam::1:instance-profile/role-a" gives
              // "role-a"; a role string without the marker throws, and the recoverWith below turns
              // that into None.
              val rNameO = r.map(i => i.split("instance-profile/")(1))
              Some(InstancePlacementResponse(identity.region, netO.map(_.vpcId), netO.map(_.subnetId), netO.flatMap(_.keyPair), "AWS", rNameO))
            }
          }
        case None => Future.successful(None)
      }
    } recoverWith {
      // A failure in any of the three describe calls gives None, so instancePlacement then falls
      // back to the Azure check.
      case NonFatal(e) => Future.successful(None)
    }
  }
}

class AzureIdentityPlacementDataProvider extends CloudIdentityPlacementDataProvider {

  def identityData(): Future[Option[InstancePlacementResponse]] = {

    // Azure is detected only by running on Linux with the waagent log file present; no network or
    // role data is collected.
    if (OCCMProperties.isLinux && new File("/var/log/waagent.log").exists()) {
      Future.successful(Some(InstancePlacementResponse("", None, None, None, "Azure", None)))
    } else Future.successful(None)
  }
}

trait CloudIdentityPlacementDataProvider {
  def identityData(): Future[Option[InstancePlacementResponse]]
}
