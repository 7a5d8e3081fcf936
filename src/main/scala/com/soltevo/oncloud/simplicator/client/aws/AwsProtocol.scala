/*
 * Declares the AWS operations the program asks the simplicator for (EC2, EBS, CloudFormation, IAM,
 * KMS, S3, Kinesis, Cognito and the instance metadata of the host) together with the JAX-RS verb
 * and path of each, from which ClientFactory builds the HTTP client. All paths start with /aws.
 * Request maps the arguments: AwsCredentials and the region go as the aws_* headers, a Filter as
 * ?key=..&value=.., a plain third argument fills the path expression, and an AwsRequest becomes the
 * JSON body (path expressions then name its fields). Calls without credentials (the instance
 * metadata and Cognito registration) carry only the provider proxy headers, or none.
 * The companion builds the client and lists, for each write, the cached reads it makes stale.
 */
package com.soltevo.oncloud.simplicator.client.aws

import java.io.File
import javax.ws.rs._

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

import scala.concurrent.{ExecutionContext, Future}

/**
 * Reads of a single resource return None when AWS knows no such resource; writes return the id of
 * what they created or changed. Every method is abstract, so a plain class can implement the
 * protocol as well as the generated client.
 */
trait AwsProtocol {

  // EC2 instances

  @GET @Path("/aws/ec2/instances")
  def describeInstances(credentials: AwsCredentials, region: String): Future[Seq[Instance]]

  @GET @Path("/aws/ec2/instances?key={filter.key}&value={filter.value}")
  def describeInstancesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Instance]]

  @GET @Path("/aws/ec2/instances/{instanceId}/status")
  def describeInstanceStatus(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceStatusResponse]

  @GET @Path("/aws/ec2/instances/{instanceId}/console-log")
  def describeInstanceConsoleLog(credentials: AwsCredentials, region: String, instanceId: String): Future[File]

  @PUT @Path("/aws/ec2/instances/{instanceId}/start")
  def startInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String]

  @PUT @Path("/aws/ec2/instances/{instanceId}/stop")
  def stopInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String]

  @PUT @Path("/aws/ec2/instances/type")
  def modifyInstanceType(credentials: AwsCredentials, region: String, request: InstanceTypeRequest): Future[String]

  @PUT @Path("/aws/ec2/instances/termination-policy")
  def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String, request: InstanceTerminationPolicy): Future[String]

  @POST @Path("/aws/ec2/instances/allowed-to-run")
  def allowedToRunInstance(credentials: AwsCredentials, region: String, request: AllowedToRunInstanceRequest): Future[AllowedToRunInstanceResponse]

  // tags

  @GET @Path("/aws/ec2/tags")
  def describeTags(credentials: AwsCredentials, region: String): Future[Seq[TagKey]]

  @GET @Path("/aws/ec2/tags?key={filter.key}&value={filter.value}")
  def describeTagsWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[TagKey]]

  @POST @Path("/aws/ec2/tags")
  def createTags(credentials: AwsCredentials, region: String, request: CreateTagsRequest): Future[String]

  @POST @Path("/aws/ec2/tags/delete")
  def deleteTags(credentials: AwsCredentials, region: String, request: DeleteTagsRequest): Future[String]

  /**
   * Asks whether the credentials may delete the tags (a dry run of deleteTags).
   */
  @POST @Path("/aws/ec2/tags/delete/allowed")
  def allowedToDeleteTags(credentials: AwsCredentials, region: String, request: DeleteTagsRequest): Future[AllowedToDeleteTagsResponse]

  // CloudFormation

  /**
   * stackId is a stack id or a stack name.
   */
  @GET @Path("/aws/cloudformation/stacks/{stackId}")
  def describeCloudFormationStack(credentials: AwsCredentials, region: String, stackId: String): Future[Option[Stack]]

  @GET @Path("/aws/cloudformation/stacks/{stackName}/events")
  def describeCloudFormationStackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]]

  /**
   * Returns the new stack's id.
   */
  @POST @Path("/aws/cloudformation/stacks")
  def createCloudFormationStack(credentials: AwsCredentials, region: String, request: CreateStackRequest): Future[String]

  @DELETE @Path("/aws/cloudformation/stacks/{stackId}")
  def deleteCloudFormationStack(credentials: AwsCredentials, region: String, stackId: String): Future[String]

  // EBS volumes

  @GET @Path("/aws/ec2/volumes")
  def describeEbsVolumes(credentials: AwsCredentials, region: String): Future[Seq[Volume]]

  @GET @Path("/aws/ec2/volumes?key={filter.key}&value={filter.value}")
  def describeEbsVolumesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Volume]]

  /**
   * Returns the new volume's id.
   */
  @POST @Path("/aws/ec2/volumes")
  def createEbsVolume(credentials: AwsCredentials, region: String, request: CreateEbsVolumeRequest): Future[String]

  /**
   * Returns the attached volume's id.
   */
  @POST @Path("/aws/ec2/volumes/attach")
  def attachEbsVolume(credentials: AwsCredentials, region: String, request: AttachEbsVolumeRequest): Future[String]

  @POST @Path("/aws/ec2/volumes/detach")
  def detachEbsVolume(credentials: AwsCredentials, region: String, request: DetachEbsVolumeRequest): Future[String]

  @DELETE @Path("/aws/ec2/volumes/{volumeId}")
  def deleteEbsVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[String]

  @PUT @Path("/aws/ec2/volumes/auto-enable-io")
  def modifyVolumeAutoEnableIO(credentials: AwsCredentials, region: String, request: ModifyVolumeAutoEnableIORequest): Future[String]

  @PUT @Path("/aws/ec2/volumes/deletion-policy")
  def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String, request: ModifyVolumeDeletionPolicyRequest): Future[String]

  // EBS snapshots

  /**
   * The snapshots the account owns.
   */
  @GET @Path("/aws/ec2/snapshots/owner/{accountId}")
  def describeSnapshots(credentials: AwsCredentials, region: String, accountId: String): Future[Seq[Snapshot]]

  @GET @Path("/aws/ec2/volumes/{volumeId}/snapshots")
  def describeSnapshotsByVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[Seq[Snapshot]]

  /**
   * Returns the new snapshot's id.
   */
  @PUT @Path("/aws/ec2/volumes/{volumeId}/snapshot")
  def createSnapshot(credentials: AwsCredentials, region: String, volumeId: String): Future[String]

  @DELETE @Path("/aws/ec2/snapshots/{snapshotId}")
  def deleteSnapshot(credentials: AwsCredentials, region: String, snapshotId: String): Future[String]

  // VPC, subnets, security groups, routing

  @GET @Path("/aws/ec2/vpcs")
  def describeVpcs(credentials: AwsCredentials, region: String): Future[Seq[Vpc]]

  @GET @Path("/aws/ec2/vpcs/{vpcId}")
  def describeVpcById(credentials: AwsCredentials, region: String, vpcId: String): Future[Option[Vpc]]

  @GET @Path("/aws/ec2/vpcs/{vpcId}/route-tables")
  def describeRouteTablesByVpc(credentials: AwsCredentials, region: String, vpcId: String): Future[Seq[RouteTable]]

  @GET @Path("/aws/ec2/subnets")
  def describeSubnets(credentials: AwsCredentials, region: String): Future[Seq[Subnet]]

  @GET @Path("/aws/ec2/subnets/{subnetId}")
  def describeSubnet(credentials: AwsCredentials, region: String, subnetId: String): Future[Option[Subnet]]

  @GET @Path("/aws/ec2/security-groups")
  def describeSecurityGroups(credentials: AwsCredentials, region: String): Future[Seq[SecurityGroup]]

  @GET @Path("/aws/ec2/security-groups?key={filter.key}&value={filter.value}")
  def describeSecurityGroupsWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[SecurityGroup]]

  /**
   * Returns the new group's id.
   */
  @POST @Path("/aws/ec2/security-groups")
  def createSecurityGroup(credentials: AwsCredentials, region: String, request: CreateSecurityGroupRequest): Future[String]

  @DELETE @Path("/aws/ec2/security-groups/{securityGroupId}")
  def deleteSecurityGroup(credentials: AwsCredentials, region: String, securityGroupId: String): Future[String]

  @POST @Path("/aws/ec2/security-groups/ingress")
  def authorizeSecurityGroupIngress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String]

  @POST @Path("/aws/ec2/security-groups/egress")
  def authorizeSecurityGroupEgress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String]

  /**
   * Revokes the request's egress rules from the group.
   */
  @POST @Path("/aws/ec2/security-groups/egress/revoke")
  def deleteSecurityGroupEgress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String]

  @GET @Path("/aws/ec2/network-interfaces?key={filter.key}&value={filter.value}")
  def describeNetworkInterfacesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[NetworkInterface]]

  @GET @Path("/aws/ec2/dhcp-options/{dhcpOptionsId}")
  def describeDhcpOptions(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Option[DhcpOptions]]

  @GET @Path("/aws/ec2/key-pairs")
  def describeKeyPairs(credentials: AwsCredentials, region: String): Future[Seq[KeyPair]]

  /**
   * The names of the regions the account can use.
   */
  @GET @Path("/aws/ec2/regions")
  def describeRegions(credentials: AwsCredentials): Future[Seq[String]]

  // account, IAM, KMS

  @GET @Path("/aws/account/id")
  def describeAccountId(credentials: AwsCredentials): Future[String]

  /**
   * The names of the account's IAM roles.
   */
  @GET @Path("/aws/iam/roles")
  def describeIamRoles(credentials: AwsCredentials): Future[Seq[String]]

  @GET @Path("/aws/kms/keys")
  def describeEncryptionKeys(credentials: AwsCredentials, region: String): Future[Seq[EncryptionKey]]

  // the EC2 instance the program runs on (None when it runs elsewhere)

  @GET @Path("/aws/metadata/identity-data")
  def describeIdentityData(): Future[Option[IdentityData]]

  @GET @Path("/aws/metadata/network-data")
  def describeOccmNetworkData(): Future[Option[Seq[OccmNetworkData]]]

  /**
   * The ARN of the instance profile the host runs with.
   */
  @GET @Path("/aws/metadata/placement-role")
  def describePlacementRole(): Future[Option[String]]

  // S3

  @GET @Path("/aws/s3/buckets")
  def describeS3Buckets(credentials: AwsCredentials): Future[Seq[S3BucketInfo]]

  @POST @Path("/aws/s3/buckets/{request.bucket}/objects")
  def describeS3ObjectsWithPrefix(credentials: AwsCredentials, request: S3BucketWithPrefix): Future[Seq[S3ObjectInfo]]

  @GET @Path("/aws/s3/buckets/{object.bucket}/objects/{object.key}")
  def downloadS3Object(credentials: AwsCredentials, `object`: S3Object): Future[File]

  @DELETE @Path("/aws/s3/buckets/{object.bucket}/objects/{object.key}")
  def deleteS3Object(credentials: AwsCredentials, `object`: S3Object): Future[String]

  // Kinesis

  @POST @Path("/aws/kinesis/records")
  def sendRecord(credentials: AwsCredentials, region: String, record: KinesisRecordRequest): Future[String]

  // Cognito

  @POST @Path("/aws/cognito/register")
  def newCognitoIdentity(request: CognitoIdentityRequest): Future[CognitoIdentityResponse]

  /**
   * Credentials for the request's identity, carrying that identity.
   */
  @POST @Path("/aws/cognito/credentials")
  def createTemporaryCredentials(request: CognitoCredentialsRequest): Future[AwsCredentials]

  @POST @Path("/aws/cognito/identity_data")
  def sendIdentityData(credentials: AwsCredentials, request: SendIdentityDataRequest): Future[String]
}

object AwsProtocol {

  /**
   * Callers pass the arguments explicitly or have them in implicit scope; the client goes through
   * the default provider proxy.
   */
  def apply(implicit actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cache: Boolean, oc: OccmContext): AwsProtocol =
    ClientFactory.client[AwsProtocol](onCompletionHook, cache, ProxyServerSettings.defaultProxy)

  private val instanceReads = List("AwsProtocol.describeInstances", "AwsProtocol.describeInstancesWithFilter")
  private val volumeReads = List("AwsProtocol.describeEbsVolumes", "AwsProtocol.describeEbsVolumesWithFilter")
  private val snapshotReads = List("AwsProtocol.describeSnapshots", "AwsProtocol.describeSnapshotsByVolume")
  private val securityGroupReads = List("AwsProtocol.describeSecurityGroups", "AwsProtocol.describeSecurityGroupsWithFilter")
  private val tagReads = List("AwsProtocol.describeTags", "AwsProtocol.describeTagsWithFilter")
  private val stackReads = List("AwsProtocol.describeCloudFormationStack", "AwsProtocol.describeCloudFormationStackEvents")

  /**
   * Each write and the cached reads whose answers it changes. Tags show in every described
   * resource, so a tag write makes all of them stale.
   */
  val evictionEntries = Seq[(String, Seq[String])](
    // method                                          // cache entries
    ("AwsProtocol.startInstance"                     , "AwsProtocol.describeInstanceStatus" :: instanceReads),
    ("AwsProtocol.stopInstance"                      , "AwsProtocol.describeInstanceStatus" :: instanceReads),
    ("AwsProtocol.modifyInstanceType"                , instanceReads),
    ("AwsProtocol.modifyInstanceTerminationPolicy"   , instanceReads),
    ("AwsProtocol.createTags"                        , tagReads ++ instanceReads ++ volumeReads ++ snapshotReads ++ securityGroupReads),
    ("AwsProtocol.deleteTags"                        , tagReads ++ instanceReads ++ volumeReads ++ snapshotReads ++ securityGroupReads),
    ("AwsProtocol.createCloudFormationStack"         , stackReads ++ instanceReads ++ securityGroupReads),
    ("AwsProtocol.deleteCloudFormationStack"         , stackReads ++ instanceReads ++ securityGroupReads),
    ("AwsProtocol.createEbsVolume"                   , volumeReads),
    ("AwsProtocol.attachEbsVolume"                   , volumeReads ++ instanceReads),
    ("AwsProtocol.detachEbsVolume"                   , volumeReads ++ instanceReads),
    ("AwsProtocol.deleteEbsVolume"                   , volumeReads),
    ("AwsProtocol.modifyVolumeAutoEnableIO"          , volumeReads),
    ("AwsProtocol.modifyVolumeDeletionPolicy"        , volumeReads ++ instanceReads),
    ("AwsProtocol.createSnapshot"                    , snapshotReads),
    ("AwsProtocol.deleteSnapshot"                    , snapshotReads),
    ("AwsProtocol.createSecurityGroup"               , securityGroupReads),
    ("AwsProtocol.deleteSecurityGroup"               , securityGroupReads),
    ("AwsProtocol.authorizeSecurityGroupIngress"     , securityGroupReads),
    ("AwsProtocol.authorizeSecurityGroupEgress"      , securityGroupReads),
    ("AwsProtocol.deleteSecurityGroupEgress"         , securityGroupReads),
    ("AwsProtocol.deleteS3Object"                    , List("AwsProtocol.describeS3ObjectsWithPrefix"))
  )
}
