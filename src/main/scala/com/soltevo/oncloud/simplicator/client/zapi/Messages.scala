/*
 * Request and response types of the storage cluster's management API client (ZapiProtocol).
 * Requests extend ZapiMessage, so the client sends them as the JSON body of a call; responses are
 * read back from JSON. Enumeration fields (plain, Option or Seq) carry @JsonScalaEnumeration so they
 * travel as their names, and Option[Long] fields name their content type, which Jackson cannot see
 * through erasure. Enumerations whose values the cluster reports extend ZapiEnumeration, so a
 * state string this code does not know becomes `undefined` instead of an error.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import java.util.Date

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.auto.JsonSupport

import scala.concurrent.duration.Duration

/**
 * All storage-cluster types sit inside this object, so callers import Messages._ or qualify names.
 * Its Disk is a different type from AzureMessages.Disk, so code that imports both objects must
 * qualify Disk.
 */
object Messages {

  /**
   * The address, user name and password for one cluster login. It does not extend ZapiMessage, so
   * it is not a request type.
   */
  case class ZapiCredentials(ip: String, userName: String, password: String)

  /**
   * Every request extends this, so Request turns it into the JSON body (and resolves path and
   * query expressions against it).
   */
  trait ZapiMessage extends AuditableMessage

  // <editor-fold desc="Storage-OS versions">

  /**
   * Release version as generation.major.minor, e.g. 8.3.0. Versions compare field by field.
   */
  case class OntapVersion(generation: Int, major: Int, minor: Int) extends Ordered[OntapVersion] {
    /**
     * Joins the three fields with dots and no padding, so OntapVersion(9, 1, 0) gives "9.1.0".
     * Compare versions with compare, not with this string: "9.10.0" sorts before "9.9.0" as text.
     */
    def version: String = s"$generation.$major.$minor"

    /**
     * Tuple ordering checks generation first, then major, then minor, so the first differing field
     * decides. For 9.1.0 against 8.3.2, generation 9 > 8 gives a positive result whatever the
     * other fields hold. 9.10.0 against 9.9.0 also comes out positive, because 10 > 9 as Ints.
     */
    override def compare(that: OntapVersion): Int =
      Ordering[(Int, Int, Int)].compare((generation, major, minor), (that.generation, that.major, that.minor))
  }

  /**
   * The full release text the cluster reports, build details included.
   */
  case class OntapFullVersion(version: String)

  /**
   * Version of the management API itself, e.g. 1.30.
   */
  case class OntapApiVersion(major: Int, minor: Int)

  // </editor-fold>

  // <editor-fold desc="Cluster, nodes and system">

  case class ClusterInfo(clusterName: String, clusterUuid: String)

  /**
   * A single flag read back from the cluster; it has no request counterpart in this object.
   */
  case class ClusterActiveResponse(isActive: Boolean)

  /**
   * Identifies one node. systemId is also the suffix OccmApplicationRecord puts in its record
   * name.
   */
  case class SystemInfo(nodeName: String, systemId: String, serialNumber: String)

  /**
   * A node and whether the cluster reports it healthy; the node list is a Seq of these.
   */
  case class ClusterNode(nodeName: String, isNodeHealthy: Boolean)

  /**
   * Holds only the deployment id the cluster reports for the instance it runs on.
   */
  case class VirtualMachineInstanceInfo(deploymentId: String)

  /**
   * Creating a cluster needs only its name. Other nodes then join it through JoinClusterRequest,
   * by the address of the created cluster.
   */
  case class CreateClusterRequest(clusterName: String) extends ZapiMessage

  /**
   * Sent to a node that is not yet clustered, naming the address of the cluster it should join.
   */
  case class JoinClusterRequest(clusterIpAddress: String) extends ZapiMessage

  /**
   * inhibitTakeover keeps the partner from taking over while this node is down.
   */
  case class ShutdownNodeRequest(nodeName: String, inhibitTakeover: Boolean) extends ZapiMessage

  /**
   * allowVersionMismatch lets the takeover go ahead when the two nodes run different versions.
   */
  case class NodeTakeoverRequest(nodeName: String, allowVersionMismatch: Boolean) extends ZapiMessage

  /**
   * The type alias has the same name as the object, so fields are typed
   * ClusterFailoverState.ClusterFailoverState. The same pattern holds for every enumeration below.
   */
  object ClusterFailoverState extends ZapiEnumeration {
    type ClusterFailoverState = Value
    val connected, takeover_in_progress, in_takeover, giveback_in_progress, waiting_for_giveback, error = Value
  }

  class ClusterFailoverStateType extends TypeReference[ClusterFailoverState.type]

  /**
   * Unlike ClusterFailoverState, this describes whether the node is in takeover.
   */
  object ClusterTakeoverState extends ZapiEnumeration {
    type ClusterTakeoverState = Value
    val not_in_takeover, in_takeover, takeover_failed = Value
  }

  /**
   * Named in TakeoverInfo.state.
   */
  class ClusterTakeoverStateType extends TypeReference[ClusterTakeoverState.type]

  /**
   * stateDescription is free text carried beside the enumerated state, so an undefined state still
   * comes with the cluster's wording.
   */
  case class FailoverNodeInfo(name: String,
                              @JsonScalaEnumeration(classOf[ClusterFailoverStateType]) state: ClusterFailoverState.ClusterFailoverState,
                              stateDescription: String)

  /**
   * takeoverPossible and takeoverNotPossibleReason are read as given; nothing here ties the reason
   * text to the flag's value.
   */
  case class TakeoverInfo(@JsonScalaEnumeration(classOf[ClusterTakeoverStateType]) state: ClusterTakeoverState.ClusterTakeoverState,
                          takeoverPossible: Boolean,
                          takeoverNotPossibleReason: String)

  /**
   * takeoverInfo is an Option, so a reply without a takeover block reads as None and not as an
   * error.
   */
  case class StorageFailoverInfo(node: FailoverNodeInfo, takeoverInfo: Option[TakeoverInfo])

  /**
   * One entry for each node the cluster reports in its failover answer.
   */
  case class ClusterFailoverResponse(storageFailoverInfos: Seq[StorageFailoverInfo])

  /**
   * A license with no expiration in the reply reads as None.
   */
  case class License(name: String, @JsonDeserialize(contentAs = classOf[java.lang.Long]) expirationTime: Option[Long])

  /**
   * codes is a Seq, so several license codes can be added in one call.
   */
  case class AddLicenseRequest(codes: Seq[String]) extends ZapiMessage

  /**
   * state is the enforcement stage the cluster reports for the subscription (e.g. reminder, warning,
   * enforcement).
   */
  case class Subscription(serialNumber: String, expirationTime: Long, state: String)

  /**
   * Carries the license text as one String.
   */
  case class AddSubscriptionRequest(license: String) extends ZapiMessage

  /**
   * Extends ZapiEnumeration, so an unfamiliar schedule name read from a policy does not fail the
   * whole SnapshotPolicyResponse.
   */
  object Frequency extends ZapiEnumeration {
    type Frequency = Value
    val hourly, daily, weekly, monthly = Value
  }

  /**
   * Named in SnapshotPolicySchedule.schedule.
   */
  class FrequencyType extends TypeReference[Frequency.type]

  /**
   * A policy holds one of these for each schedule it uses; retention is a plain Int count for that
   * schedule.
   */
  case class SnapshotPolicySchedule(@JsonScalaEnumeration(classOf[FrequencyType]) schedule: Frequency.Frequency, retention: Int)

  /**
   * schedules may be empty; comment is the policy's free text.
   */
  case class SnapshotPolicyResponse(name: String, schedules: Seq[SnapshotPolicySchedule], comment: String)

  /**
   * Each time unit is a list, so a schedule can name several values per unit, e.g. hours Seq(0,
   * 12).
   */
  case class CronJobSchedule(name: String,
                             description: String,
                             months: Seq[Int],
                             days: Seq[Int],
                             weekDays: Seq[Int],
                             hours: Seq[Int],
                             minutes: Seq[Int])

  /**
   * The only value is panic; with ZapiEnumeration any other state the cluster reports reads as
   * undefined.
   */
  object LowDurabilityState extends ZapiEnumeration {
    type LowDurabilityState = Value
    val panic = Value
  }

  /**
   * Shared by LowDurabilityResponse and ModifyLowDurabilityRequest.
   */
  class LowDurabilityStateType extends TypeReference[LowDurabilityState.type]

  /**
   * It uses the same enumeration type as the modify request, so a read state can be sent back
   * unchanged.
   */
  case class LowDurabilityResponse(@JsonScalaEnumeration(classOf[LowDurabilityStateType]) state: LowDurabilityState.LowDurabilityState)

  /**
   * The state is sent by name, e.g. "panic", because of the annotation.
   */
  case class ModifyLowDurabilityRequest(@JsonScalaEnumeration(classOf[LowDurabilityStateType]) state: LowDurabilityState.LowDurabilityState) extends ZapiMessage

  /**
   * message has no text when the ASUP is only asked for; uri is where the node should post it.
   */
  case class SendAsup(nodeName: String, message: String = "", uri: Option[String] = None) extends ZapiMessage

  /**
   * value is a plain Int sent as the request body.
   */
  case class DontFragFlag(value: Int) extends ZapiMessage

  /**
   * The key is fetched from url and attached to userName.
   */
  case class CreatePublicKeyFromUrlRequest(userName: String, url: String) extends ZapiMessage

  /**
   * Sets the proxy on a single node, named by nodeName.
   */
  case class AsupModifyProxyUrlRequest(nodeName: String, proxyUrl: String) extends ZapiMessage

  /**
   * collectOutput asks for the command's console output as the call's result.
   */
  case class SystemCliRequest(command: String, collectOutput: Boolean) extends ZapiMessage

  /**
   * content is written to path on the SVM named svmName.
   */
  case class TextFileRequest(path: String, content: String, svmName: String) extends ZapiMessage

  /**
   * Both halves are Strings. OccmApplicationRecord stores itself here as JSON text in value.
   */
  case class ApplicationRecord(name: String, value: String) extends ZapiMessage

  /**
   * The record this manager keeps on a cluster: who manages it and when it last checked in. It is
   * stored as the JSON value of an ApplicationRecord named appNamePrefix-systemId.
   */
  case class OccmApplicationRecord(systemId: String, url: String, version: String, platform: String, siteHost: String,
                                   lastCheckIn: Long = System.currentTimeMillis()) {
    /**
     * Returns a copy with lastCheckIn set to now and leaves the receiver unchanged, so the caller
     * must keep and send the returned record.
     */
    def checkIn: OccmApplicationRecord = copy(lastCheckIn = System.currentTimeMillis())

    /**
     * The name joins appNamePrefix and systemId with a dash, so systemId "sys1" gives "OCCM-sys1".
     * The value is the JSON text JsonSupport.toJson gives for the whole record, lastCheckIn
     * included.
     */
    def asApplicationRecord: ApplicationRecord = ApplicationRecord(s"${OccmApplicationRecord.appNamePrefix}-$systemId", JsonSupport.toJson(this))
  }

  /**
   * Companion that holds the name prefix only.
   */
  object OccmApplicationRecord {
    /**
     * The single source of the prefix asApplicationRecord uses; code that matches record names
     * must use this same value.
     */
    val appNamePrefix = "OCCM"
  }

  /**
   * One entry for each installed image; isCurrent marks the image in use.
   */
  case class SystemImageResponse(image: String, version: String, isCurrent: Boolean)

  /**
   * Chooses which installed image the node boots by default.
   */
  case class SetDefaultImageRequest(nodeName: String, imageName: String) extends ZapiMessage

  /**
   * The image is fetched from url onto nodeName; its progress comes back as
   * DownloadUnpackSystemImageStatusResponse.
   */
  case class DownloadUnpackSystemImageRequest(nodeName: String, url: String) extends ZapiMessage

  /**
   * runStatus is "Exited" once the job ended; exitStatus then says "Success" or "Failed".
   */
  case class DownloadUnpackSystemImageStatusResponse(runStatus: String, exitStatus: String, exitMessage: String)

  /**
   * A download of the update package for the whole cluster; compare the per-node
   * DownloadUnpackSystemImageRequest.
   */
  case class DownloadClusterImageRequest(packageUrl: String) extends ZapiMessage

  /**
   * Values are the cluster's phase names, and Enumeration maps by exact name. A changed spelling
   * therefore reads as undefined.
   */
  object ClusterImageDownloadStatus extends ZapiEnumeration {
    type ClusterImageDownloadStatus = Value
    val async_pkg_get_phase_running, async_pkg_get_phase_complete, async_pkg_get_phase_failed,
    async_pkg_get_phase_timedout, async_pkg_get_phase_aborted = Value
  }

  /**
   * Named in DownloadClusterImageStatusResponse.status.
   */
  class ClusterImageDownloadStatusType extends TypeReference[ClusterImageDownloadStatus.type]

  /**
   * failureReason is an Option, so a reply without one reads as None.
   */
  case class DownloadClusterImageStatusResponse(@JsonScalaEnumeration(classOf[ClusterImageDownloadStatusType]) status: ClusterImageDownloadStatus.ClusterImageDownloadStatus,
                                                failureReason: Option[String])

  /**
   * Names the package version to move the cluster to; progress comes back as
   * ClusterImageUpdateResponse.
   */
  case class ClusterImageUpdateRequest(version: String) extends ZapiMessage

  /**
   * The update's lifecycle states. Both canceled and failed are separate values, so a check for a
   * finished update must test every terminal value it cares about.
   */
  object NduStatus extends ZapiEnumeration {
    type NduStatus = Value
    val initializing, in_progress, waiting, paused_by_user, paused_on_error, completed, canceled, failed = Value
  }

  /**
   * Named in ClusterImageUpdateResponse.status.
   */
  class NduStatusType extends TypeReference[NduStatus.type]

  /**
   * message is optional text that comes with the status.
   */
  case class ClusterImageUpdateResponse(@JsonScalaEnumeration(classOf[NduStatusType]) status: NduStatus.NduStatus, message: Option[String])

  // </editor-fold>

  // <editor-fold desc="Users and SVMs">

  case class SvmCredentials(userName: String, password: String)

  /**
   * A plain Enumeration, not ZapiEnumeration, so the undefined fallback does not apply. It only
   * appears in requests here, sent by name.
   */
  object AuthMethod extends Enumeration {
    type AuthMethod = Value
    val password, publickey = Value
  }

  class AuthMethodType extends TypeReference[AuthMethod.type]

  /**
   * A plain Enumeration used only in CreateUserRequest; each value goes out as its name, e.g.
   * "ssh".
   */
  object UserApplication extends Enumeration {
    type UserApplication = Value
    val ontapi, ssh, http, console = Value
  }

  class UserApplicationType extends TypeReference[UserApplication.type]

  /**
   * The request carries both svmCredentials.userName and userName, and nothing here ties the two
   * together. Each application needs its own request, because only one UserApplication fits.
   */
  case class CreateUserRequest(svmCredentials: SvmCredentials,
                               @JsonScalaEnumeration(classOf[UserApplicationType]) userApplication: UserApplication.UserApplication,
                               @JsonScalaEnumeration(classOf[AuthMethodType]) authMethod: AuthMethod.AuthMethod,
                               userName: String,
                               svmName: String) extends ZapiMessage

  /**
   * The user name and the new password both come from svmCredentials.
   */
  case class ModifyUserPasswordRequest(svmCredentials: SvmCredentials, svmName: String) extends ZapiMessage

  /**
   * Names the user and the SVM; no password travels with it.
   */
  case class UnlockUserPasswordRequest(userName: String, svmName: String) extends ZapiMessage

  /**
   * Changes a user's password by SVM name, user name and newPassword, without SvmCredentials.
   */
  case class ModifySvmPasswordRequest(vserverName: String, userName: String, newPassword: String) extends ZapiMessage

  /**
   * Extends ZapiEnumeration, so an SVM kind this code does not know reads as undefined.
   */
  object SvmType extends ZapiEnumeration {
    type SvmType = Value
    val admin, data, node, system = Value
  }

  class SvmTypeType extends TypeReference[SvmType.type]

  /**
   * Transitional states (starting, stopping, initializing, deleting) are values of their own. A
   * wait for an SVM must loop until running or stopped.
   */
  object SvmState extends ZapiEnumeration {
    type SvmState = Value
    val running, stopped, starting, stopping, initializing, deleting = Value
  }

  class SvmStateType extends TypeReference[SvmState.type]

  /**
   * allowedAggregates is a Seq and may be empty.
   */
  case class SvmResponse(svmName: String,
                         @JsonScalaEnumeration(classOf[SvmTypeType]) svmType: SvmType.SvmType,
                         @JsonScalaEnumeration(classOf[SvmStateType]) svmState: SvmState.SvmState,
                         language: String,
                         allowedAggregates: Seq[String])

  /**
   * A plain Enumeration used only in CreateSvmRequest, sent by name.
   */
  object NameServerSwitch extends Enumeration {
    type NameServerSwitch = Value
    val file, nis, ldap = Value
  }

  class NameServerSwitchType extends TypeReference[NameServerSwitch.type]

  /**
   * A ZapiEnumeration shared by CreateSvmRequest and CreateVolumeRequest. Volume.securityStyle is
   * a String, so reading a volume does not go through it.
   */
  object VolumeSecurityStyle extends ZapiEnumeration {
    type VolumeSecurityStyle = Value
    val unix, ntfs, mixed = Value
  }

  class VolumeSecurityStyleType extends TypeReference[VolumeSecurityStyle.type]

  /**
   * The root volume is created on rootVolumeAggregate together with the SVM. nameserverSwitch and
   * rootVolumeSecurityStyle go out as their names.
   */
  case class CreateSvmRequest(vserver: String,
                              rootVolumeAggregate: String,
                              rootVolume: String,
                              @JsonScalaEnumeration(classOf[NameServerSwitchType]) nameserverSwitch: NameServerSwitch.NameServerSwitch,
                              language: String,
                              quotaPolicy: String,
                              @JsonScalaEnumeration(classOf[VolumeSecurityStyleType]) rootVolumeSecurityStyle: VolumeSecurityStyle.VolumeSecurityStyle,
                              snapshotPolicy: String) extends ZapiMessage

  /**
   * aggregates is a list, so several aggregates are added in one call.
   */
  case class AddSvmAggregatesRequest(vserverName: String, aggregates: Seq[String]) extends ZapiMessage

  /**
   * none is a value like the rest, so an explicit "none" can be sent in a protocol list.
   */
  object Protocol extends Enumeration {
    type Protocol = Value
    val nfs, cifs, iscsi, fcp, none = Value
  }

  class ProtocolType extends TypeReference[Protocol.type]

  /**
   * Each element of the Seq goes out as its name, e.g. Seq(nfs, cifs) becomes ["nfs","cifs"].
   */
  case class EnableSvmProtocols(svmName: String, @JsonScalaEnumeration(classOf[ProtocolType]) allowedProtocols: Seq[Protocol.Protocol]) extends ZapiMessage

  /**
   * state switches DNS on or off for the SVM named vserverName.
   */
  case class CreateSvmDnsRequest(state: Boolean, nameServers: Seq[String], domains: Seq[String], vserverName: String) extends ZapiMessage

  /**
   * The field names differ from CreateSvmDnsRequest (serversIp against nameServers), so a response
   * cannot be sent back as a request without mapping.
   */
  case class SvmDnsResponse(state: Boolean, serversIp: Seq[String], domains: Seq[String])

  /**
   * A domain user and password for the CIFS request; it is not a request itself.
   */
  case class DnsCredentials(userName: String, password: String)

  /**
   * Joins the CIFS server to an Active Directory domain with credentials and a target
   * organizationalUnit.
   */
  case class CreateSvmCifsServerRequest(credentials: DnsCredentials, cifsServerName: String, domain: String,
                                        organizationalUnit: String, svmName: String) extends ZapiMessage

  /**
   * The workgroup variant needs no DnsCredentials and no organizational unit.
   */
  case class CreateWorkgroupSvmCifsServerRequest(cifsServerName: String, workgroupName: String, svmName: String) extends ZapiMessage

  /**
   * Tells apart the two ways the create requests above set up a server.
   */
  object CifsServerAuthenticationType extends ZapiEnumeration {
    type CifsServerAuthenticationType = Value
    val domain, workgroup = Value
  }

  /**
   * Named in SvmCifsServerResponse.authenticationType.
   */
  class CifsServerAuthenticationTypeType extends TypeReference[CifsServerAuthenticationType.type]

  /**
   * domain and organizationalUnit are plain Strings whatever authenticationType says.
   */
  case class SvmCifsServerResponse(cifsServerName: String, domain: String, organizationalUnit: String,
                                   @JsonScalaEnumeration(classOf[CifsServerAuthenticationTypeType]) authenticationType: CifsServerAuthenticationType.CifsServerAuthenticationType)

  /**
   * Peer states the cluster reports; only peered means the pairing is in place.
   */
  object SvmPeerState extends ZapiEnumeration {
    type SvmPeerState = Value
    val peered, pending, initializing, initiated, rejected, suspended, deleted = Value
  }

  class SvmPeerStateType extends TypeReference[SvmPeerState.type]

  /**
   * The applications a peering allows. SvmPeerResponse holds them as a Seq.
   */
  object SvmPeerApplication extends ZapiEnumeration {
    type SvmPeerApplication = Value
    val snapmirror, file_copy, lun_copy = Value
  }

  /**
   * Named in SvmPeerResponse.applications.
   */
  class SvmPeerApplicationType extends TypeReference[SvmPeerApplication.type]

  /**
   * applications is a Seq of enumeration values, each read from its name.
   */
  case class SvmPeerResponse(localSvmName: String, peerSvm: String, peerClusterName: String,
                             @JsonScalaEnumeration(classOf[SvmPeerStateType]) peerState: SvmPeerState.SvmPeerState,
                             @JsonScalaEnumeration(classOf[SvmPeerApplicationType]) applications: Seq[SvmPeerApplication.SvmPeerApplication])

  /**
   * An SVM of this cluster (svmName) paired with an SVM of the peer cluster (peerSvmName).
   */
  case class SvmPeer(peerSvmName: String, svmName: String) extends ZapiMessage

  /**
   * Pairs the SVM peer with the cluster of the remote SVM.
   */
  case class SvmPeerRequest(peerClusterName: String, svmPeer: SvmPeer) extends ZapiMessage

  // </editor-fold>

  // <editor-fold desc="Network">

  object LifRole extends ZapiEnumeration {
    /**
     * Values match the cluster's role names, including cluster_mgmt and node_mgmt with
     * underscores.
     */
    type LifRole = Value
    val cluster, cluster_mgmt, data, intercluster, node_mgmt = Value
  }

  class LifRoleType extends TypeReference[LifRole.type]

  /**
   * With ZapiEnumeration, a status other than up or down reads as undefined, so "not up" differs
   * from "down".
   */
  object LifStatus extends ZapiEnumeration {
    type LifStatus = Value
    val up, down = Value
  }

  /**
   * Named in Lif.status.
   */
  class LifStatusType extends TypeReference[LifStatus.type]

  case class Lif(interfaceName: String,
                 svmName: String,
                 address: String,
                 netmask: String,
                 netmaskLength: Int,
                 port: String,
                 node: String,
                 @JsonScalaEnumeration(classOf[LifRoleType]) role: LifRole.LifRole,
                 @JsonScalaEnumeration(classOf[LifStatusType]) status: LifStatus.LifStatus,
                 dataProtocols: Seq[String])

  /**
   * A plain Enumeration sent by name; CreateLifRequest leaves it out by default.
   */
  object FailoverPolicy extends Enumeration {
    type FailoverPolicy = Value
    val disabled, system_defined, local_only, sfo_partner_only, broadcast_domain_wide = Value
  }

  class FailoverPolicyType extends TypeReference[FailoverPolicy.type]

  /**
   * Values share names with LifRole (data, intercluster, cluster) but are separate Values of a
   * separate Enumeration and do not compare equal.
   */
  object FirewallPolicy extends Enumeration {
    type FirewallPolicy = Value
    val data, mgmt, intercluster, cluster = Value
  }

  /**
   * Named in CreateLifRequest.dataProtocols.
   */
  class FirewallPolicyType extends TypeReference[FirewallPolicy.type]

  /**
   * dataProtocols carries the LIF's firewall policy and dataProtocolAccesses the data protocols it
   * serves.
   */
  case class CreateLifRequest(vserver: String,
                              lif: String,
                              @JsonScalaEnumeration(classOf[LifRoleType]) role: LifRole.LifRole,
                              homeNode: String,
                              homePort: String,
                              address: String,
                              netmask: String,
                              @JsonScalaEnumeration(classOf[FirewallPolicyType]) dataProtocols: Option[FirewallPolicy.FirewallPolicy],
                              @JsonScalaEnumeration(classOf[ProtocolType]) dataProtocolAccesses: Seq[Protocol.Protocol],
                              @JsonScalaEnumeration(classOf[FailoverPolicyType]) failoverPolicy: Option[FailoverPolicy.FailoverPolicy] = None,
                              dnsUpdate: Boolean = false) extends ZapiMessage

  /**
   * Only the LIF name and its SVM are needed.
   */
  case class DeleteLifRequest(lif: String, vserver: String) extends ZapiMessage

  /**
   * metric is optional; None sends no metric.
   */
  case class CreateNetworkRouteRequest(destination: String, gateway: String, metric: Option[Int], svmName: String) extends ZapiMessage

  /**
   * A broadcast domain read back with its IP space and MTU.
   */
  case class BroadcastDomainAndIpSpace(broadcastDomain: String, ipSpace: String, mtu: Int)

  /**
   * Fields go ipSpace, broadcastDomain, mtu, the other way round from BroadcastDomainAndIpSpace.
   * Use named arguments when copying values from one to the other.
   */
  case class ModifyBroadcastDomainRequest(ipSpace: String, broadcastDomain: String, mtu: Int) extends ZapiMessage

  /**
   * One port of one node per request.
   */
  case class AddPortToBroadcastDomainRequest(broadcastDomain: String, nodeName: String, port: String) extends ZapiMessage

  /**
   * Carries only the route table id.
   */
  case class CreateExternalRouteTableRequest(routeTableId: String) extends ZapiMessage

  /**
   * Availability of a peer cluster; partial sits between available and unavailable.
   */
  object ClusterPeerAvailableState extends ZapiEnumeration {
    type ClusterPeerAvailableState = Value
    val available, partial, unavailable, pending, unidentified = Value
  }

  /**
   * Named in ClusterPeerResponse.availability.
   */
  class ClusterPeerAvailableStateType extends TypeReference[ClusterPeerAvailableState.type]

  /**
   * activeAddresses lists the peer addresses in use and may be empty.
   */
  case class ClusterPeerResponse(clusterName: String,
                                 @JsonScalaEnumeration(classOf[ClusterPeerAvailableStateType]) availability: ClusterPeerAvailableState.ClusterPeerAvailableState,
                                 activeAddresses: Seq[String])

  /**
   * Two separate flags, so a healthy cluster can still report its destination unavailable.
   */
  case class ClusterPeerHealthResponse(isClusterHealthy: Boolean, isDestinationAvailable: Boolean)

  /**
   * Same fields as ClusterInfo but a separate type; the two do not compare equal.
   */
  case class ClusterNameAndUuid(clusterName: String, clusterUuid: String)

  /**
   * peerAddresses are the intercluster LIF addresses of the other cluster.
   */
  case class ClusterPeerRequest(peerAddresses: Seq[String], passphrase: Option[String]) extends ZapiMessage

  // </editor-fold>

  // <editor-fold desc="Aggregates and disks">

  object AggregateState extends ZapiEnumeration {
    /**
     * Aggregate.state is a String and is not parsed through this enumeration, so test
     * aggregate.state == AggregateState.online.toString.
     */
    type AggregateState = Value
    val online, offline, restricted, creating, destroying, failed = Value
  }

  /**
   * state holds the cluster's text for the aggregate state (compare with AggregateState values);
   * encryptionKeyId names the key of an aggregate encrypted by ONTAP.
   */
  case class Aggregate(name: String,
                       state: String,
                       isRoot: Boolean,
                       mirrored: Boolean,
                       raidStatus: Option[String],
                       totalCapacity: Capacity,
                       usedCapacity: Capacity,
                       availableCapacity: Capacity,
                       homeNode: String,
                       encryptionKeyId: Option[String] = None)

  /**
   * By default ONTAP encryption is off and no mirror disks are given; mirrorDisks takes a list of
   * its own beside diskNames.
   */
  case class CreateAggregateRequest(aggregateName: String, diskNames: Seq[String], ontapEncryption: Boolean = false,
                                    mirrorDisks: Option[Seq[String]] = None) extends ZapiMessage

  /**
   * Grows an existing aggregate; mirrorDisks follows the same rule as in CreateAggregateRequest.
   */
  case class AddDisksToAggregateRequest(aggregateName: String, diskNames: Seq[String], mirrorDisks: Option[Seq[String]] = None) extends ZapiMessage

  /**
   * One device path of a disk; Disk holds a Seq of them.
   */
  case class DiskPathInfo(device: String)

  /**
   * position is the cluster's text for the disk's role, e.g. present, data, pending.
   */
  case class Disk(name: String, aggregateName: String, ownerNode: String, position: String, pathInfos: Seq[DiskPathInfo])

  /**
   * pool is optional; None sends no pool.
   */
  case class AssignDisksRequest(nodeName: String, diskName: String, pool: Option[Int] = None) extends ZapiMessage

  // </editor-fold>

  // <editor-fold desc="Volumes, exports and shares">

  object VolumeType extends ZapiEnumeration {
    /**
     * rw is the default type in CreateVolumeRequest; a dp volume is the kind SnapMirror
     * destinations use.
     */
    type VolumeType = Value
    val rw, ls, dp, dc, tmp = Value
  }

  class VolumeTypeType extends TypeReference[VolumeType.type]

  /**
   * mixed is a value of its own besides online, offline and restricted.
   */
  object VolumeState extends ZapiEnumeration {
    type VolumeState = Value
    val online, offline, restricted, mixed = Value
  }

  /**
   * Named in Volume.state.
   */
  class VolumeStateType extends TypeReference[VolumeState.type]

  /**
   * securityStyle holds the cluster's text (see VolumeSecurityStyle); parentVolumeName is empty
   * for a volume that is not a clone.
   */
  case class Volume(name: String,
                    svmName: String,
                    aggregateName: String,
                    @JsonScalaEnumeration(classOf[VolumeTypeType]) volumeType: VolumeType.VolumeType,
                    @JsonScalaEnumeration(classOf[VolumeStateType]) state: VolumeState.VolumeState,
                    sizeTotal: Capacity,
                    usedSize: Capacity,
                    thinProvisioning: Boolean,
                    isVserverRoot: Boolean,
                    exportPolicy: String,
                    languageCode: String,
                    securityStyle: String,
                    parentVolumeName: String,
                    @JsonDeserialize(contentAs = classOf[java.lang.Long]) creationTime: Option[Long],
                    snapshotPolicy: String = "",
                    junctionPath: Option[String] = None,
                    compressionSpaceSaved: Capacity = Capacity.empty,
                    deduplicationSpaceSaved: Capacity = Capacity.empty)

  /**
   * Only the name, SVM and total size of a volume, without the other Volume fields.
   */
  case class VolumeCapacity(svmName: String, name: String, sizeTotal: Capacity)

  /**
   * The health of a running move, not its progress.
   */
  object VolumeMoveState extends ZapiEnumeration {
    type VolumeMoveState = Value
    val healthy, warning, alert = Value
  }

  class VolumeMoveStateType extends TypeReference[VolumeMoveState.type]

  /**
   * One move, named by volume and SVM.
   */
  case class VolumeMove(volumeName: String, svmName: String, @JsonScalaEnumeration(classOf[VolumeMoveStateType]) state: VolumeMoveState.VolumeMoveState)

  /**
   * A new volume on aggregateName. A thin volume takes from its aggregate only the space it uses,
   * a thick one its whole size. Without junctionPath the volume is not mounted in the SVM's
   * namespace; without exportPolicy it gets the SVM's default policy, without securityStyle and
   * languageCode those of the SVM's root volume.
   */
  case class CreateVolumeRequest(volumeName: String,
                                 svmName: String,
                                 aggregateName: String,
                                 size: Capacity,
                                 @JsonScalaEnumeration(classOf[VolumeTypeType]) volumeType: VolumeType.VolumeType = VolumeType.rw,
                                 thinProvisioning: Boolean = false,
                                 snapshotPolicy: String = "default",
                                 exportPolicy: Option[String] = None,
                                 @JsonScalaEnumeration(classOf[VolumeSecurityStyleType]) securityStyle: Option[VolumeSecurityStyle.VolumeSecurityStyle] = None,
                                 languageCode: Option[String] = None,
                                 junctionPath: Option[String] = None) extends ZapiMessage

  /**
   * Lets the volume grow by itself up to maximumSize.
   */
  case class VolumeAutosizeRequest(volumeName: String, svmName: String, maximumSize: Capacity) extends ZapiMessage

  /**
   * Storage efficiency of a volume: deduplication and compression on or off.
   */
  case class VolumeEfficiencyRequest(volumeName: String, svmName: String, deduplication: Boolean, compression: Boolean) extends ZapiMessage

  /**
   * Creates volumeName as a clone of parentVolume on the same SVM; the clone reports the parent in
   * Volume.parentVolumeName.
   */
  case class CloneVolumeRequest(parentVolume: String, volumeName: String, svmName: String) extends ZapiMessage

  /**
   * Moves the volume onto destinationAggregate; VolumeMove reports the move's health.
   */
  case class MoveVolumeRequest(svmName: String, volumeName: String, destinationAggregate: String) extends ZapiMessage

  /**
   * Both changes are Options, so None leaves that setting alone and one request can change either
   * or both.
   */
  case class ModifyVolumeRequest(svmName: String, volumeName: String, snapshotPolicyName: Option[String], exportPolicy: Option[String]) extends ZapiMessage

  /**
   * force defaults to false.
   */
  case class UnmountVolumeRequest(volumeName: String, svmName: String, force: Boolean = false) extends ZapiMessage

  /**
   * Named by volume and SVM like UnmountVolumeRequest and RemoveVolumeRequest.
   */
  case class StopVolumeRequest(volumeName: String, svmName: String) extends ZapiMessage

  /**
   * Named by volume and SVM.
   */
  case class RemoveVolumeRequest(volumeName: String, svmName: String) extends ZapiMessage

  /**
   * Fields go svmName first, unlike StopVolumeRequest, so named arguments avoid swapping them.
   */
  case class SnapshotRequest(svmName: String, volumeName: String) extends ZapiMessage

  /**
   * label may be missing; accessTime is a Long.
   */
  case class SnapshotResponse(name: String, label: Option[String], accessTime: Long)

  /**
   * Export policy kinds a volume request names by text; _withName turns unknown text into
   * undefined.
   */
  object ExportPolicyType extends ZapiEnumeration {
    type ExportPolicyType = Value
    val none, custom = Value
  }

  /**
   * An export policy is named within its SVM, so the pair identifies it.
   */
  case class ExportPolicy(name: String, svmName: String)

  /**
   * Creates an empty policy; rules are added by CreateExportRuleRequest.
   */
  case class CreateExportPolicyRequest(svmName: String, policyName: String) extends ZapiMessage

  /**
   * Named by SVM and policy name, like the create request.
   */
  case class DeleteExportPolicyRequest(svmName: String, policyName: String) extends ZapiMessage

  /**
   * Assigns the policy to volumeName on svmName.
   */
  case class AssignExportPolicyRequest(volumeName: String, svmName: String, policyName: String) extends ZapiMessage

  /**
   * ruleIndex is the number DeleteExportRuleRequest needs to remove this rule.
   */
  case class ExportRule(svmName: String, exportPolicyName: String, ruleIndex: Int, ip: String)

  /**
   * Carries no index; the index for a later delete comes from a listed ExportRule.
   */
  case class CreateExportRuleRequest(svmName: String, exportPolicyName: String, ip: String) extends ZapiMessage

  /**
   * Removes the single rule at ruleIndex in the named policy.
   */
  case class DeleteExportRuleRequest(svmName: String, exportPolicyName: String, ruleIndex: Int) extends ZapiMessage

  /**
   * Values go from no_access up to full_control.
   */
  object VolumeSharePermissionType extends ZapiEnumeration {
    type VolumeSharePermissionType = Value
    val no_access, read, change, full_control = Value
  }

  /**
   * Shared by CifsShareAccessControlInfo and CifsShareAccessControlResponse.
   */
  class VolumeSharePermissionTypeType extends TypeReference[VolumeSharePermissionType.type]

  /**
   * Extends ZapiMessage and so can be sent as a request body.
   */
  case class CifsShare(volumeName: String, svmName: String, shareName: String) extends ZapiMessage

  /**
   * Names a share by SVM and share name only.
   */
  case class CifsShareAccessControlRequest(svmName: String, shareName: String) extends ZapiMessage

  /**
   * Sends permission by name, e.g. "full_control", for user on the share.
   */
  case class CifsShareAccessControlInfo(volumeName: String, svmName: String, shareName: String,
                                        @JsonScalaEnumeration(classOf[VolumeSharePermissionTypeType]) permission: VolumeSharePermissionType.VolumeSharePermissionType,
                                        user: String) extends ZapiMessage

  /**
   * Lacks volumeName and svmName, so the caller keeps track of which SVM it asked about.
   */
  case class CifsShareAccessControlResponse(shareName: String,
                                            @JsonScalaEnumeration(classOf[VolumeSharePermissionTypeType]) permission: VolumeSharePermissionType.VolumeSharePermissionType,
                                            user: String)

  // </editor-fold>

  // <editor-fold desc="SnapMirror">

  object SnapMirrorPolicyType extends ZapiEnumeration {
    /**
     * Policy kinds, with underscores as the cluster spells them.
     */
    type SnapMirrorPolicyType = Value
    val vault, async_mirror, mirror_vault, sync_mirror = Value
  }

  class SnapMirrorPolicyTypeType extends TypeReference[SnapMirrorPolicyType.type]

  /**
   * vault appears here and in SnapMirrorPolicyType, but the two are Values of different
   * Enumerations.
   */
  object SnapMirrorRelationshipType extends ZapiEnumeration {
    type SnapMirrorRelationshipType = Value
    val data_protection, load_sharing, vault, restore, transition_data_protection, extended_data_protection = Value
  }

  class SnapMirrorRelationshipTypeType extends TypeReference[SnapMirrorRelationshipType.type]

  /**
   * brokenoff is one word, as the cluster reports it.
   */
  object SnapMirrorState extends ZapiEnumeration {
    type SnapMirrorState = Value
    val uninitialized, snapmirrored, brokenoff = Value
  }

  class SnapMirrorStateType extends TypeReference[SnapMirrorState.type]

  /**
   * A relationship in transfer moves through these states; idle is the resting one.
   */
  object SnapMirrorRelationshipStatus extends ZapiEnumeration {
    type SnapMirrorRelationshipStatus = Value
    val idle, transferring, checking, quiescing, quiesced, queued, preparing, finalizing, aborting, breaking = Value
  }

  class SnapMirrorRelationshipStatusType extends TypeReference[SnapMirrorRelationshipStatus.type]

  /**
   * restore appears here and in SnapMirrorRelationshipType, as separate Values.
   */
  object SnapMirrorTransferType extends ZapiEnumeration {
    type SnapMirrorTransferType = Value
    val initialize, update, resync, restore, check, file_restore = Value
  }

  class SnapMirrorTransferTypeType extends TypeReference[SnapMirrorTransferType.type]

  /**
   * Only two priorities; anything else reads as undefined.
   */
  object SnapMirrorTransferPriority extends ZapiEnumeration {
    type SnapMirrorTransferPriority = Value
    val low, normal = Value
  }

  class SnapMirrorTransferPriorityType extends TypeReference[SnapMirrorTransferPriority.type]

  /**
   * One label with its retention count inside a SnapMirrorPolicy.
   */
  case class SnapMirrorRule(snapMirrorLabel: String, retention: Int)

  /**
   * rules may be empty.
   */
  case class SnapMirrorPolicy(name: String, comment: String,
                              @JsonScalaEnumeration(classOf[SnapMirrorPolicyTypeType]) policyType: SnapMirrorPolicyType.SnapMirrorPolicyType,
                              rules: Seq[SnapMirrorRule])

  /**
   * Includes the cluster, unlike SnapMirrorVolumeEndPoint.
   */
  case class SnapMirrorEndPoint(clusterName: String, svmName: String, volumeName: String) extends ZapiMessage

  /**
   * Without a cluster name, for endpoints read back in responses.
   */
  case class SnapMirrorVolumeEndPoint(svmName: String, volumeName: String) extends ZapiMessage

  /**
   * Destination comes before source among the parameters, so named arguments avoid building a
   * reversed relationship. schedule and maxTransferRate are optional.
   */
  case class SnapMirrorRequest(destEndPoint: SnapMirrorEndPoint,
                               sourceEndPoint: SnapMirrorEndPoint,
                               schedule: Option[String],
                               policy: String,
                               @JsonScalaEnumeration(classOf[SnapMirrorRelationshipTypeType]) relationshipType: SnapMirrorRelationshipType.SnapMirrorRelationshipType,
                               maxTransferRate: Option[Int]) extends ZapiMessage

  /**
   * Finds the relationship by destination only; a None field is not changed.
   */
  case class SnapMirrorModifyRequest(destEndPoint: SnapMirrorEndPoint, policy: Option[String], schedule: Option[String],
                                     maxTransferRate: Option[Int]) extends ZapiMessage

  /**
   * Sent to the source cluster to drop its record of a relationship whose destination is gone.
   */
  case class ReleaseSnapMirrorRequest(sourceEndPoint: SnapMirrorEndPoint, destEndPoint: SnapMirrorEndPoint) extends ZapiMessage

  /**
   * Relationships whose source or destination lies on the given SVMs.
   */
  case class SnapMirrorFilter(sourceLocation: String, destinationLocation: String) extends ZapiMessage

  /**
   * A source volume with one destination volume, both without cluster names.
   */
  case class SnapMirrorDestination(sourceVolumeEndpoint: SnapMirrorVolumeEndPoint, destVolumeEndpoint: SnapMirrorVolumeEndPoint)

  /**
   * Most fields are Options, so a relationship that has never transferred still reads, with None
   * for the last-transfer fields. mirrorState and relationshipType are required.
   */
  case class SnapMirrorResponse(sourceVolumeEndpoint: SnapMirrorVolumeEndPoint,
                                destVolumeEndpoint: SnapMirrorVolumeEndPoint,
                                destNodeName: String,
                                @JsonScalaEnumeration(classOf[SnapMirrorStateType]) mirrorState: SnapMirrorState.SnapMirrorState,
                                @JsonScalaEnumeration(classOf[SnapMirrorRelationshipTypeType]) relationshipType: SnapMirrorRelationshipType.SnapMirrorRelationshipType,
                                @JsonScalaEnumeration(classOf[SnapMirrorRelationshipStatusType]) relationshipStatus: Option[SnapMirrorRelationshipStatus.SnapMirrorRelationshipStatus],
                                relationshipProgress: Option[Capacity],
                                policy: String,
                                @JsonScalaEnumeration(classOf[SnapMirrorPolicyTypeType]) policyType: Option[SnapMirrorPolicyType.SnapMirrorPolicyType],
                                schedule: Option[String],
                                maxTransferRate: Capacity,
                                networkCompressionRatio: Option[String],
                                isHealthy: Boolean,
                                unhealthyReason: Option[String],
                                lagTime: Option[Duration],
                                newestSnapshotName: Option[String],
                                newestSnapshotCreated: Option[Date],
                                @JsonScalaEnumeration(classOf[SnapMirrorTransferTypeType]) lastTransferType: Option[SnapMirrorTransferType.SnapMirrorTransferType],
                                lastTransferSize: Option[Capacity],
                                lastTransferDuration: Option[Duration],
                                lastTransferEnded: Option[Date],
                                lastTransferError: Option[String],
                                @JsonScalaEnumeration(classOf[SnapMirrorTransferTypeType]) currentTransferType: Option[SnapMirrorTransferType.SnapMirrorTransferType],
                                @JsonScalaEnumeration(classOf[SnapMirrorTransferPriorityType]) currentTransferPriority: Option[SnapMirrorTransferPriority.SnapMirrorTransferPriority],
                                currentTransferError: Option[String],
                                totalTransferTime: Option[Duration],
                                totalTransferSize: Option[Capacity])

  // </editor-fold>

  // <editor-fold desc="Certificates and key managers">

  object CertificateType extends ZapiEnumeration {
    /**
     * Each certificate kind, including server_ca and client_ca, as the cluster names them.
     */
    type CertificateType = Value
    val client, server, server_ca, client_ca, root_ca = Value
  }

  /**
   * Named in CertificateResponse.certificateType.
   */
  class CertificateTypeType extends TypeReference[CertificateType.type]

  /**
   * certificate is the PEM text of the installed certificate.
   */
  case class CertificateResponse(commonName: String,
                                 @JsonScalaEnumeration(classOf[CertificateTypeType]) certificateType: CertificateType.CertificateType,
                                 certificate: String)

  /**
   * The subject fields of the request; the answer is a GenerateCsrResponse.
   */
  case class GenerateCsrRequest(commonName: String, email: String, company: String, organizationUnit: String) extends ZapiMessage

  /**
   * Returns the CSR together with its privateKey, which InstallClientCertificateRequest takes back
   * after signing.
   */
  case class GenerateCsrResponse(csr: String, privateKey: String)

  /**
   * Installs a signed certificate with the privateKey that was generated with its CSR.
   */
  case class InstallClientCertificateRequest(certificate: String, privateKey: String) extends ZapiMessage

  /**
   * keyManagerAddress names the key manager the CA certificate is for; 0.0.0.0 stands for all.
   */
  case class InstallServerCaCertificateRequest(certificate: String, keyManagerAddress: String) extends ZapiMessage

  /**
   * unknown is a listed value, distinct from the undefined that unlisted text becomes.
   */
  object KeyManagerStatus extends ZapiEnumeration {
    type KeyManagerStatus = Value
    val available, not_responding, unknown = Value
  }

  /**
   * Named in KeyManagerResponse.status.
   */
  class KeyManagerStatusType extends TypeReference[KeyManagerStatus.type]

  /**
   * One status for each key manager on each node, so a manager appears once per node.
   */
  case class KeyManagerResponse(keyManagerIpAddress: String,
                                @JsonScalaEnumeration(classOf[KeyManagerStatusType]) status: KeyManagerStatus.KeyManagerStatus,
                                nodeName: String)

  /**
   * The key ids one key manager holds; the list may be empty.
   */
  case class KeyManagerQueryResponse(keyManagerIpAddress: String, keyIds: Seq[String])

  /**
   * Adds a single key manager by address.
   */
  case class AddKeyManagerRequest(keyManagerIpAddress: String) extends ZapiMessage

  /**
   * The boot-time interface the nodes reach the key managers through (address, gateway, netmask,
   * port), the key managers' port, and with HA the node to set up.
   */
  case class SetupKeyManagerRequest(address: String, gateway: String, netmask: String, keyManagerPort: String, port: String,
                                    nodeName: Option[String] = None) extends ZapiMessage

  // </editor-fold>
}
