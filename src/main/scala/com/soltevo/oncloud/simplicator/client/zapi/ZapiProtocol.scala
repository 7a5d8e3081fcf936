/*
 * Declares the typed contract for a storage cluster's management API (ZAPI). Each method pairs a
 * JAX-RS verb with a path under /zapi and returns a Future; ClientFactory turns a call into an HTTP
 * request to the simplicator, which speaks to the cluster named by the credentials. Credentials go
 * in the zapi_ip, zapi_username and zapi_password headers, a ZapiMessage argument becomes the JSON
 * body (and resolves the path's expressions), and a trailing Option fills the query. The companion
 * builds the client and lists which cached describe calls each change invalidates.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import javax.ws.rs._

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

import scala.concurrent.{ExecutionContext, Future}

/**
 * Every method takes ZapiCredentials first. Calls that take nothing else (but the overloaded
 * describeKeyManagers) have it as an implicit parameter, so code holding implicit credentials can
 * leave it out. Changes answer with the cluster's result text.
 */
trait ZapiProtocol {

  // <editor-fold desc="Cluster and system">

  @GET @Path("/zapi/cluster/version")
  def describeOntapVersion(implicit credentials: ZapiCredentials): Future[OntapVersion]

  /**
   * Only clusterImageUpdate evicts a cached result of this call in evictionEntries, together with
   * describeOntapVersion and describeSystemImages. No other listed change touches it.
   */
  @GET @Path("/zapi/cluster/full-version")
  def describeOntapFullVersion(implicit credentials: ZapiCredentials): Future[OntapFullVersion]

  /**
   * No entry in evictionEntries names this call, so no change made through this client evicts a
   * cached API version.
   */
  @GET @Path("/zapi/cluster/api-version")
  def describeApiVersion(implicit credentials: ZapiCredentials): Future[OntapApiVersion]

  /**
   * This GET uses the same /zapi/cluster path that createCluster POSTs to, and only the verb tells
   * the two routes apart. Its cached result is evicted by createCluster and by joinCluster.
   */
  @GET @Path("/zapi/cluster")
  def describeClusterInfo(implicit credentials: ZapiCredentials): Future[ClusterInfo]

  /**
   * createCluster and joinCluster evict this call together with describeClusterInfo and
   * describeNodes. After either change, all three are read fresh.
   */
  @GET @Path("/zapi/cluster/active")
  def describeClusterActive(implicit credentials: ZapiCredentials): Future[ClusterActiveResponse]

  /**
   * Each of the four node actions (rebootNode, shutdownNode, nodeTakeover, nodeGiveback) evicts
   * this call. Cluster creation and joining do not.
   */
  @GET @Path("/zapi/cluster/failover")
  def describeClusterFailover(implicit credentials: ZapiCredentials): Future[ClusterFailoverResponse]

  /**
   * Credentials are explicit here because a second parameter follows. After this call,
   * evictionEntries drops describeClusterInfo, describeClusterActive and describeNodes.
   */
  @POST @Path("/zapi/cluster")
  def createCluster(credentials: ZapiCredentials, request: CreateClusterRequest): Future[String]

  /**
   * This call has the same eviction set as createCluster, so a node list read after a join is not
   * served from before it.
   */
  @POST @Path("/zapi/cluster/join")
  def joinCluster(credentials: ZapiCredentials, request: JoinClusterRequest): Future[String]

  /**
   * True once the cluster answers with these credentials.
   */
  @GET @Path("/zapi/connectivity")
  def describeConnectivity(implicit credentials: ZapiCredentials): Future[Boolean]

  /**
   * The answer is a sequence that may be empty. No change in evictionEntries evicts it.
   */
  @GET @Path("/zapi/system/info")
  def describeSystemInfo(implicit credentials: ZapiCredentials): Future[Seq[SystemInfo]]

  /**
   * Among the listed changes, only addLicense evicts this call.
   */
  @GET @Path("/zapi/licenses")
  def describeLicenses(implicit credentials: ZapiCredentials): Future[Seq[License]]

  /**
   * This POSTs to the path that describeLicenses reads. Completing it evicts describeLicenses, so
   * the next read reflects the added license.
   */
  @POST @Path("/zapi/licenses")
  def addLicense(credentials: ZapiCredentials, request: AddLicenseRequest): Future[String]

  /**
   * This returns a Seq despite its singular name. Only addSubscription evicts it.
   */
  @GET @Path("/zapi/subscriptions")
  def describeSubscription(implicit credentials: ZapiCredentials): Future[Seq[Subscription]]

  /**
   * This POSTs to the path describeSubscription reads, and it evicts that call.
   */
  @POST @Path("/zapi/subscriptions")
  def addSubscription(credentials: ZapiCredentials, request: AddSubscriptionRequest): Future[String]

  /**
   * No change in evictionEntries evicts this call.
   */
  @GET @Path("/zapi/cron-job-schedules")
  def describeCronJobSchedules(implicit credentials: ZapiCredentials): Future[Seq[CronJobSchedule]]

  /**
   * This sits under /zapi/policies beside describeSnapMirrorPolicies. Neither call is evicted by
   * any listed change.
   */
  @GET @Path("/zapi/policies/snapshot")
  def describeSnapshotPolicies(implicit credentials: ZapiCredentials): Future[Seq[SnapshotPolicyResponse]]

  /**
   * No entry in evictionEntries lists this PUT.
   */
  @PUT @Path("/zapi/autosupport/proxy")
  def setAutoSupportProxy(credentials: ZapiCredentials, request: AsupModifyProxyUrlRequest): Future[String]

  /**
   * The Option name is the trailing parameter, and it fills the {name} placeholder in the query.
   * Both createApplicationRecord and modifyApplicationRecord evict this call.
   */
  @GET @Path("/zapi/application-records?name={name}")
  def describeApplicationRecord(credentials: ZapiCredentials, name: Option[String]): Future[Seq[ApplicationRecord]]

  /**
   * The body type is the same ApplicationRecord this protocol reads back, so a record read with
   * describeApplicationRecord can be posted as is. This call evicts that read.
   */
  @POST @Path("/zapi/application-records")
  def createApplicationRecord(credentials: ZapiCredentials, record: ApplicationRecord): Future[String]

  /**
   * This uses the same path and body type as createApplicationRecord, and only PUT versus POST
   * separates them. It has the same eviction as create.
   */
  @PUT @Path("/zapi/application-records")
  def modifyApplicationRecord(credentials: ZapiCredentials, record: ApplicationRecord): Future[String]

  // </editor-fold>

  // <editor-fold desc="System CLI (route group /zapi/system-cli)">

  @GET @Path("/zapi/system-cli/low-durability")
  def lowDurability(implicit credentials: ZapiCredentials): Future[LowDurabilityResponse]

  /**
   * This PUTs to the path the GET lowDurability reads. Its eviction entry names
   * "ZapiProtocol.lowDurability", so renaming that method means editing the string too.
   */
  @PUT @Path("/zapi/system-cli/low-durability")
  def modifyLowDurability(credentials: ZapiCredentials, request: ModifyLowDurabilityRequest): Future[String]

  /**
   * No eviction entry follows this call. The Future carries the cluster's result text.
   */
  @POST @Path("/zapi/system-cli/send-asup-type-all")
  def sendOntapCloudAsup(credentials: ZapiCredentials, request: SendAsup): Future[String]

  /**
   * Like the other system-cli actions, this answers with text and evicts nothing.
   */
  @POST @Path("/zapi/system-cli/set-dont-frag-flag")
  def setDontFragFlag(credentials: ZapiCredentials, request: DontFragFlag): Future[String]

  /**
   * The route segment createPublicKey is camelCase, unlike the hyphenated routes around it. It
   * must stay exactly as written for the route to match.
   */
  @POST @Path("/zapi/system-cli/createPublicKey")
  def createPublicKeyFromUrl(credentials: ZapiCredentials, request: CreatePublicKeyFromUrlRequest): Future[String]

  /**
   * Runs a CLI command on the cluster and answers with its console output.
   */
  @POST @Path("/zapi/system-cli")
  def systemCli(credentials: ZapiCredentials, request: SystemCliRequest): Future[String]

  // </editor-fold>

  // <editor-fold desc="Text files (route group /zapi/text-files)">

  @POST @Path("/zapi/text-files")
  def writeTextFileInVolume(credentials: ZapiCredentials, request: TextFileRequest): Future[String]

  /**
   * Only path and svmName of the request are read; the file's text is the result.
   */
  @GET @Path("/zapi/text-files?path={request.path}&svm-name={request.svmName}")
  def readTextFileFromVolume(credentials: ZapiCredentials, request: TextFileRequest): Future[String]

  // </editor-fold>

  // <editor-fold desc="Users">

  @POST @Path("/zapi/users")
  def createUser(credentials: ZapiCredentials, request: CreateUserRequest): Future[String]

  /**
   * No describe call in this protocol reads users, so nothing is evicted.
   */
  @PUT @Path("/zapi/users/password")
  def modifyUserPassword(credentials: ZapiCredentials, request: ModifyUserPasswordRequest): Future[String]

  /**
   * This PUT on /zapi/users/unlock has no eviction entry.
   */
  @PUT @Path("/zapi/users/unlock")
  def unlockUserAccount(credentials: ZapiCredentials, request: UnlockUserPasswordRequest): Future[String]

  /**
   * The parameter names differ from the usual credentials/request pair. No path expression refers
   * to them, so they do not affect the URL.
   */
  @PUT @Path("/zapi/users/svm-password")
  def modifySvmPassword(zapiCredentials: ZapiCredentials, modifyPasswordRequest: ModifySvmPasswordRequest): Future[String]

  // </editor-fold>

  // <editor-fold desc="Nodes (route group /zapi/nodes) and images">

  @GET @Path("/zapi/nodes")
  def describeNodes(implicit credentials: ZapiCredentials): Future[Seq[ClusterNode]]

  /**
   * The plain String nodeName fills {nodeName} directly. shutdownNode, by contrast, takes the node
   * from a field of its request.
   */
  @GET @Path("/zapi/nodes/{nodeName}/vm-instance-info")
  def describeVirtualMachineAccountIdInfo(credentials: ZapiCredentials, nodeName: String): Future[VirtualMachineInstanceInfo]

  /**
   * There is no body here, only the node in the path. Completing the call evicts describeNodes and
   * describeClusterFailover.
   */
  @PUT @Path("/zapi/nodes/{nodeName}/reboot")
  def rebootNode(credentials: ZapiCredentials, nodeName: String): Future[String]

  /**
   * The path reads request.nodeName. For example, a request whose nodeName is "n1" goes to
   * /zapi/nodes/n1/shutdown, and the same request is also sent as the body.
   */
  @PUT @Path("/zapi/nodes/{request.nodeName}/shutdown")
  def shutdownNode(credentials: ZapiCredentials, request: ShutdownNodeRequest): Future[String]

  /**
   * This works like shutdownNode: the node comes from request.nodeName. It evicts the node and
   * failover reads.
   */
  @PUT @Path("/zapi/nodes/{request.nodeName}/takeover")
  def nodeTakeover(credentials: ZapiCredentials, request: NodeTakeoverRequest): Future[String]

  /**
   * Giveback evicts describeNodes and describeClusterFailover but not
   * describeAggregateGivebackStatus. No entry names that status call.
   */
  @PUT @Path("/zapi/nodes/{nodeName}/giveback")
  def nodeGiveback(credentials: ZapiCredentials, nodeName: String): Future[String]

  /**
   * The status comes back as raw text rather than a typed message. No change in evictionEntries
   * evicts it.
   */
  @GET @Path("/zapi/aggregates/giveback-status")
  def describeAggregateGivebackStatus(implicit credentials: ZapiCredentials): Future[String]

  /**
   * setDefaultImage, downloadUnpackSystemImage and clusterImageUpdate each evict this call.
   */
  @GET @Path("/zapi/system-images")
  def describeSystemImages(implicit credentials: ZapiCredentials): Future[Seq[SystemImageResponse]]

  /**
   * This call evicts describeSystemImages, so the next read shows the new default.
   */
  @PUT @Path("/zapi/system-images/default")
  def setDefaultImage(credentials: ZapiCredentials, request: SetDefaultImageRequest): Future[String]

  /**
   * This evicts describeSystemImages, though the unpack may still be running. Progress is read per
   * node through downloadUnpackSystemImageStatus.
   */
  @POST @Path("/zapi/system-images/download")
  def downloadUnpackSystemImage(credentials: ZapiCredentials, request: DownloadUnpackSystemImageRequest): Future[String]

  /**
   * The node is a path segment. This status call appears in no eviction entry.
   */
  @GET @Path("/zapi/system-images/download/{nodeName}")
  def downloadUnpackSystemImageStatus(credentials: ZapiCredentials, nodeName: String): Future[DownloadUnpackSystemImageStatusResponse]

  /**
   * Versions of the packages in the cluster's image repository.
   */
  @GET @Path("/zapi/cluster-image/repository")
  def describeClusterImageRepository(implicit credentials: ZapiCredentials): Future[Seq[String]]

  /**
   * This evicts describeClusterImageRepository. Progress is read with a GET on this same path.
   */
  @POST @Path("/zapi/cluster-image/download")
  def downloadClusterImage(credentials: ZapiCredentials, request: DownloadClusterImageRequest): Future[String]

  /**
   * This shares its path with downloadClusterImage and differs only by verb. No change evicts it.
   */
  @GET @Path("/zapi/cluster-image/download")
  def downloadClusterImageStatus(implicit credentials: ZapiCredentials): Future[DownloadClusterImageStatusResponse]

  /**
   * The version becomes the last path segment, such as /zapi/cluster-image/repository/9.x for a
   * version string "9.x". The call evicts the repository listing.
   */
  @DELETE @Path("/zapi/cluster-image/repository/{version}")
  def deleteClusterImage(credentials: ZapiCredentials, version: String): Future[String]

  /**
   * This evicts describeSystemImages, describeOntapVersion and describeOntapFullVersion, because
   * an update changes all three.
   */
  @POST @Path("/zapi/cluster-image/update")
  def clusterImageUpdate(credentials: ZapiCredentials, request: ClusterImageUpdateRequest): Future[String]

  /**
   * This is a GET on the same path that clusterImageUpdate POSTs to. No entry evicts it.
   */
  @GET @Path("/zapi/cluster-image/update")
  def clusterImageUpdateStatus(implicit credentials: ZapiCredentials): Future[ClusterImageUpdateResponse]

  // </editor-fold>

  // <editor-fold desc="Network">

  @GET @Path("/zapi/lifs")
  def describeLifs(implicit credentials: ZapiCredentials): Future[Seq[Lif]]

  /**
   * Both createLif and deleteLif evict describeLifs.
   */
  @POST @Path("/zapi/lifs")
  def createLif(credentials: ZapiCredentials, request: CreateLifRequest): Future[String]

  /**
   * This DELETE carries a DeleteLifRequest body instead of naming the LIF in the path.
   */
  @DELETE @Path("/zapi/lifs")
  def deleteLif(credentials: ZapiCredentials, request: DeleteLifRequest): Future[String]

  /**
   * This has no eviction entry, so describeLifs stays as cached.
   */
  @POST @Path("/zapi/network-routes")
  def createNetworkRoute(credentials: ZapiCredentials, request: CreateNetworkRouteRequest): Future[String]

  /**
   * Only modifyBroadcastDomain and addPortToBroadcastDomain evict this call.
   */
  @GET @Path("/zapi/broadcast-domains")
  def describeBroadcastDomains(implicit credentials: ZapiCredentials): Future[Seq[BroadcastDomainAndIpSpace]]

  /**
   * Same path as describeBroadcastDomains, with PUT. It evicts that read.
   */
  @PUT @Path("/zapi/broadcast-domains")
  def modifyBroadcastDomain(credentials: ZapiCredentials, request: ModifyBroadcastDomainRequest): Future[String]

  /**
   * This evicts describeBroadcastDomains, because the port list is part of what that call returns.
   */
  @POST @Path("/zapi/broadcast-domains/ports")
  def addPortToBroadcastDomain(credentials: ZapiCredentials, request: AddPortToBroadcastDomainRequest): Future[String]

  /**
   * This evicts "AwsProtocol.describeRouteTablesByVpc", an entry of another protocol, rather than
   * any call declared here.
   */
  @POST @Path("/zapi/external-route-tables")
  def createExternalRouteTable(credentials: ZapiCredentials, request: CreateExternalRouteTableRequest): Future[String]

  /**
   * The table id is a path segment. The eviction is the same as for createExternalRouteTable.
   */
  @DELETE @Path("/zapi/external-route-tables/{routeTableId}")
  def deleteExternalRouteTable(credentials: ZapiCredentials, routeTableId: String): Future[String]

  // </editor-fold>

  // <editor-fold desc="Cluster and SVM peers">

  @GET @Path("/zapi/cluster-peers")
  def describeClusterPeerNameAndUuid(implicit credentials: ZapiCredentials): Future[Seq[ClusterNameAndUuid]]

  /**
   * None when this cluster has no peer of that name.
   */
  @GET @Path("/zapi/cluster-peers/{clusterName}")
  def describeClusterPeerByClusterName(credentials: ZapiCredentials, clusterName: String): Future[Option[ClusterPeerResponse]]

  /**
   * This takes the same body type as createClusterPeerWithoutPassphrase, and only the /passphrase
   * route differs. Both evict the two cluster-peer reads.
   */
  @POST @Path("/zapi/cluster-peers/passphrase")
  def createClusterPeerWithPassphrase(credentials: ZapiCredentials, request: ClusterPeerRequest): Future[String]

  /**
   * This has the same body and eviction as the passphrase variant, posted to /zapi/cluster-peers
   * itself.
   */
  @POST @Path("/zapi/cluster-peers")
  def createClusterPeerWithoutPassphrase(credentials: ZapiCredentials, request: ClusterPeerRequest): Future[String]

  /**
   * This is a PUT with no body and implicit credentials. No entry lists it.
   */
  @PUT @Path("/zapi/cluster-peers/unauthenticated")
  def permitUnauthenticatedPeer(implicit credentials: ZapiCredentials): Future[String]

  /**
   * createSvmPeer and acceptSvmPeer evict both this call and describeSvmPeersByClusterName.
   */
  @GET @Path("/zapi/svm-peers")
  def describeSvmPeers(implicit credentials: ZapiCredentials): Future[Seq[SvmPeerResponse]]

  /**
   * svmName fills the path, and the trailing Option fills peer-cluster in the query.
   */
  @GET @Path("/zapi/svms/{svmName}/peers?peer-cluster={peerClusterName}")
  def describeSvmPeersByClusterName(credentials: ZapiCredentials, svmName: String, peerClusterName: Option[String]): Future[Seq[SvmPeerResponse]]

  /**
   * This evicts both SVM-peer reads so the new peering shows up.
   */
  @POST @Path("/zapi/svm-peers")
  def createSvmPeer(credentials: ZapiCredentials, request: SvmPeerRequest): Future[String]

  /**
   * The body is an SvmPeer rather than a request type. The eviction is the same as for
   * createSvmPeer.
   */
  @PUT @Path("/zapi/svm-peers/accept")
  def acceptSvmPeer(credentials: ZapiCredentials, svmPeer: SvmPeer): Future[String]

  // </editor-fold>

  // <editor-fold desc="SnapMirror (route group /zapi/snapmirror)">

  @GET @Path("/zapi/snapmirror/destinations")
  def describeSnapMirrorDestinations(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorDestination]]

  /**
   * This evicts the relationship lists but not describeSnapMirrorDestinations. Only
   * createSnapMirror and releaseSnapMirror evict destinations.
   */
  @POST @Path("/zapi/snapmirror/initialize")
  def initializeSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String]

  /**
   * This is the one SnapMirror change that evicts all three reads: both relationship lists and the
   * destinations.
   */
  @POST @Path("/zapi/snapmirror")
  def createSnapMirror(credentials: ZapiCredentials, request: SnapMirrorRequest): Future[String]

  /**
   * The query names differ from the fields. source-svm-name takes filter.sourceLocation and
   * dest-svm-name takes filter.destinationLocation, so renaming a field means changing this
   * template.
   */
  @GET @Path("/zapi/snapmirror?source-svm-name={filter.sourceLocation}&dest-svm-name={filter.destinationLocation}")
  def describeSnapMirrorsWithFilter(credentials: ZapiCredentials, filter: SnapMirrorFilter): Future[Seq[SnapMirrorResponse]]

  /**
   * This shares its path with describeSnapMirrorsWithFilter but sends no query. The two are always
   * evicted together.
   */
  @GET @Path("/zapi/snapmirror")
  def describeSnapMirrors(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorResponse]]

  /**
   * break, resync and update all take a SnapMirrorVolumeEndPoint body. Each evicts the two
   * relationship lists.
   */
  @POST @Path("/zapi/snapmirror/break")
  def breakSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String]

  /**
   * This has the same body type and eviction as breakSnapMirror.
   */
  @POST @Path("/zapi/snapmirror/resync")
  def resyncSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String]

  /**
   * This has the same body type and eviction as breakSnapMirror.
   */
  @POST @Path("/zapi/snapmirror/update")
  def updateSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String]

  /**
   * This is a PUT on /zapi/snapmirror with a SnapMirrorModifyRequest body. It evicts both
   * relationship lists.
   */
  @PUT @Path("/zapi/snapmirror")
  def modifySnapMirror(credentials: ZapiCredentials, request: SnapMirrorModifyRequest): Future[String]

  /**
   * This takes a SnapMirrorEndPoint, not the SnapMirrorVolumeEndPoint used by break, resync and
   * update.
   */
  @DELETE @Path("/zapi/snapmirror/destroy")
  def destroySnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorEndPoint): Future[String]

  /**
   * This evicts only describeSnapMirrorDestinations and leaves the relationship lists cached.
   */
  @DELETE @Path("/zapi/snapmirror/release")
  def releaseSnapMirror(credentials: ZapiCredentials, request: ReleaseSnapMirrorRequest): Future[String]

  /**
   * No change in evictionEntries evicts the policy list.
   */
  @GET @Path("/zapi/policies/snapmirror")
  def describeSnapMirrorPolicies(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorPolicy]]

  // </editor-fold>

  // <editor-fold desc="Certificates (route group /zapi/certificates)">

  @GET @Path("/zapi/certificates")
  def describeCertificates(implicit credentials: ZapiCredentials): Future[Seq[CertificateResponse]]

  /**
   * This answers with a typed GenerateCsrResponse, unlike the String of most changes. It has no
   * eviction entry, so describeCertificates is left as cached.
   */
  @POST @Path("/zapi/certificates/generate-csr")
  def generateCsr(credentials: ZapiCredentials, request: GenerateCsrRequest): Future[GenerateCsrResponse]

  /**
   * Each of the certificate changes evicts describeCertificates.
   */
  @POST @Path("/zapi/certificates/install-client-certificate")
  def installClientCertificate(credentials: ZapiCredentials, request: InstallClientCertificateRequest): Future[String]

  /**
   * The route says server-ca-certificate while the method says KeyManager. The path string is what
   * must match the server.
   */
  @POST @Path("/zapi/certificates/install-server-ca-certificate")
  def installKeyManagerCaCertificate(credentials: ZapiCredentials, request: InstallServerCaCertificateRequest): Future[String]

  /**
   * The common name is a path segment. This call evicts describeCertificates.
   */
  @DELETE @Path("/zapi/certificates/{commonName}")
  def deleteCertificate(credentials: ZapiCredentials, commonName: String): Future[String]

  // </editor-fold>

  // <editor-fold desc="Key managers (route group /zapi/key-managers)">

  /**
   * The encryption keys each key manager holds for this cluster.
   */
  @GET @Path("/zapi/key-managers/query")
  def queryKeyManagers(implicit credentials: ZapiCredentials): Future[Seq[KeyManagerQueryResponse]]

  /**
   * Both overloads share the name describeKeyManagers, so the one eviction string covers both. The
   * Option fills node-name in the query.
   */
  @GET @Path("/zapi/key-managers?node-name={nodeName}")
  def describeKeyManagers(credentials: ZapiCredentials, nodeName: Option[String]): Future[Seq[KeyManagerResponse]]

  /**
   * This overload takes credentials explicitly, with no implicit parameter list, and its path has
   * no query.
   */
  @GET @Path("/zapi/key-managers")
  def describeKeyManagers(credentials: ZapiCredentials): Future[Seq[KeyManagerResponse]]

  /**
   * Each key-manager change evicts describeKeyManagers and queryKeyManagers together.
   */
  @POST @Path("/zapi/key-managers/add")
  def addKeyManager(credentials: ZapiCredentials, request: AddKeyManagerRequest): Future[String]

  /**
   * This has the same eviction as addKeyManager.
   */
  @POST @Path("/zapi/key-managers/setup")
  def setupKeyManager(credentials: ZapiCredentials, request: SetupKeyManagerRequest): Future[String]

  /**
   * The key manager's address is a path segment. This call evicts both key-manager reads.
   */
  @DELETE @Path("/zapi/key-managers/{keyManagerIpAddress}")
  def deleteKeyManager(credentials: ZapiCredentials, keyManagerIpAddress: String): Future[String]

  /**
   * This is a POST with no body and implicit credentials. It still evicts both key-manager reads.
   */
  @POST @Path("/zapi/key-managers/restore")
  def restoreKeyManagers(implicit credentials: ZapiCredentials): Future[String]

  // </editor-fold>

  // <editor-fold desc="Aggregates and disks">

  @GET @Path("/zapi/aggregates")
  def describeAggregates(implicit credentials: ZapiCredentials): Future[Seq[Aggregate]]

  /**
   * This evicts describeAggregates and describeDisks, because building an aggregate consumes
   * disks.
   */
  @POST @Path("/zapi/aggregates")
  def createAggregate(credentials: ZapiCredentials, request: CreateAggregateRequest): Future[String]

  /**
   * This has the same eviction as createAggregate.
   */
  @POST @Path("/zapi/aggregates/disks")
  def addDisksToAggregate(credentials: ZapiCredentials, request: AddDisksToAggregateRequest): Future[String]

  /**
   * Offlining evicts only describeAggregates. Disk reads stay cached.
   */
  @PUT @Path("/zapi/aggregates/{aggregateName}/offline")
  def offlineAggregate(credentials: ZapiCredentials, aggregateName: String): Future[String]

  /**
   * The aggregate name is a path segment. The call evicts aggregates and disks.
   */
  @DELETE @Path("/zapi/aggregates/{aggregateName}")
  def deleteAggregate(credentials: ZapiCredentials, aggregateName: String): Future[String]

  /**
   * The changes that evict this call are createAggregate, addDisksToAggregate, deleteAggregate and
   * assignDisks.
   */
  @GET @Path("/zapi/disks")
  def describeDisks(implicit credentials: ZapiCredentials): Future[Seq[Disk]]

  /**
   * This evicts only describeDisks.
   */
  @POST @Path("/zapi/disks/assign")
  def assignDisks(credentials: ZapiCredentials, request: AssignDisksRequest): Future[String]

  // </editor-fold>

  // <editor-fold desc="SVMs">

  @GET @Path("/zapi/svms")
  def describeSvms(implicit credentials: ZapiCredentials): Future[Seq[SvmResponse]]

  /**
   * Answers with an Option. It is evicted by createSvm, stopSvm, destroySvm, addSvmAggregates and
   * systemCli.
   */
  @GET @Path("/zapi/svms/{svmName}")
  def describeSvm(credentials: ZapiCredentials, svmName: String): Future[Option[SvmResponse]]

  /**
   * This evicts describeSvms and describeSvm.
   */
  @POST @Path("/zapi/svms")
  def createSvm(credentials: ZapiCredentials, request: CreateSvmRequest): Future[String]

  /**
   * The SVM is named in the path, and the call evicts both SVM reads.
   */
  @PUT @Path("/zapi/svms/{svmName}/stop")
  def stopSvm(credentials: ZapiCredentials, svmName: String): Future[String]

  /**
   * This DELETE names the SVM in the path. It evicts both SVM reads but no volume reads.
   */
  @DELETE @Path("/zapi/svms/{svmName}")
  def destroySvm(credentials: ZapiCredentials, svmName: String): Future[String]

  /**
   * This evicts describeSvms and describeSvm.
   */
  @POST @Path("/zapi/svms/aggregates")
  def addSvmAggregates(credentials: ZapiCredentials, request: AddSvmAggregatesRequest): Future[String]

  /**
   * No eviction entry lists enableSvmProtocols, enableNfs or enableIscsi.
   */
  @PUT @Path("/zapi/svms/protocols")
  def enableSvmProtocols(credentials: ZapiCredentials, request: EnableSvmProtocols): Future[String]

  /**
   * This is a PUT with the SVM in the path and no body.
   */
  @PUT @Path("/zapi/svms/{svmName}/nfs")
  def enableNfs(credentials: ZapiCredentials, svmName: String): Future[String]

  /**
   * This is a PUT with the SVM in the path and no body.
   */
  @PUT @Path("/zapi/svms/{svmName}/iscsi")
  def enableIscsi(credentials: ZapiCredentials, svmName: String): Future[String]

  /**
   * Answers with an Option for the named SVM. createSvmDns and modifySvmDns evict it.
   */
  @GET @Path("/zapi/svms/{svmName}/dns")
  def describeSvmDns(credentials: ZapiCredentials, svmName: String): Future[Option[SvmDnsResponse]]

  /**
   * This shares the CreateSvmDnsRequest body type with modifySvmDns. Only POST versus PUT
   * separates them.
   */
  @POST @Path("/zapi/svms/dns")
  def createSvmDns(credentials: ZapiCredentials, request: CreateSvmDnsRequest): Future[String]

  /**
   * This evicts describeSvmDns.
   */
  @PUT @Path("/zapi/svms/dns")
  def modifySvmDns(credentials: ZapiCredentials, request: CreateSvmDnsRequest): Future[String]

  /**
   * Answers with an Option. The three CIFS server changes evict it.
   */
  @GET @Path("/zapi/svms/{svmName}/cifs-server")
  def describeSvmCifsServer(credentials: ZapiCredentials, svmName: String): Future[Option[SvmCifsServerResponse]]

  /**
   * This evicts describeSvmCifsServer.
   */
  @POST @Path("/zapi/svms/cifs-server")
  def createSvmCifsServer(credentials: ZapiCredentials, request: CreateSvmCifsServerRequest): Future[String]

  /**
   * The /workgroup route takes its own request type. The eviction is the same as for the other
   * CIFS server changes.
   */
  @POST @Path("/zapi/svms/cifs-server/workgroup")
  def createWorkgroupSvmCifsServer(credentials: ZapiCredentials, request: CreateWorkgroupSvmCifsServerRequest): Future[String]

  /**
   * This reuses CreateSvmCifsServerRequest as a PUT body.
   */
  @PUT @Path("/zapi/svms/cifs-server")
  def modifySvmCifsServer(credentials: ZapiCredentials, request: CreateSvmCifsServerRequest): Future[String]

  /**
   * Starting the server appears in no eviction entry.
   */
  @PUT @Path("/zapi/svms/{svmName}/cifs-server/start")
  def startSvmCifsServer(credentials: ZapiCredentials, svmName: String): Future[String]

  // </editor-fold>

  // <editor-fold desc="Volumes and snapshots">

  @GET @Path("/zapi/volumes")
  def describeClusterVolumes(implicit credentials: ZapiCredentials): Future[Seq[Volume]]

  /**
   * Only createVolume, cloneVolume and destroyVolume evict capacity. modify, move, unmount and
   * stop do not.
   */
  @GET @Path("/zapi/volumes/capacity")
  def describeClusterVolumesCapacity(implicit credentials: ZapiCredentials): Future[Seq[VolumeCapacity]]

  /**
   * This returns a List, where the sibling reads return Seq.
   */
  @GET @Path("/zapi/svms/{svmName}/volumes")
  def describeSvmVolumes(credentials: ZapiCredentials, svmName: String): Future[List[Volume]]

  /**
   * The SVM fills the path, and the trailing Option fills volume-name in the query.
   */
  @GET @Path("/zapi/svms/{svmName}/volumes?volume-name={volumeName}")
  def describeSvmVolumesWithFilter(credentials: ZapiCredentials, svmName: String, volumeName: Option[String]): Future[Seq[Volume]]

  /**
   * Only moveVolume evicts this call.
   */
  @GET @Path("/zapi/volume-moves")
  def describeVolumeMoves(implicit credentials: ZapiCredentials): Future[Seq[VolumeMove]]

  /**
   * This evicts the cluster, capacity and SVM volume reads, and also describeAggregates.
   */
  @POST @Path("/zapi/volumes")
  def createVolume(credentials: ZapiCredentials, request: CreateVolumeRequest): Future[String]

  /**
   * No entry lists autosize or efficiency changes.
   */
  @PUT @Path("/zapi/volumes/autosize")
  def setVolumeAutosize(credentials: ZapiCredentials, request: VolumeAutosizeRequest): Future[String]

  /**
   * No entry lists this call, so the volume reads stay cached.
   */
  @PUT @Path("/zapi/volumes/efficiency")
  def setVolumeEfficiency(credentials: ZapiCredentials, request: VolumeEfficiencyRequest): Future[String]

  /**
   * This evicts the volume and capacity reads but not describeAggregates.
   */
  @POST @Path("/zapi/volumes/clone")
  def cloneVolume(credentials: ZapiCredentials, request: CloneVolumeRequest): Future[String]

  /**
   * This evicts the volume reads, describeVolumeMoves and describeAggregates.
   */
  @POST @Path("/zapi/volumes/move")
  def moveVolume(credentials: ZapiCredentials, request: MoveVolumeRequest): Future[String]

  /**
   * This evicts the cluster and SVM volume reads but not capacity.
   */
  @PUT @Path("/zapi/volumes")
  def modifyVolume(credentials: ZapiCredentials, request: ModifyVolumeRequest): Future[String]

  /**
   * This has the same eviction as modifyVolume.
   */
  @PUT @Path("/zapi/volumes/unmount")
  def unmountVolume(credentials: ZapiCredentials, request: UnmountVolumeRequest): Future[String]

  /**
   * The route is /offline while the method is named stopVolume. The eviction is the same as for
   * modifyVolume.
   */
  @PUT @Path("/zapi/volumes/offline")
  def stopVolume(credentials: ZapiCredentials, request: StopVolumeRequest): Future[String]

  /**
   * This DELETE carries a RemoveVolumeRequest body. It evicts the same reads as createVolume.
   */
  @DELETE @Path("/zapi/volumes")
  def destroyVolume(credentials: ZapiCredentials, request: RemoveVolumeRequest): Future[String]

  /**
   * Both path segments come from the request. A request with svmName "s1" and volumeName "v1"
   * reads /zapi/svms/s1/volumes/v1/snapshots. No change evicts this call.
   */
  @GET @Path("/zapi/svms/{request.svmName}/volumes/{request.volumeName}/snapshots")
  def describeSnapshots(credentials: ZapiCredentials, request: SnapshotRequest): Future[Seq[SnapshotResponse]]

  // </editor-fold>

  // <editor-fold desc="NFS exports">

  @GET @Path("/zapi/export-policies")
  def describeExportPolicies(implicit credentials: ZapiCredentials): Future[Seq[ExportPolicy]]

  /**
   * This evicts describeExportPolicies only.
   */
  @POST @Path("/zapi/export-policies")
  def createExportPolicy(credentials: ZapiCredentials, request: CreateExportPolicyRequest): Future[String]

  /**
   * This also evicts describeExportRules, because a policy's rules go with it.
   */
  @DELETE @Path("/zapi/export-policies")
  def deleteExportPolicy(credentials: ZapiCredentials, request: DeleteExportPolicyRequest): Future[String]

  /**
   * This evicts the volume reads, not the policy reads, because it changes which policy a volume
   * uses.
   */
  @PUT @Path("/zapi/export-policies/assign")
  def assignExportPolicy(credentials: ZapiCredentials, request: AssignExportPolicyRequest): Future[String]

  /**
   * The Option fills svm-name in the query.
   */
  @GET @Path("/zapi/export-rules?svm-name={svmName}")
  def describeExportRules(credentials: ZapiCredentials, svmName: Option[String]): Future[Seq[ExportRule]]

  /**
   * This evicts describeExportRules.
   */
  @POST @Path("/zapi/export-rules")
  def createExportRule(credentials: ZapiCredentials, request: CreateExportRuleRequest): Future[String]

  /**
   * This DELETE carries a body and evicts describeExportRules.
   */
  @DELETE @Path("/zapi/export-rules")
  def deleteExportRule(credentials: ZapiCredentials, request: DeleteExportRuleRequest): Future[String]

  // </editor-fold>

  // <editor-fold desc="CIFS shares">

  @GET @Path("/zapi/svms/{svmName}/cifs-shares")
  def describeShareVolumes(credentials: ZapiCredentials, svmName: String): Future[Seq[CifsShare]]

  /**
   * The SVM fills the path, and the trailing Option fills volume-name.
   */
  @GET @Path("/zapi/svms/{svmName}/cifs-shares?volume-name={volumeName}")
  def describeShareVolumesWithFilter(credentials: ZapiCredentials, svmName: String, volumeName: Option[String]): Future[Seq[CifsShare]]

  /**
   * The body is the same CifsShare type the share reads return. This call evicts both share lists.
   */
  @POST @Path("/zapi/cifs-shares")
  def createCifsShare(credentials: ZapiCredentials, share: CifsShare): Future[String]

  /**
   * This DELETE sends the whole CifsShare as the body. The eviction is the same as for
   * createCifsShare.
   */
  @DELETE @Path("/zapi/cifs-shares")
  def deleteShareVolume(credentials: ZapiCredentials, share: CifsShare): Future[String]

  /**
   * Both path segments come from the request, namely svmName and shareName.
   */
  @GET @Path("/zapi/svms/{request.svmName}/cifs-shares/{request.shareName}/acl")
  def describeShareVolumesAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlRequest): Future[Seq[CifsShareAccessControlResponse]]

  /**
   * This is the per-SVM ACL list. All three ACL changes evict it.
   */
  @GET @Path("/zapi/svms/{svmName}/cifs-shares-acl")
  def describeSvmShareAccessControl(credentials: ZapiCredentials, svmName: String): Future[Seq[CifsShareAccessControlResponse]]

  /**
   * create, modify and delete of ACLs all take CifsShareAccessControlInfo. Only the verb differs.
   */
  @POST @Path("/zapi/cifs-shares/acl")
  def createShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String]

  /**
   * This evicts both ACL reads.
   */
  @PUT @Path("/zapi/cifs-shares/acl")
  def modifyShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String]

  /**
   * This DELETE carries the ACL info as its body.
   */
  @DELETE @Path("/zapi/cifs-shares/acl")
  def deleteShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String]

  // </editor-fold>
}

/**
 * obtain an instance of this protocol
 */
object ZapiProtocol {

  /**
   * All parameters are implicit, so ZapiProtocol() works where they are in implicit scope; the
   * client uses the default proxy settings.
   */
  def apply(implicit actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, oc: OccmContext): ZapiProtocol =
    // Only onCompletionHook and cacheEnabled are passed here by name, while the remaining
    // implicits stay in scope for the call. Each call of apply invokes ClientFactory.client again,
    // and nothing here keeps the result.
    ClientFactory.client[ZapiProtocol](onCompletionHook, cacheEnabled, ProxyServerSettings.defaultProxy)

  /**
   * Each pair is a changing method and the cached describe calls it makes stale, written as
   * "ZapiProtocol.method". Eviction keeps to the cluster of the change's credentials.
   */
  val evictionEntries = Seq[(String, Seq[String])](
    // method                                            // cache entries
    ("ZapiProtocol.createCluster"                      , List("ZapiProtocol.describeClusterInfo", "ZapiProtocol.describeClusterActive", "ZapiProtocol.describeNodes")),
    ("ZapiProtocol.joinCluster"                        , List("ZapiProtocol.describeClusterInfo", "ZapiProtocol.describeClusterActive", "ZapiProtocol.describeNodes")),
    ("ZapiProtocol.addLicense"                         , List("ZapiProtocol.describeLicenses")),
    ("ZapiProtocol.addSubscription"                    , List("ZapiProtocol.describeSubscription")),
    ("ZapiProtocol.createApplicationRecord"            , List("ZapiProtocol.describeApplicationRecord")),
    ("ZapiProtocol.modifyApplicationRecord"            , List("ZapiProtocol.describeApplicationRecord")),
    ("ZapiProtocol.modifyLowDurability"                , List("ZapiProtocol.lowDurability")),
    ("ZapiProtocol.systemCli"                          , List("ZapiProtocol.describeSvms", "ZapiProtocol.describeSvm", "ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter", "ZapiProtocol.describeLifs", "ZapiProtocol.describeExportPolicies", "ZapiProtocol.describeExportRules", "ZapiProtocol.describeShareVolumes", "ZapiProtocol.describeShareVolumesWithFilter")),
    ("ZapiProtocol.rebootNode"                         , List("ZapiProtocol.describeNodes", "ZapiProtocol.describeClusterFailover")),
    ("ZapiProtocol.shutdownNode"                       , List("ZapiProtocol.describeNodes", "ZapiProtocol.describeClusterFailover")),
    ("ZapiProtocol.nodeTakeover"                       , List("ZapiProtocol.describeNodes", "ZapiProtocol.describeClusterFailover")),
    ("ZapiProtocol.nodeGiveback"                       , List("ZapiProtocol.describeNodes", "ZapiProtocol.describeClusterFailover")),
    ("ZapiProtocol.setDefaultImage"                    , List("ZapiProtocol.describeSystemImages")),
    ("ZapiProtocol.downloadUnpackSystemImage"          , List("ZapiProtocol.describeSystemImages")),
    ("ZapiProtocol.downloadClusterImage"               , List("ZapiProtocol.describeClusterImageRepository")),
    ("ZapiProtocol.deleteClusterImage"                 , List("ZapiProtocol.describeClusterImageRepository")),
    ("ZapiProtocol.clusterImageUpdate"                 , List("ZapiProtocol.describeSystemImages", "ZapiProtocol.describeOntapVersion", "ZapiProtocol.describeOntapFullVersion")),
    ("ZapiProtocol.createLif"                          , List("ZapiProtocol.describeLifs")),
    ("ZapiProtocol.deleteLif"                          , List("ZapiProtocol.describeLifs")),
    ("ZapiProtocol.modifyBroadcastDomain"              , List("ZapiProtocol.describeBroadcastDomains")),
    ("ZapiProtocol.addPortToBroadcastDomain"           , List("ZapiProtocol.describeBroadcastDomains")),
    // the cluster routes its floating addresses in the route tables it is given
    ("ZapiProtocol.createExternalRouteTable"           , List("AwsProtocol.describeRouteTablesByVpc")),
    ("ZapiProtocol.deleteExternalRouteTable"           , List("AwsProtocol.describeRouteTablesByVpc")),
    ("ZapiProtocol.createClusterPeerWithPassphrase"    , List("ZapiProtocol.describeClusterPeerByClusterName", "ZapiProtocol.describeClusterPeerNameAndUuid")),
    ("ZapiProtocol.createClusterPeerWithoutPassphrase" , List("ZapiProtocol.describeClusterPeerByClusterName", "ZapiProtocol.describeClusterPeerNameAndUuid")),
    ("ZapiProtocol.createSvmPeer"                      , List("ZapiProtocol.describeSvmPeers", "ZapiProtocol.describeSvmPeersByClusterName")),
    ("ZapiProtocol.acceptSvmPeer"                      , List("ZapiProtocol.describeSvmPeers", "ZapiProtocol.describeSvmPeersByClusterName")),
    ("ZapiProtocol.createSnapMirror"                   , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter", "ZapiProtocol.describeSnapMirrorDestinations")),
    ("ZapiProtocol.initializeSnapMirror"               , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.breakSnapMirror"                    , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.resyncSnapMirror"                   , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.updateSnapMirror"                   , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.modifySnapMirror"                   , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.destroySnapMirror"                  , List("ZapiProtocol.describeSnapMirrors", "ZapiProtocol.describeSnapMirrorsWithFilter")),
    ("ZapiProtocol.releaseSnapMirror"                  , List("ZapiProtocol.describeSnapMirrorDestinations")),
    ("ZapiProtocol.installClientCertificate"           , List("ZapiProtocol.describeCertificates")),
    ("ZapiProtocol.installKeyManagerCaCertificate"     , List("ZapiProtocol.describeCertificates")),
    ("ZapiProtocol.deleteCertificate"                  , List("ZapiProtocol.describeCertificates")),
    ("ZapiProtocol.addKeyManager"                      , List("ZapiProtocol.describeKeyManagers", "ZapiProtocol.queryKeyManagers")),
    ("ZapiProtocol.setupKeyManager"                    , List("ZapiProtocol.describeKeyManagers", "ZapiProtocol.queryKeyManagers")),
    ("ZapiProtocol.deleteKeyManager"                   , List("ZapiProtocol.describeKeyManagers", "ZapiProtocol.queryKeyManagers")),
    ("ZapiProtocol.restoreKeyManagers"                 , List("ZapiProtocol.describeKeyManagers", "ZapiProtocol.queryKeyManagers")),
    ("ZapiProtocol.createAggregate"                    , List("ZapiProtocol.describeAggregates", "ZapiProtocol.describeDisks")),
    ("ZapiProtocol.addDisksToAggregate"                , List("ZapiProtocol.describeAggregates", "ZapiProtocol.describeDisks")),
    ("ZapiProtocol.offlineAggregate"                   , List("ZapiProtocol.describeAggregates")),
    ("ZapiProtocol.deleteAggregate"                    , List("ZapiProtocol.describeAggregates", "ZapiProtocol.describeDisks")),
    ("ZapiProtocol.assignDisks"                        , List("ZapiProtocol.describeDisks")),
    ("ZapiProtocol.createSvm"                          , List("ZapiProtocol.describeSvms", "ZapiProtocol.describeSvm")),
    ("ZapiProtocol.stopSvm"                            , List("ZapiProtocol.describeSvms", "ZapiProtocol.describeSvm")),
    ("ZapiProtocol.destroySvm"                         , List("ZapiProtocol.describeSvms", "ZapiProtocol.describeSvm")),
    ("ZapiProtocol.addSvmAggregates"                   , List("ZapiProtocol.describeSvms", "ZapiProtocol.describeSvm")),
    ("ZapiProtocol.createSvmDns"                       , List("ZapiProtocol.describeSvmDns")),
    ("ZapiProtocol.modifySvmDns"                       , List("ZapiProtocol.describeSvmDns")),
    ("ZapiProtocol.createSvmCifsServer"                , List("ZapiProtocol.describeSvmCifsServer")),
    ("ZapiProtocol.createWorkgroupSvmCifsServer"       , List("ZapiProtocol.describeSvmCifsServer")),
    ("ZapiProtocol.modifySvmCifsServer"                , List("ZapiProtocol.describeSvmCifsServer")),
    ("ZapiProtocol.createVolume"                       , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeClusterVolumesCapacity", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter", "ZapiProtocol.describeAggregates")),
    ("ZapiProtocol.cloneVolume"                        , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeClusterVolumesCapacity", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter")),
    ("ZapiProtocol.modifyVolume"                       , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter")),
    ("ZapiProtocol.moveVolume"                         , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter", "ZapiProtocol.describeVolumeMoves", "ZapiProtocol.describeAggregates")),
    ("ZapiProtocol.unmountVolume"                      , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter")),
    ("ZapiProtocol.stopVolume"                         , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter")),
    ("ZapiProtocol.destroyVolume"                      , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeClusterVolumesCapacity", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter", "ZapiProtocol.describeAggregates")),
    ("ZapiProtocol.createExportPolicy"                 , List("ZapiProtocol.describeExportPolicies")),
    ("ZapiProtocol.deleteExportPolicy"                 , List("ZapiProtocol.describeExportPolicies", "ZapiProtocol.describeExportRules")),
    ("ZapiProtocol.assignExportPolicy"                 , List("ZapiProtocol.describeClusterVolumes", "ZapiProtocol.describeSvmVolumes", "ZapiProtocol.describeSvmVolumesWithFilter")),
    ("ZapiProtocol.createExportRule"                   , List("ZapiProtocol.describeExportRules")),
    ("ZapiProtocol.deleteExportRule"                   , List("ZapiProtocol.describeExportRules")),
    ("ZapiProtocol.createCifsShare"                    , List("ZapiProtocol.describeShareVolumes", "ZapiProtocol.describeShareVolumesWithFilter")),
    ("ZapiProtocol.deleteShareVolume"                  , List("ZapiProtocol.describeShareVolumes", "ZapiProtocol.describeShareVolumesWithFilter")),
    ("ZapiProtocol.createShareVolumeAccessControl"     , List("ZapiProtocol.describeShareVolumesAccessControl", "ZapiProtocol.describeSvmShareAccessControl")),
    ("ZapiProtocol.modifyShareVolumeAccessControl"     , List("ZapiProtocol.describeShareVolumesAccessControl", "ZapiProtocol.describeSvmShareAccessControl")),
    ("ZapiProtocol.deleteShareVolumeAccessControl"     , List("ZapiProtocol.describeShareVolumesAccessControl", "ZapiProtocol.describeSvmShareAccessControl"))
  )
}
