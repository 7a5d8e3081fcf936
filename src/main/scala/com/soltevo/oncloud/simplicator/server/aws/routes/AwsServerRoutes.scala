/*
 * Serves every AwsProtocol call (except the Cognito ones, which CognitoRoutes serves) at the verb
 * and path its client sends, below the /aws prefix that the server binding adds: the credentials
 * and region come from the aws_* headers (AwsRoutes), a filter from ?key=&value=, a request message
 * from the JSON body, and a path argument (an instance, volume or stack id, an S3 bucket and key)
 * from its one path segment, where a '/' inside it arrives as %2F. A String result is the answer's
 * body as it is; any other result is answered as JSON, None as null; a File as the file.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Route => _, _}
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.aws.AwsRoutes
import spray.routing.{Directives, Route}

/**
 * A concrete class supplies the execution context that ServerRoutes asks for and whatever
 * AwsRoutes needs; the Server mounts awsRoutes under "aws" after the Cognito routes, so a path
 * starting "cognito" never reaches this trait.
 */
trait AwsServerRoutes extends Directives with ServerRoutes with AwsRoutes {

  /**
   * Fixed path segments are tried before a Segment could take them as an id.
   */
  val awsRoutes: Route =
    // Alternatives joined by ~ are tried in order, and a rejection passes the request on to the
    // next one, so the first alternative that matches both path and method answers.
    pathPrefix("ec2") {
      pathPrefix("instances")(instanceRoutes) ~
        pathPrefix("tags")(tagRoutes) ~
        pathPrefix("volumes")(volumeRoutes) ~
        pathPrefix("snapshots")(snapshotRoutes) ~
        pathPrefix("vpcs")(vpcRoutes) ~
        pathPrefix("subnets")(subnetRoutes) ~
        pathPrefix("security-groups")(securityGroupRoutes) ~
        path("network-interfaces") {
          // Only the filtered lookup is served for network interfaces; unlike instances or tags,
          // no plain awsGet follows it.
          awsFilteredGet() { r => r.service.describeNetworkInterfacesWithFilter(r.creds, r.region, r.filter).map(toJson(_)) }
        } ~
        path("dhcp-options" / Segment) { id =>
          awsGet() { r => r.service.describeDhcpOptions(r.creds, r.region, id).map(toJson(_)) }
        } ~
        path("key-pairs") {
          awsGet() { r => r.service.describeKeyPairs(r.creds, r.region).map(toJson(_)) }
        } ~
        path("regions") {
          awsGet() { r => r.service.describeRegions(r.creds).map(toJson(_)) }
        }
    } ~
      pathPrefix("cloudformation" / "stacks")(stackRoutes) ~
      path("account" / "id") {
        // No toJson: the account id is a String, so it goes out as the plain body.
        awsGet() { r => r.service.describeAccountId(r.creds) }
      } ~
      path("iam" / "roles") {
        awsGet() { r => r.service.describeIamRoles(r.creds).map(toJson(_)) }
      } ~
      path("kms" / "keys") {
        awsGet() { r => r.service.describeEncryptionKeys(r.creds, r.region).map(toJson(_)) }
      } ~
      pathPrefix("metadata")(metadataRoutes) ~
      pathPrefix("s3" / "buckets")(s3Routes) ~
      path("kinesis" / "records") {
        // The result is passed through without toJson, so the service's reply is the body as it
        // is.
        awsPost[KinesisRecordRequest]() { r => r.service.sendRecord(r.creds, r.region, r.entity) }
      }

  /**
   * Each Segment route needs a fixed suffix after the id, so "/instances/i-1/start" yields id
   * "i-1" and cannot be mistaken for "type" or "termination-policy".
   */
  private def instanceRoutes: Route =
    pathEnd {
      // The filtered form comes first so that a GET carrying ?key=&value= reaches it; awsGet is
      // the fallback for a bare GET.
      awsFilteredGet() { r => r.service.describeInstancesWithFilter(r.creds, r.region, r.filter).map(toJson(_)) } ~
        awsGet() { r => r.service.describeInstances(r.creds, r.region).map(toJson(_)) }
    } ~
      path("type") {
        // Nothing identifies the instance in the path, so the call's arguments all come from the
        // JSON body.
        awsPut[InstanceTypeRequest]() { r => r.service.modifyInstanceType(r.creds, r.region, r.entity) }
      } ~
      path("termination-policy") {
        awsPut[InstanceTerminationPolicy]() { r => r.service.modifyInstanceTerminationPolicy(r.creds, r.region, r.entity) }
      } ~
      path("allowed-to-run") {
        // A query sent as a POST, because its question travels in the body; the answer comes back
        // as JSON.
        awsPost[AllowedToRunInstanceRequest]() { r => r.service.allowedToRunInstance(r.creds, r.region, r.entity).map(toJson(_)) }
      } ~
      path(Segment / "status") { id =>
        awsGet() { r => r.service.describeInstanceStatus(r.creds, r.region, id).map(toJson(_)) }
      } ~
      path(Segment / "console-log") { id =>
        // The console log comes back as a file, sent as an attachment named after it.
        awsGetFile() { r => r.service.describeInstanceConsoleLog(r.creds, r.region, id) }
      } ~
      path(Segment / "start") { id =>
        // A PUT with no body, since the path's id is the only argument start and stop need.
        awsNoArgPut() { r => r.service.startInstance(r.creds, r.region, id) }
      } ~
      path(Segment / "stop") { id =>
        awsNoArgPut() { r => r.service.stopInstance(r.creds, r.region, id) }
      }

  private def tagRoutes: Route =
    pathEnd {
      awsFilteredGet() { r => r.service.describeTagsWithFilter(r.creds, r.region, r.filter).map(toJson(_)) } ~
        awsGet() { r => r.service.describeTags(r.creds, r.region).map(toJson(_)) } ~
        awsPost[CreateTagsRequest]() { r => r.service.createTags(r.creds, r.region, r.entity) }
    } ~
      path("delete") {
        awsPost[DeleteTagsRequest]() { r => r.service.deleteTags(r.creds, r.region, r.entity) }
      } ~
      path("delete" / "allowed") {
        awsPost[DeleteTagsRequest]() { r => r.service.allowedToDeleteTags(r.creds, r.region, r.entity).map(toJson(_)) }
      }

  private def stackRoutes: Route =
    pathEnd {
      awsPost[CreateStackRequest]() { r => r.service.createCloudFormationStack(r.creds, r.region, r.entity) }
    } ~
      path(Segment / "events") { name =>
        awsGet() { r => r.service.describeCloudFormationStackEvents(r.creds, r.region, name).map(toJson(_)) }
      } ~
      path(Segment) { id =>
        // GET and DELETE share the one-segment path and are told apart by method alone.
        awsGet() { r => r.service.describeCloudFormationStack(r.creds, r.region, id).map(toJson(_)) } ~
          awsDelete() { r => r.service.deleteCloudFormationStack(r.creds, r.region, id) }
      }

  private def volumeRoutes: Route =
    pathEnd {
      awsFilteredGet() { r => r.service.describeEbsVolumesWithFilter(r.creds, r.region, r.filter).map(toJson(_)) } ~
        awsGet() { r => r.service.describeEbsVolumes(r.creds, r.region).map(toJson(_)) } ~
        awsPost[CreateEbsVolumeRequest]() { r => r.service.createEbsVolume(r.creds, r.region, r.entity) }
    } ~
      path("attach") {
        awsPost[AttachEbsVolumeRequest]() { r => r.service.attachEbsVolume(r.creds, r.region, r.entity) }
      } ~
      path("detach") {
        awsPost[DetachEbsVolumeRequest]() { r => r.service.detachEbsVolume(r.creds, r.region, r.entity) }
      } ~
      path("auto-enable-io") {
        awsPut[ModifyVolumeAutoEnableIORequest]() { r => r.service.modifyVolumeAutoEnableIO(r.creds, r.region, r.entity) }
      } ~
      path("deletion-policy") {
        awsPut[ModifyVolumeDeletionPolicyRequest]() { r => r.service.modifyVolumeDeletionPolicy(r.creds, r.region, r.entity) }
      } ~
      path(Segment / "snapshots") { id =>
        // The plural "snapshots" lists a volume's snapshots; the singular "snapshot" below creates
        // one with a bodiless PUT.
        awsGet() { r => r.service.describeSnapshotsByVolume(r.creds, r.region, id).map(toJson(_)) }
      } ~
      path(Segment / "snapshot") { id =>
        awsNoArgPut() { r => r.service.createSnapshot(r.creds, r.region, id) }
      } ~
      path(Segment) { id =>
        awsDelete() { r => r.service.deleteEbsVolume(r.creds, r.region, id) }
      }

  private def snapshotRoutes: Route =
    // Snapshots are listed by owning account, e.g. "/snapshots/owner/123" gives accountId "123"; a
    // single segment is read as a snapshot id and serves only DELETE.
    path("owner" / Segment) { accountId =>
      awsGet() { r => r.service.describeSnapshots(r.creds, r.region, accountId).map(toJson(_)) }
    } ~
      path(Segment) { id =>
        awsDelete() { r => r.service.deleteSnapshot(r.creds, r.region, id) }
      }

  private def vpcRoutes: Route =
    pathEnd {
      awsGet() { r => r.service.describeVpcs(r.creds, r.region).map(toJson(_)) }
    } ~
      path(Segment / "route-tables") { id =>
        // A VPC's route tables, e.g. "/vpcs/vpc-1/route-tables" passes "vpc-1".
        awsGet() { r => r.service.describeRouteTablesByVpc(r.creds, r.region, id).map(toJson(_)) }
      } ~
      path(Segment) { id =>
        awsGet() { r => r.service.describeVpcById(r.creds, r.region, id).map(toJson(_)) }
      }

  private def subnetRoutes: Route =
    pathEnd {
      awsGet() { r => r.service.describeSubnets(r.creds, r.region).map(toJson(_)) }
    } ~
      path(Segment) { id =>
        awsGet() { r => r.service.describeSubnet(r.creds, r.region, id).map(toJson(_)) }
      }

  private def securityGroupRoutes: Route =
    pathEnd {
      awsFilteredGet() { r => r.service.describeSecurityGroupsWithFilter(r.creds, r.region, r.filter).map(toJson(_)) } ~
        awsGet() { r => r.service.describeSecurityGroups(r.creds, r.region).map(toJson(_)) } ~
        awsPost[CreateSecurityGroupRequest]() { r => r.service.createSecurityGroup(r.creds, r.region, r.entity) }
    } ~
      path("ingress") {
        // Ingress, egress and revoking egress all take the same request message and differ only by
        // path and by the service call they make.
        awsPost[AuthorizeSecurityGroupRequest]() { r => r.service.authorizeSecurityGroupIngress(r.creds, r.region, r.entity) }
      } ~
      path("egress") {
        awsPost[AuthorizeSecurityGroupRequest]() { r => r.service.authorizeSecurityGroupEgress(r.creds, r.region, r.entity) }
      } ~
      path("egress" / "revoke") {
        // Revoking is a POST to "egress/revoke"; path("egress") does not take it because path
        // needs the path to end there.
        awsPost[AuthorizeSecurityGroupRequest]() { r => r.service.deleteSecurityGroupEgress(r.creds, r.region, r.entity) }
      } ~
      path(Segment) { id =>
        awsDelete() { r => r.service.deleteSecurityGroup(r.creds, r.region, id) }
      }

  /**
   * The host's metadata, asked for without credentials.
   */
  private def metadataRoutes: Route =
    path("identity-data") {
      // These routes hand over the service alone, with no credentials or region.
      awsGetNoCredentials() { service => service.describeIdentityData().map(toJson(_)) }
    } ~
      path("network-data") {
        awsGetNoCredentials() { service => service.describeOccmNetworkData().map(toJson(_)) }
      } ~
      path("placement-role") {
        awsGetNoCredentials() { service => service.describePlacementRole().map(toJson(_)) }
      }

  /**
   * The S3 calls carry an empty region; the bucket and the key are one path segment each.
   */
  private def s3Routes: Route =
    pathEnd {
      // Listing buckets takes credentials only.
      awsGet() { r => r.service.describeS3Buckets(r.creds).map(toJson(_)) }
    } ~
      path(Segment / "objects") { _ =>
        awsPost[S3BucketWithPrefix]() { r => r.service.describeS3ObjectsWithPrefix(r.creds, r.entity).map(toJson(_)) }
      } ~
      path(Segment / "objects" / Segment) { (bucket, key) =>
        // The bucket and key come decoded from their segments:
        // "/s3/buckets/b1/objects/logs%2Fa.txt" gives bucket "b1" and key "logs/a.txt". A GET
        // downloads the object as a file and a DELETE removes it.
        awsGetFile() { r => r.service.downloadS3Object(r.creds, S3Object(bucket, key)) } ~
          awsDelete() { r => r.service.deleteS3Object(r.creds, S3Object(bucket, key)) }
      }
}
