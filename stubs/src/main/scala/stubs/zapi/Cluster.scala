/*
 * Part of the stand-in for a storage cluster's management API (replaces a real cluster, which is not
 * rebuilt here): the state one cluster keeps in memory and the changes the API makes to it. A
 * cluster starts as one new node on a machine (no cluster yet, an admin SVM "Default" and a "Cluster"
 * SVM) and becomes a cluster when created; nodes join it. Disks come from the block devices of the
 * nodes' machines; aggregates are built from disks, volumes take their space from aggregates.
 * Every method runs under the stand-in's lock; a refused change throws the error the cluster
 * reports (SimplicatorBadRequestException), which the routes answer with status 400.
 */
package stubs.zapi

import java.util.UUID

import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorBadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Keeps one storage cluster's state in mutable buffers and applies management requests to it,
 * refusing invalid ones through fail, which throws SimplicatorBadRequestException. A Cluster
 * starts with an admin user, an optional mgmt_auto interface, and its first node's root aggregate
 * and vol0. create names the cluster and renames the admin SVM and the node. join takes in
 * another, uncreated Cluster's first node together with its disks, aggregates, volumes and
 * interfaces. Records refer to one another by name strings, so renames rewrite the old name in the
 * buffers that hold it. An aggregate's free space is its non-mirror disks minus its volumes'
 * footprints.
 */
object Cluster {

  val GB: Long = 1024L * 1024 * 1024

  /**
   * A machine that reports no block devices at boot keeps its root aggregate on one internal disk
   * of this size.
   */
  val InternalRootDiskBytes: Long = 140 * GB

  /**
   * Seconds a taken-over node that is up again waits before the cluster gives its storage back.
   */
  val AutoGivebackMillis: Long = 10000

  def now: Long = System.currentTimeMillis()

  def fail(message: String): Nothing = throw SimplicatorBadRequestException(message)

  def capacity(bytes: Long): Capacity = Capacity(bytes.toDouble, CapacityUnits.Byte)

  def parseVersion(text: String): OntapVersion = "(\\d+)\\.(\\d+)(?:\\.(\\d+))?".r.findFirstMatchIn(text) match {
    case Some(m) => OntapVersion(m.group(1).toInt, m.group(2).toInt, Option(m.group(3)).fold(0)(_.toInt))
    case None => fail(s"No release version in '$text'")
  }

  class Node(var name: String, val number: Int, val bootAddress: Option[String], val systemId: String,
             val serialNumber: String, release: OntapVersion) {
    var haltedAt: Option[Long] = None
    var bootedAt: Long = now
    var takenOverAt: Option[Long] = None
    /** Images as (name, version); the default one boots at the next reboot. */
    val images: ArrayBuffer[(String, OntapVersion)] = ArrayBuffer("image1" -> release)
    var currentImage = "image1"
    var defaultImage = "image1"
    var download: Option[DownloadUnpackSystemImageStatusResponse] = None
    var keyManagerSetup: Option[SetupKeyManagerRequest] = None
    var asupProxy: Option[String] = None
    val asupsSent: ArrayBuffer[SendAsup] = ArrayBuffer()

    def version: OntapVersion = images.find(_._1 == currentImage).get._2

    def reboot(): Unit = {
      currentImage = defaultImage
      bootedAt = now
      haltedAt = None
    }
  }

  class DiskRec(var name: String, val device: String, val bytes: Long, val machine: Option[String]) {
    var owner: Option[String] = None
    var aggregate: Option[String] = None
    var pool: Option[Int] = None
    var mirror = false
  }

  class Aggr(val name: String, var homeNode: String, val isRoot: Boolean, val encryptionKey: Option[String]) {
    var online = true
    var mirrored = false
  }

  class CifsServer(var name: String, var domain: String, var organizationalUnit: String,
                   var kind: CifsServerAuthenticationType.CifsServerAuthenticationType) {
    var started = false
  }

  class Svm(var name: String, val svmType: SvmType.SvmType, val language: String) {
    var state: SvmState.SvmState = SvmState.running
    var allowedAggregates: Seq[String] = Nil
    var protocols: Seq[Protocol.Protocol] = Seq(Protocol.nfs, Protocol.cifs, Protocol.fcp, Protocol.iscsi)
    var nfs = false
    var iscsi = false
    var dns: Option[SvmDnsResponse] = None
    var cifs: Option[CifsServer] = None
  }

  class Vol(val name: String, var svm: String, var aggregate: String, var volumeType: VolumeType.VolumeType,
            val sizeBytes: Long, val thin: Boolean, var exportPolicy: String, val language: String,
            val securityStyle: String, val parent: String, val sharedBytes: Long, var snapshotPolicy: String,
            var junctionPath: Option[String], val isSvmRoot: Boolean) {
    val createdAt: Long = now
    var online = true
    var usedBytes: Long = sharedBytes
    var autosizeMaxBytes: Option[Long] = None
    var deduplication = false
    var compression = false
    /** Snapshots made by transfers (snapmirror); schedule snapshots are worked out when listed. */
    val snapshots: ArrayBuffer[SnapshotResponse] = ArrayBuffer()

    /** The space this volume takes from its aggregate. */
    def footprint: Long = (if (thin) usedBytes else sizeBytes) - sharedBytes max 0L
  }

  class User(val svm: String, val name: String, var password: Option[String]) {
    val applications: mutable.Map[UserApplication.UserApplication, AuthMethod.AuthMethod] = mutable.LinkedHashMap()
    var locked = false
    var publicKeyUrl: Option[String] = None
  }

  case class LifRec(name: String, svm: String, address: String, netmask: String, port: String, node: String,
                    role: LifRole.LifRole, protocols: Seq[String])

  class BroadcastDomain(val ipSpace: String, val name: String, var mtu: Int) {
    val ports: ArrayBuffer[(String, String)] = ArrayBuffer()
  }

  case class PeerRecord(addresses: Seq[String], passphrase: Option[String])

  class SvmPeerRecord(val localSvm: String, val peerSvm: String, val peerCluster: String, var state: SvmPeerState.SvmPeerState)

  class Mirror(val source: SnapMirrorEndPoint, val destination: SnapMirrorEndPoint, var policy: String,
               var schedule: Option[String], var maxTransferRate: Option[Int],
               val relationshipType: SnapMirrorRelationshipType.SnapMirrorRelationshipType) {
    var state: SnapMirrorState.SnapMirrorState = SnapMirrorState.uninitialized
    var lastTransfer: Option[(SnapMirrorTransferType.SnapMirrorTransferType, Long, Long)] = None
    var totalTransferBytes = 0L
    var newestSnapshot: Option[SnapshotResponse] = None
    var lastError: Option[String] = None
  }
}

import stubs.zapi.Cluster._

class Cluster(val firstNode: Node, adminPassword: String, bootDisks: Seq[DiskRec]) {

  val uuid: String = UUID.randomUUID().toString
  var name: Option[String] = None
  val nodes: ArrayBuffer[Node] = ArrayBuffer(firstNode)
  val disks: ArrayBuffer[DiskRec] = ArrayBuffer()
  val aggregates: ArrayBuffer[Aggr] = ArrayBuffer()
  val svms: ArrayBuffer[Svm] = ArrayBuffer(new Svm("Default", SvmType.admin, "c.utf-8"), new Svm("Cluster", SvmType.system, "c.utf-8"))
  val volumes: ArrayBuffer[Vol] = ArrayBuffer()
  val users: ArrayBuffer[User] = ArrayBuffer()
  val lifs: ArrayBuffer[LifRec] = ArrayBuffer()
  val routes: ArrayBuffer[CreateNetworkRouteRequest] = ArrayBuffer()
  val broadcastDomains: ArrayBuffer[BroadcastDomain] = ArrayBuffer(new BroadcastDomain("Default", "Default", 1500), new BroadcastDomain("Cluster", "Cluster", 9000))
  val exportPolicies: ArrayBuffer[ExportPolicy] = ArrayBuffer()
  val exportRules: ArrayBuffer[ExportRule] = ArrayBuffer()
  val shares: ArrayBuffer[CifsShare] = ArrayBuffer()
  val acls: ArrayBuffer[CifsShareAccessControlInfo] = ArrayBuffer()
  val licenseCodes: ArrayBuffer[String] = ArrayBuffer()
  var licenses: Seq[License] = Nil
  val subscriptions: ArrayBuffer[String] = ArrayBuffer()
  val applicationRecords: mutable.LinkedHashMap[String, String] = mutable.LinkedHashMap()
  val clusterPeers: ArrayBuffer[PeerRecord] = ArrayBuffer()
  var permitsUnauthenticatedPeers = false
  val svmPeers: ArrayBuffer[SvmPeerRecord] = ArrayBuffer()
  val mirrors: ArrayBuffer[Mirror] = ArrayBuffer()
  val mirrorDestinations: ArrayBuffer[SnapMirrorDestination] = ArrayBuffer()
  val certificates: ArrayBuffer[CertificateResponse] = ArrayBuffer()
  val keyManagers: ArrayBuffer[String] = ArrayBuffer()
  val encryptionKeys: ArrayBuffer[String] = ArrayBuffer()
  var lowDurability: Option[LowDurabilityState.LowDurabilityState] = None
  var dontFragFlag: Option[Int] = None
  val textFiles: mutable.Map[(String, String), String] = mutable.Map()
  val externalRouteTables: ArrayBuffer[String] = ArrayBuffer()
  val imageRepository: ArrayBuffer[String] = ArrayBuffer()
  var imageDownload: Option[DownloadClusterImageStatusResponse] = None
  var imageUpdate: Option[ClusterImageUpdateResponse] = None
  /** Where the cluster sends its configuration backups (an URL; empty: nowhere). */
  var backupDestination = ""

  val snapshotPolicies = Seq(
    SnapshotPolicyResponse("default", Seq(SnapshotPolicySchedule(Frequency.hourly, 6), SnapshotPolicySchedule(Frequency.daily, 2), SnapshotPolicySchedule(Frequency.weekly, 2)), "Default policy with hourly, daily & weekly schedules."),
    SnapshotPolicyResponse("default-1weekly", Seq(SnapshotPolicySchedule(Frequency.hourly, 6), SnapshotPolicySchedule(Frequency.daily, 2), SnapshotPolicySchedule(Frequency.weekly, 1)), "Default policy with 6 hourly, 2 daily & 1 weekly schedule."),
    SnapshotPolicyResponse("none", Nil, "Policy for no automatic snapshots."))

  val cronSchedules = Seq(
    CronJobSchedule("5min", "@:00,:05,:10,:15,:20,:25,:30,:35,:40,:45,:50,:55", Nil, Nil, Nil, Nil, 0 to 55 by 5),
    CronJobSchedule("8hour", "@2:15,10:15,18:15", Nil, Nil, Nil, Seq(2, 10, 18), Seq(15)),
    CronJobSchedule("hourly", "@:05", Nil, Nil, Nil, Nil, Seq(5)),
    CronJobSchedule("daily", "@0:10", Nil, Nil, Nil, Seq(0), Seq(10)),
    CronJobSchedule("weekly", "Sun@0:15", Nil, Nil, Seq(0), Seq(0), Seq(15)),
    CronJobSchedule("monthly", "1@0:20", Nil, Seq(1), Nil, Seq(0), Seq(20)))

  // a new node: its boot disks hold its root aggregate, the admin user logs in (console, API and
  // web; an ssh login is created by the setup) with the password the machine was given, and its
  // boot address is its auto-configured management interface
  users += newUser("Default", "admin", adminPassword, Seq(UserApplication.console, UserApplication.ontapi, UserApplication.http))
  firstNode.bootAddress foreach { address =>
    lifs += LifRec("mgmt_auto", "Default", address, "255.255.255.0", "e0a", firstNode.name, LifRole.node_mgmt, Nil)
  }
  addNode(firstNode, bootDisks)

  def adminSvm: Svm = svms.find(_.svmType == SvmType.admin).get

  def isCreated: Boolean = name.isDefined

  def clusterName: String = name.getOrElse(fail("The node is not part of a cluster"))

  private def newUser(svm: String, userName: String, password: String, applications: Seq[UserApplication.UserApplication]) = {
    val user = new User(svm, userName, Some(password))
    applications foreach { application => user.applications(application) = AuthMethod.password }
    user
  }

  private def addNode(node: Node, bootDisks: Seq[DiskRec]): Unit = {
    disks ++= bootDisks
    val root = new Aggr(s"aggr0_${node.name.replace('-', '_')}", node.name, isRoot = true, None)
    aggregates += root
    bootDisks foreach { d => d.owner = Some(node.name); d.aggregate = Some(root.name); d.pool = Some(0) }
    svms += new Svm(node.name, SvmType.node, "c.utf-8")
    // the node's root volume fills most of its root aggregate
    volumes += new Vol("vol0", node.name, root.name, VolumeType.rw, bootDisks.map(_.bytes).sum * 95 / 100,
      thin = false, "default", "c.utf-8", "unix", "", 0L, "none", None, isSvmRoot = true)
  }

  // <editor-fold desc="Lookups">

  def node(name: String, at: Node): Node =
    if (name == "localhost") at else nodes.find(_.name == name).getOrElse(fail(s"Node $name does not exist"))

  def partner(node: Node): Option[Node] = if (nodes.size == 2) nodes.find(_ ne node) else None

  def svm(name: String): Svm = svms.find(_.name == name).getOrElse(fail(s"Vserver $name does not exist"))

  def dataSvm(name: String): Svm = {
    val s = svm(name)
    if (s.svmType != SvmType.data) fail(s"Vserver $name is not a data Vserver")
    s
  }

  def aggregate(name: String): Aggr = aggregates.find(_.name == name).getOrElse(fail(s"Aggregate $name does not exist"))

  def volume(svmName: String, volumeName: String): Vol = {
    svm(svmName)
    volumes.find(v => v.svm == svmName && v.name == volumeName).getOrElse(fail(s"Volume $volumeName in Vserver $svmName does not exist"))
  }

  def disk(name: String): DiskRec = disks.find(_.name == name).getOrElse(fail(s"Disk $name does not exist"))

  def user(svmName: String, userName: String): User =
    users.find(u => u.svm == svmName && u.name == userName).getOrElse(fail(s"User $userName does not exist in Vserver $svmName"))

  def aggregateUsed(aggr: Aggr): Long = volumes.filter(_.aggregate == aggr.name).map(_.footprint).sum

  def aggregateTotal(aggr: Aggr): Long = disks.filter(d => d.aggregate.contains(aggr.name) && !d.mirror).map(_.bytes).sum

  def nodeIsUp(node: Node): Boolean = node.haltedAt.isEmpty

  private def nodeLocal(lif: LifRec) = lif.role == LifRole.node_mgmt || lif.role == LifRole.cluster

  /**
   * The node that serves a LIF: its home node while up (and, but for node management and cluster
   * LIFs, not taken over), else the partner that took over; None when neither can.
   */
  def servingNode(lif: LifRec): Option[Node] = nodes.find(_.name == lif.node) flatMap { home =>
    if (nodeIsUp(home) && (home.takenOverAt.isEmpty || nodeLocal(lif))) Some(home)
    else if (nodeLocal(lif)) None
    else partner(home).filter(p => nodeIsUp(p) && p.takenOverAt.isEmpty)
  }

  def lifIsUp(lif: LifRec): Boolean = servingNode(lif).isDefined

  // </editor-fold>

  // <editor-fold desc="Cluster, nodes and users">

  /**
   * The node becomes the first node of a cluster named clusterName, which also names the admin SVM.
   * Its interfaces on the admin SVM get the node name as prefix.
   */
  def create(request: CreateClusterRequest, nodeVersionLicenses: Seq[License], certificate: String => CertificateResponse): Unit = {
    if (isCreated) fail(s"The node is already a member of cluster ${clusterName}")
    if (!request.clusterName.matches("[A-Za-z][A-Za-z0-9_\\-.]*")) fail(s"Invalid cluster name ${request.clusterName}")
    name = Some(request.clusterName)
    rename(adminSvm, request.clusterName)
    renameNode(firstNode, s"${request.clusterName}-01")
    licenses = nodeVersionLicenses
    certificates += certificate(request.clusterName)
  }

  /**
   * The nodes, disks, aggregates and interfaces of a new node (other) join this cluster; the new
   * node's own users and settings are dropped. Both root aggregates become mirrored, one plex on
   * each node.
   */
  def join(other: Cluster): Node = {
    if (!isCreated) fail("The cluster to join has not been created")
    if (other.isCreated) fail(s"The node is already a member of cluster ${other.clusterName}")
    if (nodes.size >= 2) fail(s"Cluster $clusterName already has two nodes")
    val node = other.firstNode
    other.renameNode(node, f"$clusterName-${nodes.size + 1}%02d")
    nodes += node
    disks ++= other.disks
    aggregates ++= other.aggregates
    svms ++= other.svms.filter(_.svmType == SvmType.node)
    volumes ++= other.volumes
    lifs ++= other.lifs.map(lif => if (lif.svm == "Default") lif.copy(svm = adminSvm.name) else lif)
    routes ++= other.routes
    aggregates.filter(_.isRoot) foreach (_.mirrored = true)
    node
  }

  private def renameNode(node: Node, newName: String): Unit = {
    val oldName = node.name
    node.name = newName
    svms.find(s => s.svmType == SvmType.node && s.name == oldName) foreach (rename(_, newName))
    disks filter (_.owner.contains(oldName)) foreach (_.owner = Some(newName))
    aggregates filter (_.homeNode == oldName) foreach (_.homeNode = newName)
    aggregates.find(a => a.isRoot && a.homeNode == newName) foreach { root =>
      val newRoot = new Aggr(s"aggr0_${newName.replace('-', '_')}", newName, isRoot = true, None)
      newRoot.mirrored = root.mirrored
      aggregates(aggregates.indexOf(root)) = newRoot
      disks filter (_.aggregate.contains(root.name)) foreach (_.aggregate = Some(newRoot.name))
      volumes filter (_.aggregate == root.name) foreach (_.aggregate = newRoot.name)
    }
    val prefixed = lifs.zipWithIndex.filter(_._1.node == oldName)
    prefixed foreach { case (lif, i) =>
      lifs(i) = if (lif.svm == "Default" || lif.svm == adminSvm.name) lif.copy(node = newName, name = s"${newName}_${lif.name}") else lif.copy(node = newName)
    }
  }

  private def rename(s: Svm, newName: String): Unit = {
    val oldName = s.name
    s.name = newName
    users.zipWithIndex filter (_._1.svm == oldName) foreach { case (u, i) =>
      val moved = new User(newName, u.name, u.password)
      moved.applications ++= u.applications
      moved.locked = u.locked
      users(i) = moved
    }
    volumes filter (_.svm == oldName) foreach (_.svm = newName)
    lifs.zipWithIndex filter (_._1.svm == oldName) foreach { case (l, i) => lifs(i) = l.copy(svm = newName) }
  }

  /**
   * Who may log in where: users of the admin SVM at any address of the cluster, users of a data SVM
   * at that SVM's interfaces. Only password logins of the API's applications count.
   */
  def authenticates(address: String, userName: String, password: String): Boolean = {
    val svmsAtAddress = lifs.filter(_.address == address).map(_.svm).toSet + adminSvm.name
    users.exists { u =>
      svmsAtAddress.contains(u.svm) && u.name == userName && !u.locked && u.password.contains(password) &&
        (u.applications.get(UserApplication.ontapi).contains(AuthMethod.password) || u.applications.get(UserApplication.http).contains(AuthMethod.password))
    }
  }

  def createUser(request: CreateUserRequest): Unit = {
    svm(request.svmName)
    users.find(u => u.svm == request.svmName && u.name == request.userName) match {
      case Some(existing) =>
        if (existing.applications.get(request.userApplication).contains(request.authMethod))
          fail(s"Login for user ${request.userName} with application ${request.userApplication} and authentication method ${request.authMethod} already exists")
        existing.applications(request.userApplication) = request.authMethod
      case None =>
        val created = new User(request.svmName, request.userName, Some(request.svmCredentials.password))
        created.applications(request.userApplication) = request.authMethod
        users += created
    }
  }

  def modifyUserPassword(svmName: String, userName: String, password: String): Unit = {
    if (password.length < 8 && password.nonEmpty) fail("Minimum length for new password is 8 characters")
    user(svmName, userName).password = Some(password)
  }

  def unlockUser(request: UnlockUserPasswordRequest): Unit = user(request.svmName, request.userName).locked = false

  def createPublicKey(request: CreatePublicKeyFromUrlRequest): Unit =
    users.find(u => u.name == request.userName && (u.svm == adminSvm.name || svms.exists(s => s.name == u.svm && s.svmType == SvmType.data)))
      .getOrElse(fail(s"User ${request.userName} does not exist"))
      .publicKeyUrl = Some(request.url)

  // </editor-fold>

  // <editor-fold desc="Failover">

  /**
   * A node taken over and up again gets its storage back once AutoGivebackMillis passed since it
   * booted.
   */
  def settleFailover(): Unit = nodes foreach { n =>
    if (n.takenOverAt.isDefined && nodeIsUp(n) && now - (n.bootedAt max n.takenOverAt.get) >= AutoGivebackMillis) n.takenOverAt = None
  }

  def failover: ClusterFailoverResponse = ClusterFailoverResponse(
    if (nodes.size < 2) Nil else nodes map { n =>
      val p = partner(n).get
      val state =
        if (p.takenOverAt.isDefined) ClusterFailoverState.in_takeover
        else if (n.takenOverAt.isDefined) ClusterFailoverState.waiting_for_giveback
        else if (!nodeIsUp(p)) ClusterFailoverState.error
        else ClusterFailoverState.connected
      val possible = nodeIsUp(n) && nodeIsUp(p) && n.takenOverAt.isEmpty && p.takenOverAt.isEmpty
      StorageFailoverInfo(FailoverNodeInfo(n.name, state, s"State of ${n.name}: $state"),
        Some(TakeoverInfo(if (p.takenOverAt.isDefined) ClusterTakeoverState.in_takeover else ClusterTakeoverState.not_in_takeover,
          possible, if (possible) "" else s"Partner ${p.name} is not ready")))
    })

  def halt(node: Node, inhibitTakeover: Boolean): Unit = {
    node.haltedAt = Some(now)
    if (!inhibitTakeover) partner(node).filter(p => nodeIsUp(p) && p.takenOverAt.isEmpty) foreach (_ => node.takenOverAt = Some(now))
  }

  /**
   * The partner takes the node's storage over; the node reboots (into its default image).
   */
  def takeover(node: Node, allowVersionMismatch: Boolean): Unit = {
    val p = partner(node).getOrElse(fail(s"Node ${node.name} has no HA partner"))
    if (!nodeIsUp(p) || p.takenOverAt.isDefined) fail(s"Takeover of ${node.name} is not possible: partner ${p.name} is not ready")
    if (node.takenOverAt.isDefined) fail(s"Node ${node.name} is already taken over")
    val nextVersion = node.images.find(_._1 == node.defaultImage).get._2
    if (nextVersion != p.version && !allowVersionMismatch) fail(s"Takeover of ${node.name} needs the version mismatch allowed: ${nextVersion.version} against ${p.version.version}")
    node.takenOverAt = Some(now)
    node.reboot()
  }

  def giveback(node: Node): Unit = {
    if (node.takenOverAt.isEmpty) fail(s"Node ${node.name} is not taken over")
    if (!nodeIsUp(node)) fail(s"Node ${node.name} is not ready for giveback")
    node.takenOverAt = None
  }

  def givebackStatus: String = aggregates.filterNot(_.isRoot).map { a =>
    val home = nodes.find(_.name == a.homeNode)
    s"${a.homeNode} ${a.name} ${if (home.exists(_.takenOverAt.isDefined)) "not_attempted" else "done"}"
  }.mkString("\n")

  // </editor-fold>

  // <editor-fold desc="Disks and aggregates">

  /**
   * The devices each node's machine reports now: a new device is a new spare disk of no owner, a
   * device no longer there leaves unless an aggregate holds it.
   */
  def syncDisks(devicesOf: Node => Option[Seq[Machines.BlockDevice]]): Unit = nodes foreach { n =>
    (n.bootAddress, devicesOf(n)) match {
      case (Some(machine), Some(devices)) =>
        val known = disks.filter(_.machine.contains(machine))
        devices.filterNot(d => known.exists(_.device == d.device)) foreach { d =>
          disks += new DiskRec(s"NET-${n.number}.${disks.count(_.machine.contains(machine)) + 1}", d.device, d.size.toBytes, Some(machine))
        }
        known.filter(k => k.aggregate.isEmpty && !devices.exists(_.device == k.device)) foreach (disks -= _)
      case _ =>
    }
  }

  def describeDisks: Seq[Disk] = disks.map(d => Disk(d.name, d.aggregate.getOrElse(""), d.owner.getOrElse(""),
    if (d.aggregate.isDefined) "data" else "present", Seq(DiskPathInfo(d.device))))

  def assignDisk(request: AssignDisksRequest, at: Node): Unit = {
    val d = disk(request.diskName)
    val n = node(request.nodeName, at)
    if (d.aggregate.isDefined) fail(s"Disk ${d.name} is in use by aggregate ${d.aggregate.get}")
    d.owner = Some(n.name)
    d.pool = request.pool.orElse(d.pool)
  }

  private def spareDisks(names: Seq[String], mirror: Boolean): Seq[DiskRec] = {
    if (names.isEmpty) fail("No disks were given")
    if (names.distinct.size != names.size) fail(s"Disks are named twice: ${names.mkString(", ")}")
    names map { n =>
      val d = disk(n)
      if (d.aggregate.isDefined) fail(s"Disk $n is not a spare disk: it belongs to aggregate ${d.aggregate.get}")
      if (d.owner.isEmpty) fail(s"Disk $n is not owned by any node")
      d.mirror = mirror
      d
    }
  }

  def createAggregate(request: CreateAggregateRequest): Unit = {
    if (aggregates.exists(_.name == request.aggregateName)) fail(s"Aggregate ${request.aggregateName} already exists")
    if (!request.aggregateName.matches("[A-Za-z_][A-Za-z0-9_]*")) fail(s"Invalid aggregate name ${request.aggregateName}")
    val data = spareDisks(request.diskNames, mirror = false)
    val owners = data.flatMap(_.owner).distinct
    if (owners.size > 1) fail(s"Disks ${request.diskNames.mkString(", ")} are owned by different nodes")
    val mirrorDisks = request.mirrorDisks.map(spareDisks(_, mirror = true))
    val key = if (request.ontapEncryption) {
      if (keyManagers.isEmpty && nodes.forall(_.keyManagerSetup.isEmpty)) fail("Encryption needs a configured key manager")
      Some(UUID.randomUUID().toString.replace("-", ""))
    } else None
    val aggr = new Aggr(request.aggregateName, owners.head, isRoot = false, key)
    aggr.mirrored = mirrorDisks.isDefined
    (data ++ mirrorDisks.getOrElse(Nil)) foreach (_.aggregate = Some(aggr.name))
    key foreach (encryptionKeys += _)
    aggregates += aggr
  }

  def addDisks(request: AddDisksToAggregateRequest): Unit = {
    val aggr = aggregate(request.aggregateName)
    val data = spareDisks(request.diskNames, mirror = false)
    if (data.exists(_.owner != Some(aggr.homeNode))) fail(s"Disks must be owned by node ${aggr.homeNode}, the home of aggregate ${aggr.name}")
    val mirrorDisks = request.mirrorDisks.map(spareDisks(_, mirror = true)).getOrElse(Nil)
    if (mirrorDisks.nonEmpty && !aggr.mirrored) fail(s"Aggregate ${aggr.name} is not mirrored")
    (data ++ mirrorDisks) foreach (_.aggregate = Some(aggr.name))
  }

  def offlineAggregate(name: String): Unit = {
    val aggr = aggregate(name)
    if (aggr.isRoot) fail(s"Aggregate $name is a root aggregate")
    if (volumes.exists(v => v.aggregate == name && v.online)) fail(s"Aggregate $name has online volumes")
    aggr.online = false
  }

  def deleteAggregate(name: String): Unit = {
    val aggr = aggregate(name)
    if (aggr.isRoot) fail(s"Aggregate $name is a root aggregate and cannot be deleted")
    if (volumes.exists(_.aggregate == name)) fail(s"Aggregate $name contains volumes")
    disks filter (_.aggregate.contains(name)) foreach { d => d.aggregate = None; d.mirror = false }
    aggr.encryptionKey foreach (encryptionKeys -= _)
    svms foreach (s => s.allowedAggregates = s.allowedAggregates.filterNot(_ == name))
    aggregates -= aggr
  }

  def describeAggregates: Seq[Aggregate] = aggregates map { a =>
    val total = aggregateTotal(a)
    val used = aggregateUsed(a)
    val degraded = nodes.exists(n => !nodeIsUp(n) || n.takenOverAt.isDefined)
    // the mirror state of the aggregate's plexes, as the program reads it (an HA update waits for "mirrored")
    val raid = if (a.mirrored) (if (degraded) "mirror degraded" else "mirrored") else "normal"
    Aggregate(a.name, if (a.online) AggregateState.online.toString else AggregateState.offline.toString, a.isRoot, a.mirrored,
      Some(raid), capacity(total), capacity(used), capacity(total - used max 0L), a.homeNode, a.encryptionKey)
  }

  // </editor-fold>

  // <editor-fold desc="SVMs">

  def createSvm(request: CreateSvmRequest): Unit = {
    if (svms.exists(_.name == request.vserver)) fail(s"Vserver ${request.vserver} already exists")
    if (!request.vserver.matches("[A-Za-z][A-Za-z0-9_\\-.]*")) fail(s"Invalid Vserver name ${request.vserver}")
    val aggr = aggregate(request.rootVolumeAggregate)
    if (aggr.isRoot) fail(s"Aggregate ${aggr.name} is a node root aggregate")
    if (!snapshotPolicies.exists(_.name == request.snapshotPolicy)) fail(s"Snapshot policy ${request.snapshotPolicy} does not exist")
    if (aggregateTotal(aggr) - aggregateUsed(aggr) < GB) fail(s"Insufficient space in aggregate ${aggr.name} for the root volume")
    val s = new Svm(request.vserver, SvmType.data, request.language)
    svms += s
    exportPolicies += ExportPolicy("default", s.name)
    volumes += new Vol(request.rootVolume, s.name, aggr.name, VolumeType.rw, GB, thin = false, "default", request.language,
      request.rootVolumeSecurityStyle.toString, "", 0L, request.snapshotPolicy, Some("/"), isSvmRoot = true)
    val vsadmin = new User(s.name, "vsadmin", None)
    vsadmin.applications(UserApplication.ontapi) = AuthMethod.password
    vsadmin.applications(UserApplication.ssh) = AuthMethod.password
    vsadmin.locked = true
    users += vsadmin
  }

  /**
   * A data SVM takes a new name, with everything that names it; an SVM in a peer or SnapMirror
   * relationship keeps its name.
   */
  def renameSvm(oldName: String, newName: String): Unit = {
    val s = dataSvm(oldName)
    if (svms.exists(_.name == newName)) fail(s"Vserver $newName already exists")
    if (!newName.matches("[A-Za-z][A-Za-z0-9_\\-.]*")) fail(s"Invalid Vserver name $newName")
    if (svmPeers.exists(_.localSvm == oldName) || mirrors.exists(_.destination.svmName == oldName) ||
      mirrorDestinations.exists(_.sourceVolumeEndpoint.svmName == oldName)) fail(s"Vserver $oldName is in a peer relationship")
    rename(s, newName)
    exportPolicies.transform(p => if (p.svmName == oldName) p.copy(svmName = newName) else p)
    exportRules.transform(r => if (r.svmName == oldName) r.copy(svmName = newName) else r)
    shares.transform(sh => if (sh.svmName == oldName) sh.copy(svmName = newName) else sh)
    acls.transform(a => if (a.svmName == oldName) a.copy(svmName = newName) else a)
    routes.transform(r => if (r.svmName == oldName) r.copy(svmName = newName) else r)
    textFiles.keys.filter(_._1 == oldName).toList foreach { key => textFiles((newName, key._2)) = textFiles.remove(key).get }
  }

  def describeSvm(s: Svm): SvmResponse = SvmResponse(s.name, s.svmType, s.state, s.language, s.allowedAggregates)

  def stopSvm(name: String): Unit = dataSvm(name).state = SvmState.stopped

  def destroySvm(name: String): Unit = {
    val s = dataSvm(name)
    if (s.state != SvmState.stopped) fail(s"Vserver $name must be stopped before it is deleted")
    if (volumes.exists(_.svm == name)) fail(s"Vserver $name still has volumes")
    svms -= s
    users --= users.filter(_.svm == name)
    lifs --= lifs.filter(_.svm == name)
    exportPolicies --= exportPolicies.filter(_.svmName == name)
    exportRules --= exportRules.filter(_.svmName == name)
  }

  def addSvmAggregates(request: AddSvmAggregatesRequest): Unit = {
    val s = dataSvm(request.vserverName)
    request.aggregates foreach aggregate
    s.allowedAggregates = (s.allowedAggregates ++ request.aggregates).distinct
  }

  def enableProtocol(name: String, protocol: Protocol.Protocol): Unit = {
    val s = dataSvm(name)
    if (!s.protocols.contains(protocol)) fail(s"Protocol $protocol is not allowed on Vserver $name")
    if (protocol == Protocol.nfs) s.nfs = true else s.iscsi = true
  }

  def setDns(request: CreateSvmDnsRequest, create: Boolean): Unit = {
    val s = svm(request.vserverName)
    if (create && s.dns.isDefined) fail(s"DNS configuration for Vserver ${s.name} already exists")
    if (!create && s.dns.isEmpty) fail(s"DNS configuration for Vserver ${s.name} does not exist")
    if (request.nameServers.isEmpty) fail("At least one name server is needed")
    s.dns = Some(SvmDnsResponse(request.state, request.nameServers, request.domains))
  }

  /**
   * Joining a domain needs the SVM's DNS to know the domain, a server name that is not the
   * domain's NetBIOS name, and a domain controller that takes the request's account (join, given
   * the SVM's name servers).
   */
  def createCifsServer(request: CreateSvmCifsServerRequest, modify: Boolean, join: Seq[String] => Unit): Unit = {
    val s = dataSvm(request.svmName)
    if (!modify && s.cifs.isDefined) fail(s"A CIFS server already exists for Vserver ${s.name}")
    if (modify && s.cifs.isEmpty) fail(s"Vserver ${s.name} has no CIFS server")
    if (!s.dns.exists(_.state)) fail(s"FAILURE: Unable to contact DNS to discover domain controllers of ${request.domain}")
    if (!s.dns.exists(_.domains.exists(_.equalsIgnoreCase(request.domain))))
      fail("Cannot find any domain controllers; verify the domain name and the node's DNS configuration")
    if (request.cifsServerName.equalsIgnoreCase(request.domain.takeWhile(_ != '.')))
      fail("The CIFS server name must be different from the NetBIOS name of the home domain")
    if (request.credentials.userName.isEmpty || request.credentials.password.isEmpty) fail("Error: Invalid credentials")
    join(s.dns.get.serversIp)
    s.cifs = Some(new CifsServer(request.cifsServerName, request.domain, request.organizationalUnit, CifsServerAuthenticationType.domain))
  }

  def createWorkgroupCifsServer(request: CreateWorkgroupSvmCifsServerRequest): Unit = {
    val s = dataSvm(request.svmName)
    if (s.cifs.isDefined) fail(s"A CIFS server already exists for Vserver ${s.name}")
    s.cifs = Some(new CifsServer(request.cifsServerName, request.workgroupName, "", CifsServerAuthenticationType.workgroup))
  }

  def startCifsServer(name: String): Unit = dataSvm(name).cifs.getOrElse(fail(s"Vserver $name has no CIFS server")).started = true

  // </editor-fold>

  // <editor-fold desc="Volumes">

  def checkSpace(aggr: Aggr, bytes: Long): Unit = {
    val available = aggregateTotal(aggr) - aggregateUsed(aggr)
    if (bytes > available) fail(s"Insufficient space in aggregate ${aggr.name}: $bytes bytes requested, $available bytes available")
  }

  def createVolume(request: CreateVolumeRequest): Unit = {
    val s = dataSvm(request.svmName)
    if (s.state != SvmState.running) fail(s"Vserver ${s.name} is not running")
    if (!request.volumeName.matches("[A-Za-z_][A-Za-z0-9_]*")) fail(s"Invalid volume name ${request.volumeName}")
    if (volumes.exists(v => v.svm == s.name && v.name == request.volumeName)) fail(s"Volume ${request.volumeName} in Vserver ${s.name} already exists")
    val aggr = aggregate(request.aggregateName)
    if (aggr.isRoot) fail(s"Aggregate ${aggr.name} is a node root aggregate")
    if (!aggr.online) fail(s"Aggregate ${aggr.name} is offline")
    val bytes = request.size.toBytes
    if (bytes < 20L * 1024 * 1024) fail("The minimum volume size is 20MB")
    if (!snapshotPolicies.exists(_.name == request.snapshotPolicy)) fail(s"Snapshot policy ${request.snapshotPolicy} does not exist")
    val policy = request.exportPolicy.getOrElse("default")
    if (!exportPolicies.contains(ExportPolicy(policy, s.name))) fail(s"Export policy $policy does not exist in Vserver ${s.name}")
    request.junctionPath foreach { path =>
      if (volumes.exists(v => v.svm == s.name && v.junctionPath.contains(path))) fail(s"Junction path $path is in use")
    }
    if (!request.thinProvisioning) checkSpace(aggr, bytes)
    val root = volumes.find(v => v.svm == s.name && v.isSvmRoot)
    volumes += new Vol(request.volumeName, s.name, aggr.name, request.volumeType, bytes, request.thinProvisioning, policy,
      request.languageCode.orElse(root.map(_.language)).getOrElse(s.language),
      request.securityStyle.map(_.toString).orElse(root.map(_.securityStyle)).getOrElse("unix"), "", 0L,
      request.snapshotPolicy, if (request.volumeType == VolumeType.dp) None else request.junctionPath, isSvmRoot = false)
  }

  def cloneVolume(request: CloneVolumeRequest): Unit = {
    val parent = volume(request.svmName, request.parentVolume)
    if (volumes.exists(v => v.svm == request.svmName && v.name == request.volumeName)) fail(s"Volume ${request.volumeName} in Vserver ${request.svmName} already exists")
    if (!parent.online) fail(s"Volume ${parent.name} is offline")
    val clone = new Vol(request.volumeName, parent.svm, parent.aggregate, VolumeType.rw, parent.sizeBytes, parent.thin,
      parent.exportPolicy, parent.language, parent.securityStyle, parent.name, parent.usedBytes, parent.snapshotPolicy, None, isSvmRoot = false)
    if (!clone.thin) checkSpace(aggregate(parent.aggregate), clone.footprint)
    volumes += clone
  }

  def modifyVolume(request: ModifyVolumeRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    request.snapshotPolicyName foreach { p => if (!snapshotPolicies.exists(_.name == p)) fail(s"Snapshot policy $p does not exist") }
    request.exportPolicy foreach { p => if (!exportPolicies.contains(ExportPolicy(p, v.svm))) fail(s"Export policy $p does not exist in Vserver ${v.svm}") }
    request.snapshotPolicyName foreach (v.snapshotPolicy = _)
    request.exportPolicy foreach (v.exportPolicy = _)
  }

  def unmountVolume(request: UnmountVolumeRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    if (v.isSvmRoot) fail(s"Volume ${v.name} is the root volume of Vserver ${v.svm}")
    if (!request.force && shares.exists(sh => sh.svmName == v.svm && sh.volumeName == v.name)) fail(s"Volume ${v.name} has CIFS shares")
    v.junctionPath = None
  }

  def offlineVolume(request: StopVolumeRequest): Unit = volume(request.svmName, request.volumeName).online = false

  def destroyVolume(request: RemoveVolumeRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    if (v.online) fail(s"Volume ${v.name} in Vserver ${v.svm} must be offline before it is deleted")
    if (volumes.exists(c => c.svm == v.svm && c.parent == v.name)) fail(s"Volume ${v.name} has clones")
    if (v.isSvmRoot && volumes.exists(o => o.svm == v.svm && !o.isSvmRoot)) fail(s"Volume ${v.name} is the root volume of Vserver ${v.svm}")
    volumes -= v
    shares --= shares.filter(sh => sh.svmName == v.svm && sh.volumeName == v.name)
  }

  def setAutosize(request: VolumeAutosizeRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    if (request.maximumSize.toBytes < v.sizeBytes) fail(s"The maximum autosize of ${v.name} is below its size")
    v.autosizeMaxBytes = Some(request.maximumSize.toBytes)
  }

  def setEfficiency(request: VolumeEfficiencyRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    if (request.compression && !request.deduplication) fail("Compression needs deduplication to be on")
    v.deduplication = request.deduplication
    v.compression = request.compression
  }

  def describeVolume(v: Vol): Volume = Volume(v.name, v.svm, v.aggregate, v.volumeType,
    if (v.online) VolumeState.online else VolumeState.offline, capacity(v.sizeBytes), capacity(v.usedBytes), v.thin,
    v.isSvmRoot, v.exportPolicy, v.language,
    v.securityStyle, v.parent, Some(v.createdAt / 1000), v.snapshotPolicy, v.junctionPath)

  /**
   * Moves the volume to another aggregate of the same cluster at once (a real cluster copies it in
   * the background); the destination must be an online data aggregate with room for the volume.
   */
  def moveVolume(request: MoveVolumeRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    val destination = aggregate(request.destinationAggregate)
    if (destination.name == v.aggregate) fail(s"Volume ${v.name} is already on aggregate ${destination.name}")
    if (destination.isRoot) fail(s"Aggregate ${destination.name} is a node root aggregate")
    if (!destination.online) fail(s"Aggregate ${destination.name} is offline")
    checkSpace(destination, v.footprint)
    v.aggregate = destination.name
  }

  /**
   * The snapshots the volume's policy schedule made since the volume was created (each schedule
   * keeps its retention count of the latest), and those transfers made.
   */
  def snapshots(v: Vol): Seq[SnapshotResponse] = {
    val policy = snapshotPolicies.find(_.name == v.snapshotPolicy).map(_.schedules).getOrElse(Nil)
    val scheduled = policy flatMap { s =>
      val (first, step) = s.schedule match {
        case Frequency.hourly => (5 * 60000L, 3600000L)
        case Frequency.daily => (10 * 60000L, 86400000L)
        case Frequency.weekly => (3 * 86400000L + 15 * 60000L, 7 * 86400000L) // epoch day 0 was a Thursday: Sundays
        case _ => (20 * 60000L, 30 * 86400000L)
      }
      val times = Iterator.iterate(first + ((v.createdAt - first) / step + 1) * step)(_ + step).takeWhile(_ <= now).toSeq.takeRight(s.retention)
      times map { t =>
        SnapshotResponse(s"${s.schedule}.${new java.text.SimpleDateFormat("yyyy-MM-dd_HHmm").format(new java.util.Date(t))}", Some(s.schedule.toString), t / 1000)
      }
    }
    (scheduled ++ v.snapshots).sortBy(_.accessTime)
  }

  // </editor-fold>

  // <editor-fold desc="Exports and shares">

  def createExportPolicy(request: CreateExportPolicyRequest): Unit = {
    dataSvm(request.svmName)
    if (exportPolicies.contains(ExportPolicy(request.policyName, request.svmName))) fail(s"Export policy ${request.policyName} already exists in Vserver ${request.svmName}")
    exportPolicies += ExportPolicy(request.policyName, request.svmName)
  }

  def deleteExportPolicy(request: DeleteExportPolicyRequest): Unit = {
    val policy = ExportPolicy(request.policyName, request.svmName)
    if (!exportPolicies.contains(policy)) fail(s"Export policy ${request.policyName} does not exist in Vserver ${request.svmName}")
    if (request.policyName == "default") fail("The default export policy cannot be deleted")
    if (volumes.exists(v => v.svm == request.svmName && v.exportPolicy == request.policyName)) fail(s"Export policy ${request.policyName} is in use by a volume")
    exportPolicies -= policy
    exportRules --= exportRules.filter(r => r.svmName == request.svmName && r.exportPolicyName == request.policyName)
  }

  def assignExportPolicy(request: AssignExportPolicyRequest): Unit = {
    val v = volume(request.svmName, request.volumeName)
    if (!exportPolicies.contains(ExportPolicy(request.policyName, request.svmName))) fail(s"Export policy ${request.policyName} does not exist in Vserver ${request.svmName}")
    v.exportPolicy = request.policyName
  }

  def createExportRule(request: CreateExportRuleRequest): Unit = {
    if (!exportPolicies.contains(ExportPolicy(request.exportPolicyName, request.svmName))) fail(s"Export policy ${request.exportPolicyName} does not exist in Vserver ${request.svmName}")
    val inPolicy = exportRules.filter(r => r.svmName == request.svmName && r.exportPolicyName == request.exportPolicyName)
    if (inPolicy.exists(_.ip == request.ip)) fail(s"An export rule for ${request.ip} already exists in policy ${request.exportPolicyName}")
    exportRules += ExportRule(request.svmName, request.exportPolicyName, (0 +: inPolicy.map(_.ruleIndex)).max + 1, request.ip)
  }

  def deleteExportRule(request: DeleteExportRuleRequest): Unit = {
    val rule = exportRules.find(r => r.svmName == request.svmName && r.exportPolicyName == request.exportPolicyName && r.ruleIndex == request.ruleIndex)
      .getOrElse(fail(s"Export rule ${request.ruleIndex} does not exist in policy ${request.exportPolicyName}"))
    exportRules -= rule
  }

  def createShare(share: CifsShare): Unit = {
    val s = dataSvm(share.svmName)
    if (s.cifs.isEmpty) fail(s"Vserver ${s.name} has no CIFS server")
    val v = volume(share.svmName, share.volumeName)
    if (v.junctionPath.isEmpty) fail(s"Volume ${v.name} is not mounted")
    if (shares.exists(sh => sh.svmName == share.svmName && sh.shareName == share.shareName)) fail(s"Share ${share.shareName} already exists")
    shares += share
    acls += CifsShareAccessControlInfo(share.volumeName, share.svmName, share.shareName, VolumeSharePermissionType.full_control, "Everyone")
  }

  def deleteShare(share: CifsShare): Unit = {
    val existing = shares.find(sh => sh.svmName == share.svmName && sh.shareName == share.shareName).getOrElse(fail(s"Share ${share.shareName} does not exist"))
    shares -= existing
    acls --= acls.filter(a => a.svmName == share.svmName && a.shareName == share.shareName)
  }

  def setAcl(acl: CifsShareAccessControlInfo, change: String): Unit = {
    if (!shares.exists(sh => sh.svmName == acl.svmName && sh.shareName == acl.shareName)) fail(s"Share ${acl.shareName} does not exist")
    val existing = acls.find(a => a.svmName == acl.svmName && a.shareName == acl.shareName && a.user == acl.user)
    (change, existing) match {
      case ("create", Some(_)) => fail(s"Access control entry for ${acl.user} already exists on share ${acl.shareName}")
      case ("create", None) => acls += acl
      case (_, None) => fail(s"Access control entry for ${acl.user} does not exist on share ${acl.shareName}")
      case ("modify", Some(e)) => acls(acls.indexOf(e)) = acl
      case (_, Some(e)) => acls -= e
    }
  }

  // </editor-fold>

  // <editor-fold desc="Network">

  /**
   * A data interface created with no protocol list serves the default ones (NFS, CIFS, FlexCache).
   */
  def createLif(request: CreateLifRequest, at: Node): Unit = {
    val s = svm(request.vserver)
    val n = node(request.homeNode, at)
    if (lifs.exists(l => l.svm == s.name && l.name == request.lif)) fail(s"Interface ${request.lif} already exists in Vserver ${s.name}")
    if (lifs.exists(_.address == request.address)) fail(s"Duplicate IP address ${request.address}")
    netmaskLength(request.netmask)
    lifs += LifRec(request.lif, s.name, request.address, request.netmask, request.homePort, n.name, request.role,
      if (request.dataProtocolAccesses.isEmpty && request.role == LifRole.data) Seq("nfs", "cifs", "fcache") else request.dataProtocolAccesses.map(_.toString))
  }

  def deleteLif(request: DeleteLifRequest): Unit =
    lifs -= lifs.find(l => l.svm == request.vserver && l.name == request.lif).getOrElse(fail(s"Interface ${request.lif} does not exist in Vserver ${request.vserver}"))

  def netmaskLength(netmask: String): Int = {
    val bits = netmask.split('.') match {
      case parts if parts.length == 4 && parts.forall(p => p.nonEmpty && p.forall(_.isDigit) && p.toInt < 256) =>
        parts.map(_.toInt).foldLeft(0L)((acc, p) => acc * 256 + p)
      case _ => fail(s"Invalid netmask $netmask")
    }
    val length = java.lang.Long.bitCount(bits)
    if (bits != ((0xffffffffL << (32 - length)) & 0xffffffffL)) fail(s"Invalid netmask $netmask")
    length
  }

  def describeLif(l: LifRec): Lif = Lif(l.name, l.svm, l.address, l.netmask, netmaskLength(l.netmask), l.port, l.node, l.role,
    if (lifIsUp(l)) LifStatus.up else LifStatus.down, l.protocols)

  def createRoute(request: CreateNetworkRouteRequest): Unit = {
    svm(request.svmName)
    if (routes.exists(r => r.svmName == request.svmName && r.destination == request.destination && r.gateway == request.gateway))
      fail(s"Route ${request.destination} via ${request.gateway} already exists in Vserver ${request.svmName}")
    routes += request
  }

  def broadcastDomain(ipSpace: String, name: String): BroadcastDomain =
    broadcastDomains.find(b => b.ipSpace == ipSpace && b.name == name).getOrElse(fail(s"Broadcast domain $name does not exist in IPspace $ipSpace"))

  def addPort(request: AddPortToBroadcastDomainRequest, at: Node): Unit = {
    val n = node(request.nodeName, at)
    val domain = broadcastDomains.find(_.name == request.broadcastDomain).getOrElse(fail(s"Broadcast domain ${request.broadcastDomain} does not exist"))
    broadcastDomains.find(_.ports.contains(n.name -> request.port)) foreach { b => fail(s"Port ${n.name}:${request.port} is already in broadcast domain ${b.name}") }
    domain.ports += (n.name -> request.port)
  }

  // </editor-fold>
}
