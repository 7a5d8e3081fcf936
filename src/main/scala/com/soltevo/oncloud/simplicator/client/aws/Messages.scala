/*
 * Request and response types of the AWS client protocol (AwsProtocol). Requests extend AwsRequest
 * (an AuditableMessage), so Request sends them as the JSON body and resolves path expressions
 * against them. Responses are plain case classes that JsonSupport (Jackson with the Scala module)
 * reads back; enumerated fields are scala Enumerations annotated with @JsonScalaEnumeration, so they
 * travel as their names ("running", "gp2", "CREATE_COMPLETE").
 */
package com.soltevo.oncloud.simplicator.client.aws

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.audit.AuditableMessage

import scala.concurrent.duration.Duration

object Messages {

  /**
   * cognitoIdentity is set on credentials issued for a Cognito identity (createTemporaryCredentials),
   * so their holder can tell which identity they belong to.
   */
  case class AwsCredentials(accessKey: String, secretKey: String, sessionId: Option[String] = None,
                            cognitoIdentity: Option[String] = None)

  case class AwsCredentialsWithRegion(credentials: AwsCredentials, region: String)

  /**
   * Every request body of the protocol extends this marker, so the client sends it as JSON.
   */
  trait AwsRequest extends AuditableMessage

  // enumerations

  object InstanceState extends Enumeration {
    type InstanceState = Value
    val pending, running = Value
    val `shutting-down` = Value("shutting-down")
    val terminated, stopping, stopped, rebooting = Value
    val `not-found` = Value("not-found")
  }
  class InstanceStateType extends TypeReference[InstanceState.type]

  /**
   * The summary of an instance or system status check.
   */
  object InstanceStatus extends Enumeration {
    type InstanceStatus = Value
    val ok, impaired = Value
    val `insufficient-data` = Value("insufficient-data")
    val `not-applicable` = Value("not-applicable")
    val initializing = Value
  }
  class InstanceStatusType extends TypeReference[InstanceStatus.type]

  object StackStatus extends Enumeration {
    type StackStatus = Value
    val CREATE_IN_PROGRESS, CREATE_FAILED, CREATE_COMPLETE,
    ROLLBACK_IN_PROGRESS, ROLLBACK_FAILED, ROLLBACK_COMPLETE,
    DELETE_IN_PROGRESS, DELETE_FAILED, DELETE_COMPLETE,
    UPDATE_IN_PROGRESS, UPDATE_COMPLETE_CLEANUP_IN_PROGRESS, UPDATE_COMPLETE,
    UPDATE_ROLLBACK_IN_PROGRESS, UPDATE_ROLLBACK_FAILED, UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS,
    UPDATE_ROLLBACK_COMPLETE, REVIEW_IN_PROGRESS = Value

    /**
     * The settled states a working environment's stack can be taken over from (discovery marks a
     * stack in any other state as not recoverable).
     */
    val validStackStatuses: Set[StackStatus] = Set(CREATE_COMPLETE, UPDATE_COMPLETE, UPDATE_ROLLBACK_COMPLETE)
  }
  class StackStatusType extends TypeReference[StackStatus.type]

  /**
   * The status of one resource of a stack, as its events report it.
   */
  object ResourceStatus extends Enumeration {
    type ResourceStatus = Value
    val CREATE_IN_PROGRESS, CREATE_FAILED, CREATE_COMPLETE,
    DELETE_IN_PROGRESS, DELETE_FAILED, DELETE_COMPLETE, DELETE_SKIPPED,
    UPDATE_IN_PROGRESS, UPDATE_FAILED, UPDATE_COMPLETE = Value
  }
  class ResourceStatusType extends TypeReference[ResourceStatus.type]

  object VolumeType extends Enumeration {
    type VolumeType = Value
    val standard, io1, gp2, sc1, st1 = Value
  }
  class VolumeTypeType extends TypeReference[VolumeType.type]

  object VolumeState extends Enumeration {
    type VolumeState = Value
    val creating, available = Value
    val `in-use` = Value("in-use")
    val deleting, deleted, error = Value
  }
  class VolumeStateType extends TypeReference[VolumeState.type]

  object SnapshotState extends Enumeration {
    type SnapshotState = Value
    val pending, completed, error = Value
  }
  class SnapshotStateType extends TypeReference[SnapshotState.type]

  object VpcState extends Enumeration {
    type VpcState = Value
    val pending, available = Value
  }
  class VpcStateType extends TypeReference[VpcState.type]

  object SubnetState extends Enumeration {
    type SubnetState = Value
    val pending, available = Value
  }
  class SubnetStateType extends TypeReference[SubnetState.type]

  object Tenancy extends Enumeration {
    type Tenancy = Value
    val default, dedicated, host = Value
  }
  class TenancyType extends TypeReference[Tenancy.type]

  /**
   * The KMS key states, and not_found for a key id that no key of the account carries.
   */
  object EncryptionKeyState extends Enumeration {
    type EncryptionKeyState = Value
    val Enabled, Disabled, PendingDeletion, PendingImport, not_found = Value
  }
  class EncryptionKeyStateType extends TypeReference[EncryptionKeyState.type]

  // EC2 instances

  /**
   * devices holds the device names of the instance's block device mappings (/dev/sda1, /dev/xvdb,
   * ...).
   */
  case class Instance(instanceId: String,
                      instanceType: String,
                      imageId: String,
                      @JsonScalaEnumeration(classOf[InstanceStateType]) state: InstanceState.InstanceState,
                      vpcId: String,
                      subnetId: String,
                      availabilityZone: String,
                      privateIpAddress: String,
                      devices: Option[Seq[String]],
                      tags: Map[String, String] = Map.empty) {

    /**
     * The instance's Name tag.
     */
    def name: Option[String] = tags.get("Name")

    /**
     * The public id of the working environment the instance belongs to, from its
     * WorkingEnvironmentId tag.
     */
    def workingEnvironmentPublicId: Option[String] = tags.get("WorkingEnvironmentId")
  }

  case class InstanceStatusResponse(@JsonScalaEnumeration(classOf[InstanceStateType]) status: InstanceState.InstanceState,
                                    @JsonScalaEnumeration(classOf[InstanceStatusType]) instanceStatus: InstanceStatus.InstanceStatus,
                                    @JsonScalaEnumeration(classOf[InstanceStatusType]) systemStatus: InstanceStatus.InstanceStatus)

  case class InstanceTypeRequest(instanceId: String, instanceType: String) extends AwsRequest

  /**
   * disableApiTermination = true protects the instance from being terminated through the API.
   */
  case class InstanceTerminationPolicy(instanceId: String, disableApiTermination: Boolean) extends AwsRequest

  /**
   * Asks whether the account may run the image on the instance type in the subnet (a dry run).
   */
  case class AllowedToRunInstanceRequest(instanceType: String, imageId: String, subnetId: String) extends AwsRequest

  /**
   * failureInfo is None when the instance may run, else the reason it may not.
   */
  case class AllowedToRunInstanceResponse(failureInfo: Option[String])

  // tags

  case class CreateTagsRequest(resources: Seq[String], tags: Map[String, String]) extends AwsRequest

  /**
   * With no tag keys, every tag of the resources is meant.
   */
  case class DeleteTagsRequest(resources: Seq[String], tagKeys: Seq[String] = Seq.empty) extends AwsRequest

  case class AllowedToDeleteTagsResponse(allowed: Boolean)

  /**
   * A tag key and the values it has across the resources described.
   */
  case class TagKey(key: String, values: Seq[String])

  // CloudFormation

  /**
   * instanceId is the stack's InstanceId output (single-node stacks) and clusterMgmtIpAddress the
   * cluster management address the stack exposes, when it has them.
   */
  case class Stack(id: String,
                   name: String,
                   creationTime: Long,
                   @JsonScalaEnumeration(classOf[StackStatusType]) status: StackStatus.StackStatus,
                   parameters: Map[String, String],
                   outputs: Map[String, String],
                   instanceId: Option[String],
                   clusterMgmtIpAddress: Option[String]) {

    def parameter(name: String): Option[String] = parameters.get(name)

    /**
     * True when one of the stack's instance id outputs (InstanceId, Node1InstanceID, ...) names the
     * instance.
     */
    def forInstance(id: String): Boolean =
      outputs.exists { case (key, value) => key.toLowerCase.endsWith("instanceid") && value == id }
  }

  case class StackEvent(logicalResourceId: String,
                        resourceType: String,
                        @JsonScalaEnumeration(classOf[ResourceStatusType]) resourceStatus: ResourceStatus.ResourceStatus,
                        resourceStatusReason: String,
                        timestamp: Long)

  /**
   * template is the template body, or its URL when templateIsUrl is set; timeout None leaves the
   * stack without a creation timeout.
   */
  case class CreateStackRequest(name: String,
                                template: String,
                                parameters: Map[String, String],
                                timeout: Option[Duration],
                                disableRollback: Boolean,
                                templateIsUrl: Boolean = false) extends AwsRequest

  // EBS volumes and snapshots

  case class VolumeAttachment(instanceId: String, device: String)

  case class Volume(volumeId: String,
                    @JsonScalaEnumeration(classOf[VolumeTypeType]) volumeType: VolumeType.VolumeType,
                    size: Capacity,
                    @JsonScalaEnumeration(classOf[VolumeStateType]) state: VolumeState.VolumeState,
                    availabilityZone: String,
                    encrypted: Boolean,
                    kmsKeyId: Option[String],
                    attachment: Option[VolumeAttachment],
                    tags: Map[String, String] = Map.empty)

  /**
   * kmsKeyId None encrypts (when encrypted) with the account's default EBS key.
   */
  case class CreateEbsVolumeRequest(size: Capacity,
                                    availabilityZone: String,
                                    @JsonScalaEnumeration(classOf[VolumeTypeType]) volumeType: VolumeType.VolumeType,
                                    encrypted: Boolean,
                                    kmsKeyId: Option[String] = None) extends AwsRequest

  case class AttachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  case class DetachEbsVolumeRequest(volumeId: String, instanceId: String, device: String) extends AwsRequest

  case class ModifyVolumeAutoEnableIORequest(volumeId: String, autoEnableIO: Boolean) extends AwsRequest

  /**
   * Sets whether the volume attached to the instance at the device goes with the instance when it
   * is terminated.
   */
  case class ModifyVolumeDeletionPolicyRequest(instanceId: String, volumeId: String, device: String,
                                               deleteOnTermination: Boolean) extends AwsRequest

  case class Snapshot(snapshotId: String,
                      volumeId: String,
                      @JsonScalaEnumeration(classOf[SnapshotStateType]) state: SnapshotState.SnapshotState,
                      startTime: Long,
                      tags: Map[String, String] = Map.empty)

  // VPC, subnets, security groups, routing

  case class Vpc(vpcId: String,
                 @JsonScalaEnumeration(classOf[VpcStateType]) state: VpcState.VpcState,
                 cidrBlock: String,
                 dhcpOptionsId: String,
                 @JsonScalaEnumeration(classOf[TenancyType]) tenancy: Tenancy.Tenancy,
                 default: Boolean,
                 tags: Map[String, String] = Map.empty)

  case class Subnet(subnetId: String,
                    vpcId: String,
                    @JsonScalaEnumeration(classOf[SubnetStateType]) state: SubnetState.SubnetState,
                    cidrBlock: String,
                    availabilityZone: String,
                    availableIps: Int,
                    tags: Map[String, String] = Map.empty)

  /**
   * vpcId is None for a group outside any VPC (EC2-Classic).
   */
  case class SecurityGroup(securityGroupId: String,
                           name: String,
                           description: String,
                           vpcId: Option[String],
                           tags: Map[String, String] = Map.empty)

  case class CreateSecurityGroupRequest(name: String, vpcId: String, description: String) extends AwsRequest

  /**
   * One rule: protocol ("-1" for all), port range (-1 for all), and the sources or destinations as
   * CIDR blocks and as security group ids.
   */
  case class IpPermission(ipProtocol: String, fromPort: Int, toPort: Int, ipRanges: Seq[String],
                          groupIds: Seq[String] = Seq.empty)

  /**
   * The rules to add to (authorize) or remove from (revoke) the security group.
   */
  case class AuthorizeSecurityGroupRequest(securityGroupId: String, ipPermissions: Seq[IpPermission]) extends AwsRequest

  /**
   * instanceId is set for a route whose target is an instance.
   */
  case class Route(destinationCidrBlock: Option[String], instanceId: Option[String])

  /**
   * associations holds the ids of the subnets associated with the table.
   */
  case class RouteTable(routeTableId: String,
                        vpcId: String,
                        isMainTable: Boolean,
                        associations: Seq[String],
                        routes: Seq[Route],
                        tags: Map[String, String] = Map.empty)

  case class PrivateIpAddress(privateIpAddress: String, isPrimary: Boolean)

  /**
   * deviceNumber is the attachment's device index, None when the interface is not attached.
   */
  case class NetworkInterface(networkInterfaceId: String,
                              deviceNumber: Option[Int],
                              privateIpAddresses: Seq[PrivateIpAddress],
                              tags: Map[String, String] = Map.empty)

  /**
   * configurations maps each option name (domain-name, domain-name-servers, ...) to its values.
   */
  case class DhcpOptions(dhcpOptionsId: String, configurations: Map[String, Seq[String]])

  case class KeyPair(name: String)

  // KMS

  case class EncryptionKey(keyId: String,
                           alias: String,
                           @JsonScalaEnumeration(classOf[EncryptionKeyStateType]) status: EncryptionKeyState.EncryptionKeyState,
                           validTo: Option[Long],
                           origin: String)

  // instance metadata of the host the program runs on

  case class IdentityData(instanceId: String,
                          instanceType: String,
                          imageId: String,
                          accountId: String,
                          region: String,
                          availabilityZone: String,
                          privateIp: String)

  case class OccmNetworkData(vpcId: String, subnetId: String, keyPair: Option[String])

  // S3

  case class S3Object(bucket: String, key: String) extends AwsRequest

  case class S3BucketWithPrefix(bucket: String, prefix: String) extends AwsRequest

  case class S3BucketInfo(name: String)

  /**
   * A file that a reader lists: name is its full name (for an S3 object its key),
   * nameWithExtension its last path segment, lastModified the epoch milliseconds of its last change.
   */
  trait ObjectInfo {
    def name: String

    def nameWithExtension: String

    def lastModified: Long

    /**
     * The file name without the given extension, e.g. "cot.manifest.9.5" for
     * "cot.manifest.9.5.json" and "json".
     */
    def nameOnly(extension: String): String = nameWithExtension.stripSuffix(s".$extension")

    /**
     * nameOnly without its first prefixLength characters, e.g. "9.5" for "cot.manifest.9.5.json",
     * "json" and the length of "cot.manifest.".
     */
    def subNameOnly(extension: String, prefixLength: Int): String = nameOnly(extension).substring(prefixLength)
  }

  case class S3ObjectInfo(key: String, lastModified: Long) extends ObjectInfo {
    override def name: String = key

    override def nameWithExtension: String = key.substring(key.lastIndexOf('/') + 1)
  }

  // Kinesis

  case class KinesisRecordRequest(stream: String, data: String) extends AwsRequest

  // Cognito

  case class CognitoIdentityRequest(accountId: String, poolId: String) extends AwsRequest

  case class CognitoIdentityResponse(cognitoIdentity: String)

  case class CognitoCredentialsRequest(cognitoIdentity: String, roleArn: String) extends AwsRequest

  /**
   * The identity data records to store for the Cognito identity the credentials belong to.
   */
  case class SendIdentityDataRequest(records: Map[String, String]) extends AwsRequest
}
