/*
 * Stand-in for the storage clusters the program manages through their management API (ZAPI); a
 * storage OS is not rebuilt here. It implements ZapiProtocol in memory and is what the simplicator
 * server's zapiService is, so the project's routes and clients run unchanged against it.
 *
 * A call reaches the cluster that has an interface at the credentials' address (several addresses
 * separated by commas: the first that answers) and must log in as one of its users. An address no
 * cluster has, on a machine (see Machines) no node has booted on yet, is a new node: its first
 * login must be as admin and sets the admin password the machine was given; createCluster then
 * makes it a cluster and joinCluster adds another new node to one. Clusters that exist before the
 * run (e.g. on premises, to be discovered) come from the HOCON file the setting
 * stubs.zapi.clusters-file names (see ClusterSeeds). A refused change answers with the cluster's
 * error (SimplicatorBadRequestException), an unknown address with SimplicatorConnectionException,
 * bad credentials with SimplicatorAuthenticationException. A cluster with external route tables
 * routes its floating addresses there to the machine of the node that serves them (Machines.route).
 */
package stubs.zapi

import java.net.{HttpURLConnection, InetSocketAddress, Socket, URI, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Date

import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorConnectionException}
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.WorkingIpAddressCache
import com.typesafe.config.ConfigFactory
import com.unboundid.ldap.sdk.{LDAPConnection, LDAPConnectionOptions, LDAPException, ResultCode}
import org.apache.commons.compress.archivers.sevenz.{SevenZArchiveEntry, SevenZOutputFile}
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import stubs.zapi.Cluster._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Try}

object ClusterStandIn {

  /**
   * The stand-in of a run: clusters from the file named by stubs.zapi.clusters-file (none when the
   * setting is absent), new nodes on any address unless a machine stand-in is given.
   */
  def apply(machines: Machines = Machines.Unmodelled): ClusterStandIn = {
    val config = ConfigFactory.load()
    val file = if (config.hasPath(SeedsSetting)) Some(new java.io.File(config.getString(SeedsSetting))) else None
    new ClusterStandIn(machines, file.map(ClusterSeeds.read).getOrElse(Nil), release(config),
      if (config.hasPath(LdapPortSetting)) config.getInt(LdapPortSetting) else 389)
  }

  val SeedsSetting = "stubs.zapi.clusters-file"
  val LdapPortSetting = "stubs.zapi.ldap-port"
  val ReleaseSetting = "stubs.zapi.release"

  /**
   * The release a new node runs when its machine does not say.
   */
  def release(config: com.typesafe.config.Config): String = if (config.hasPath(ReleaseSetting)) config.getString(ReleaseSetting) else "9.1.0"

  /**
   * The packages a new node's platform carries.
   */
  val PlatformPackages = Seq("base", "nfs", "cifs", "iscsi", "fcp", "snaprestore", "snapmirror", "flexclone", "snapvault")

  val KeyManagerPort = 5696

  val Passed = "passed"
}

class ClusterStandIn(machines: Machines, seeds: Seq[ClusterSeeds.Seed], defaultRelease: String, ldapPort: Int = 389) extends ZapiProtocol {

  import ClusterStandIn._

  private val clusters = ArrayBuffer[Cluster]()
  private val bootedMachines = mutable.Map[String, Node]()
  private val addressCache = new WorkingIpAddressCache
  private var machineCount = 0

  seeds foreach (s => clusters += ClusterSeeds.build(s, () => newNode(None, s.release), certificate))

  // <editor-fold desc="Reaching a cluster">

  private def newNode(address: Option[String], release: String, serialNumber: Option[String] = None): Node = {
    machineCount += 1
    val id = (address.getOrElse("").hashCode.toLong & 0xffffL) * 10000 + machineCount
    new Node("localhost", machineCount, address, f"40$id%08d", serialNumber.getOrElse(f"909201$id%014d"), parseVersion(release))
  }

  private def certificate(clusterName: String) = CertificateResponse(clusterName, CertificateType.server, Pki.selfSigned(clusterName))

  /**
   * Machines tell which nodes are down (machine stopped) and which restarted (booting their default
   * image); a node whose machine stopped unexpectedly is taken over by its partner. A cluster whose
   * machines are all gone (terminated: their addresses free or another machine's) is gone too.
   */
  private def refreshNodes(): Unit = {
    def machineOf(n: Node) = n.bootAddress.flatMap(machines.machine).filter(m => bootedMachines.get(m.id).exists(_ eq n))
    clusters --= clusters.filter(_.nodes.forall(n => n.bootAddress.isDefined && machineOf(n).isEmpty))
    for (c <- clusters; n <- c.nodes if n.bootAddress.isDefined) machineOf(n) match {
      case Some(m) if m.running => if (m.startedAt > n.bootedAt) n.reboot()
      case _ => if (n.haltedAt.isEmpty) c.halt(n, inhibitTakeover = false)
    }
  }

  private def reach(address: String): Option[(Cluster, Node)] = clusters.iterator.flatMap { c =>
    c.lifs.filter(_.address == address).flatMap(c.servingNode).headOption.map(c -> _)
  }.toSeq.headOption

  private def devicesOf(n: Node): Option[Seq[Machines.BlockDevice]] = n.bootAddress.flatMap(machines.machine).map(_.devices)

  private def boot(address: String, adminPassword: String): Cluster = {
    val machine = machines.machine(address).get
    val node = newNode(Some(address), machine.release.getOrElse(defaultRelease), machine.serialNumber)
    val disks = if (machine.devices.isEmpty) Seq(new DiskRec(s"NET-${node.number}.1", "internal-root", InternalRootDiskBytes, None))
    else machine.devices.zipWithIndex.map { case (d, i) => new DiskRec(s"NET-${node.number}.${i + 1}", d.device, d.size.toBytes, Some(address)) }
    val cluster = new Cluster(node, adminPassword, disks)
    clusters += cluster
    bootedMachines(machine.id) = node
    cluster
  }

  private def session(credentials: ZapiCredentials): (Cluster, Node) = {
    refreshNodes()
    val addresses = addressCache.addressArray(credentials.ip).map(_.trim).filter(_.nonEmpty)
    addresses.iterator.map(a => a -> reach(a)).collectFirst { case (a, Some(r)) => (a, r) } match {
      case Some((address, (cluster, node))) =>
        // the address that answered is tried first from now on, the others stay behind it (the
        // cluster answers at the partner's while a node is taken over)
        if (addresses.length > 1) addressCache.register(credentials.ip, (address +: addresses.filterNot(_ == address)).toArray)
        if (!cluster.authenticates(address, credentials.userName, credentials.password))
          throw SimplicatorAuthenticationException(s"Authorization failed for user ${credentials.userName} at $address")
        cluster.settleFailover()
        cluster.syncDisks(devicesOf)
        (cluster, node)
      case None =>
        addresses.find(a => machines.machine(a).exists(m => m.running && !bootedMachines.contains(m.id))) match {
          case Some(address) if credentials.userName == "admin" =>
            val cluster = boot(address, credentials.password)
            (cluster, cluster.firstNode)
          case Some(address) => throw SimplicatorAuthenticationException(s"Authorization failed for user ${credentials.userName} at $address")
          case None => throw SimplicatorConnectionException(s"Cannot connect to the cluster at ${credentials.ip}")
        }
    }
  }

  private def on[T](credentials: ZapiCredentials)(f: (Cluster, Node) => T): Future[T] =
    Future.fromTry(Try(synchronized {
      val (cluster, node) = session(credentials)
      f(cluster, node)
    }))

  private def change(credentials: ZapiCredentials)(f: (Cluster, Node) => Unit): Future[String] =
    on(credentials) { (c, n) => f(c, n); routeFloatingAddresses(c, c.externalRouteTables, registered = true); Passed }

  /**
   * On cloud machines, a data or cluster-management address that is no machine's own (a floating
   * address) is routed in the cluster's external route tables to the machine of the node that serves
   * it, so the route follows a takeover and a giveback (it stays where it was while no node serves
   * it); a table that is no longer registered loses these routes.
   */
  private def routeFloatingAddresses(c: Cluster, tables: Seq[String], registered: Boolean): Unit = {
    val targets = for {
      l <- c.lifs if (l.role == LifRole.data || l.role == LifRole.cluster_mgmt) && machines.machine(l.address).isEmpty
      target <- if (registered) c.servingNode(l).flatMap(_.bootAddress).map(Some(_)) else Some(None)
    } yield s"${l.address}/32" -> target
    if (targets.nonEmpty) tables.foreach(table => if (!machines.route(table, targets.toMap)) fail(s"Route table $table does not exist"))
  }

  private def created(credentials: ZapiCredentials)(f: Cluster => Unit): Future[String] =
    change(credentials) { (c, _) => c.clusterName; f(c) }

  private def nonEmpty(value: Option[String]): Option[String] = value.filter(_.nonEmpty)

  // </editor-fold>

  // <editor-fold desc="Cluster and system">

  private def clusterVersion(c: Cluster): OntapVersion = c.nodes.map(_.version).min

  override def describeOntapVersion(implicit credentials: ZapiCredentials): Future[OntapVersion] = on(credentials)((c, _) => clusterVersion(c))

  override def describeOntapFullVersion(implicit credentials: ZapiCredentials): Future[OntapFullVersion] =
    on(credentials)((c, _) => OntapFullVersion(s"Release ${clusterVersion(c).version}: cluster ${c.name.getOrElse("(none)")}"))

  override def describeApiVersion(implicit credentials: ZapiCredentials): Future[OntapApiVersion] = on(credentials) { (c, _) =>
    val v = clusterVersion(c)
    OntapApiVersion(1, if (v.generation >= 9) 100 + 10 * v.major else 10 * v.major)
  }

  override def describeClusterInfo(implicit credentials: ZapiCredentials): Future[ClusterInfo] = on(credentials)((c, _) => ClusterInfo(c.clusterName, c.uuid))

  override def describeClusterActive(implicit credentials: ZapiCredentials): Future[ClusterActiveResponse] = on(credentials)((c, _) => ClusterActiveResponse(c.isCreated))

  override def describeClusterFailover(implicit credentials: ZapiCredentials): Future[ClusterFailoverResponse] = on(credentials)((c, _) => c.failover)

  override def createCluster(credentials: ZapiCredentials, request: CreateClusterRequest): Future[String] =
    change(credentials)((c, _) => c.create(request, PlatformPackages.map(License(_, None)), certificate))

  override def joinCluster(credentials: ZapiCredentials, request: JoinClusterRequest): Future[String] = change(credentials) { (joining, _) =>
    val target = reach(request.clusterIpAddress).map(_._1).getOrElse(fail(s"No cluster answers at ${request.clusterIpAddress}"))
    if (target eq joining) fail("The node is already a member of this cluster")
    target.join(joining)
    clusters -= joining
  }

  /**
   * Whether a cluster answers at the address and takes the credentials.
   */
  override def describeConnectivity(implicit credentials: ZapiCredentials): Future[Boolean] = on(credentials)((_, _) => true).recover {
    case _: SimplicatorConnectionException | _: SimplicatorAuthenticationException => false
  }(scala.concurrent.ExecutionContext.global)

  override def describeSystemInfo(implicit credentials: ZapiCredentials): Future[Seq[SystemInfo]] =
    on(credentials)((c, _) => c.nodes.map(n => SystemInfo(n.name, n.systemId, n.serialNumber)))

  override def describeLicenses(implicit credentials: ZapiCredentials): Future[Seq[License]] = on(credentials)((c, _) => { c.clusterName; c.licenses })

  override def addLicense(credentials: ZapiCredentials, request: AddLicenseRequest): Future[String] = created(credentials) { c =>
    request.codes.find(!_.matches("[A-Z]{28}")) foreach (code => fail(s"Invalid license code $code"))
    c.licenseCodes ++= request.codes.filterNot(c.licenseCodes.contains)
  }

  /**
   * A subscription is read from the license text (JSON): its serial number and end date are the
   * values of the first keys that name them; its state follows from the end date.
   */
  override def describeSubscription(implicit credentials: ZapiCredentials): Future[Seq[Subscription]] =
    on(credentials)((c, _) => c.subscriptions map subscription)

  private def subscription(text: String): Subscription = {
    val fields = Try(JsonSupport.mapper.readTree(text)).toOption.map(flatten).getOrElse(Nil)
    def find(pattern: String) = fields.collectFirst { case (k, v) if k.toLowerCase.matches(pattern) => v }
    val serial = find(".*serial.*").getOrElse("")
    val end = find(".*(expir|end).*").flatMap(v => Try(v.toLong).toOption.orElse(Try(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(v.take(10)).getTime).toOption)).getOrElse(0L)
    val day = 86400000L
    val state = if (now < end - 30 * day) "active" else if (now < end) "reminder" else if (now < end + 30 * day) "warning" else "enforcement"
    Subscription(serial, end, state)
  }

  private def flatten(node: com.fasterxml.jackson.databind.JsonNode): Seq[(String, String)] =
    node.fields().asScala.toSeq.flatMap { e =>
      if (e.getValue.isContainerNode) flatten(e.getValue) else Seq(e.getKey -> e.getValue.asText())
    } ++ (if (node.isArray) node.elements().asScala.toSeq.flatMap(flatten) else Nil)

  override def addSubscription(credentials: ZapiCredentials, request: AddSubscriptionRequest): Future[String] = created(credentials) { c =>
    if (request.license.trim.isEmpty) fail("The license is empty")
    // a license replaces the one of the same serial number
    val serial = subscription(request.license).serialNumber
    c.subscriptions --= c.subscriptions.filter(subscription(_).serialNumber == serial)
    c.subscriptions += request.license
  }

  override def describeCronJobSchedules(implicit credentials: ZapiCredentials): Future[Seq[CronJobSchedule]] = on(credentials)((c, _) => c.cronSchedules)

  override def describeSnapshotPolicies(implicit credentials: ZapiCredentials): Future[Seq[SnapshotPolicyResponse]] = on(credentials)((c, _) => c.snapshotPolicies)

  override def setAutoSupportProxy(credentials: ZapiCredentials, request: AsupModifyProxyUrlRequest): Future[String] = change(credentials) { (c, at) =>
    if (request.proxyUrl.nonEmpty) Try(new URI(request.proxyUrl)).getOrElse(fail(s"Invalid proxy URL ${request.proxyUrl}"))
    c.node(request.nodeName, at).asupProxy = nonEmpty(Some(request.proxyUrl))
  }

  override def describeApplicationRecord(credentials: ZapiCredentials, name: Option[String]): Future[Seq[ApplicationRecord]] = on(credentials) { (c, _) =>
    c.applicationRecords.toSeq.filter(r => nonEmpty(name).forall(_ == r._1)).map { case (k, v) => ApplicationRecord(k, v) }
  }

  override def createApplicationRecord(credentials: ZapiCredentials, record: ApplicationRecord): Future[String] = created(credentials) { c =>
    if (c.applicationRecords.contains(record.name)) fail(s"Application record ${record.name} already exists")
    c.applicationRecords(record.name) = record.value
  }

  override def modifyApplicationRecord(credentials: ZapiCredentials, record: ApplicationRecord): Future[String] = created(credentials) { c =>
    if (!c.applicationRecords.contains(record.name)) fail(s"Application record ${record.name} does not exist")
    c.applicationRecords(record.name) = record.value
  }

  // </editor-fold>

  // <editor-fold desc="System CLI and text files">

  override def lowDurability(implicit credentials: ZapiCredentials): Future[LowDurabilityResponse] =
    on(credentials)((c, _) => LowDurabilityResponse(c.lowDurability.getOrElse(LowDurabilityState.undefined)))

  override def modifyLowDurability(credentials: ZapiCredentials, request: ModifyLowDurabilityRequest): Future[String] = created(credentials) { c =>
    c.lowDurability = Some(request.state).filter(_ != LowDurabilityState.undefined)
  }

  /**
   * Told a URI, the node then sends its AutoSupport message there, as a node does: an HTTP PUT of
   * its bundle (a 7z archive with the node's identity and the message) to <uri>/<bundle name>.
   */
  override def sendOntapCloudAsup(credentials: ZapiCredentials, request: SendAsup): Future[String] = change(credentials) { (c, at) =>
    val node = c.node(request.nodeName, at)
    node.asupsSent += request
    val text = s"cluster ${c.clusterName}\nnode ${node.name}\nsystem id ${node.systemId}\nserial number ${node.serialNumber}\n" +
      s"release ${node.version.version}\nmessage ${request.message}\n"
    for (uri <- nonEmpty(request.uri)) put7z(s"$uri/${c.clusterName}.${node.name}.$now.7z", "asup.txt", text)
  }

  /**
   * Sends a 7z archive of one text file with HTTP PUT to url, in the background as a node does.
   */
  private def put7z(url: String, entryName: String, text: String): Unit = Future {
    val bundle = new SeekableInMemoryByteChannel()
    val archive = new SevenZOutputFile(bundle)
    val entry = new SevenZArchiveEntry()
    entry.setName(entryName)
    archive.putArchiveEntry(entry)
    archive.write(text.getBytes(UTF_8))
    archive.closeArchiveEntry()
    archive.finish()
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("PUT")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/octet-stream")
    connection.getOutputStream.write(bundle.array, 0, bundle.size.toInt)
    connection.getResponseCode
  }(scala.concurrent.ExecutionContext.global)

  /**
   * A cluster given a configuration backup destination sends a backup of its configuration there (a
   * 7z archive <cluster>.<time>.7z, with HTTP PUT to <destination>/<file>).
   */
  private def sendConfigurationBackup(c: Cluster): Unit = {
    val configuration = Seq(s"cluster ${c.clusterName} ${c.uuid}") ++
      c.nodes.map(n => s"node ${n.name} ${n.systemId} ${n.serialNumber} ${n.version.version}") ++
      c.svms.map(s => s"vserver ${s.name} ${s.svmType}") ++ c.aggregates.map(a => s"aggregate ${a.name} ${a.homeNode}") ++
      c.volumes.map(v => s"volume ${v.svm} ${v.name} ${v.aggregate} ${v.sizeBytes}") ++
      c.lifs.map(l => s"lif ${l.svm} ${l.name} ${l.address}/${l.netmask} ${l.node} ${l.role}")
    put7z(s"${c.backupDestination.stripSuffix("/")}/${c.clusterName}.$now.7z", "cluster_config.txt", configuration.mkString("", "\n", "\n"))
  }

  override def setDontFragFlag(credentials: ZapiCredentials, request: DontFragFlag): Future[String] = change(credentials) { (c, _) =>
    if (request.value != 0 && request.value != 1) fail(s"Invalid value ${request.value}: 0 or 1")
    c.dontFragFlag = Some(request.value)
  }

  override def createPublicKeyFromUrl(credentials: ZapiCredentials, request: CreatePublicKeyFromUrlRequest): Future[String] =
    change(credentials)((c, _) => c.createPublicKey(request))

  /**
   * The cluster command line (ClusterCli), at the node the call reached.
   */
  override def systemCli(credentials: ZapiCredentials, request: SystemCliRequest): Future[String] = on(credentials) { (c, at) =>
    val output = ClusterCli.run(c, at, request.command, n => n.bootAddress.flatMap(machines.machine).map(_.id), () => sendConfigurationBackup(c))
    if (request.collectOutput) output else ""
  }

  /**
   * A path /vol/<volume>/... lies in that volume, any other path in the SVM's root volume; the
   * text takes space in the volume.
   */
  private def fileVolume(c: Cluster, svmName: String, path: String): Vol = path.split('/').toList match {
    case "" :: "vol" :: volumeName :: _ :: _ => c.volume(svmName, volumeName)
    case _ => c.volumes.find(v => v.svm == c.dataSvm(svmName).name && v.isSvmRoot).getOrElse(fail(s"Vserver $svmName has no root volume"))
  }

  override def writeTextFileInVolume(credentials: ZapiCredentials, request: TextFileRequest): Future[String] = change(credentials) { (c, _) =>
    val v = fileVolume(c, request.svmName, request.path)
    if (!v.online) fail(s"Volume ${v.name} is offline")
    val growth = request.content.getBytes("UTF-8").length - c.textFiles.get(request.svmName -> request.path).fold(0)(_.getBytes("UTF-8").length)
    if (v.usedBytes + growth > v.sizeBytes) fail(s"No space left on device: volume ${v.name}")
    if (v.thin) c.checkSpace(c.aggregate(v.aggregate), growth max 0)
    v.usedBytes += growth
    c.textFiles(request.svmName -> request.path) = request.content
  }

  override def readTextFileFromVolume(credentials: ZapiCredentials, request: TextFileRequest): Future[String] = on(credentials) { (c, _) =>
    fileVolume(c, request.svmName, request.path)
    c.textFiles.getOrElse(request.svmName -> request.path, fail(s"No such file or directory: ${request.path}"))
  }

  // </editor-fold>

  // <editor-fold desc="Users">

  override def createUser(credentials: ZapiCredentials, request: CreateUserRequest): Future[String] = change(credentials)((c, _) => c.createUser(request))

  override def modifyUserPassword(credentials: ZapiCredentials, request: ModifyUserPasswordRequest): Future[String] =
    change(credentials)((c, _) => c.modifyUserPassword(request.svmName, request.svmCredentials.userName, request.svmCredentials.password))

  override def unlockUserAccount(credentials: ZapiCredentials, request: UnlockUserPasswordRequest): Future[String] = change(credentials)((c, _) => c.unlockUser(request))

  override def modifySvmPassword(zapiCredentials: ZapiCredentials, modifyPasswordRequest: ModifySvmPasswordRequest): Future[String] =
    change(zapiCredentials)((c, _) => c.modifyUserPassword(modifyPasswordRequest.vserverName, modifyPasswordRequest.userName, modifyPasswordRequest.newPassword))

  // </editor-fold>

  // <editor-fold desc="Nodes and images">

  override def describeNodes(implicit credentials: ZapiCredentials): Future[Seq[ClusterNode]] =
    on(credentials)((c, _) => c.nodes.map(n => ClusterNode(n.name, c.nodeIsUp(n) && n.takenOverAt.isEmpty)))

  /**
   * The id of the node's machine; a node on no machine (from the seed file) gives its system id.
   */
  override def describeVirtualMachineAccountIdInfo(credentials: ZapiCredentials, nodeName: String): Future[VirtualMachineInstanceInfo] =
    on(credentials) { (c, at) =>
      val n = c.node(nodeName, at)
      VirtualMachineInstanceInfo(n.bootAddress.flatMap(machines.machine).fold(n.systemId)(_.id))
    }

  override def rebootNode(credentials: ZapiCredentials, nodeName: String): Future[String] = change(credentials)((c, at) => c.node(nodeName, at).reboot())

  override def shutdownNode(credentials: ZapiCredentials, request: ShutdownNodeRequest): Future[String] = change(credentials) { (c, at) =>
    val n = c.node(request.nodeName, at)
    if (!c.nodeIsUp(n)) fail(s"Node ${n.name} is already down")
    c.halt(n, request.inhibitTakeover)
    n.bootAddress foreach machines.halt
  }

  override def nodeTakeover(credentials: ZapiCredentials, request: NodeTakeoverRequest): Future[String] =
    change(credentials)((c, at) => c.takeover(c.node(request.nodeName, at), request.allowVersionMismatch))

  override def nodeGiveback(credentials: ZapiCredentials, nodeName: String): Future[String] = change(credentials)((c, at) => c.giveback(c.node(nodeName, at)))

  override def describeAggregateGivebackStatus(implicit credentials: ZapiCredentials): Future[String] = on(credentials)((c, _) => c.givebackStatus)

  override def describeSystemImages(implicit credentials: ZapiCredentials): Future[Seq[SystemImageResponse]] = on(credentials) { (c, _) =>
    c.nodes.flatMap(n => n.images.map { case (image, version) => SystemImageResponse(image, version.version, image == n.currentImage) })
  }

  override def setDefaultImage(credentials: ZapiCredentials, request: SetDefaultImageRequest): Future[String] = change(credentials) { (c, at) =>
    val n = c.node(request.nodeName, at)
    if (!n.images.exists(_._1 == request.imageName)) fail(s"Image ${request.imageName} does not exist on node ${n.name}")
    n.defaultImage = request.imageName
  }

  /**
   * The release of an image package is the last version number in its URL's path; the unpacked
   * image becomes the one the node boots next.
   */
  private def packageRelease(url: String): Option[OntapVersion] = Try(new URI(url).getPath).toOption.flatMap { path =>
    "(\\d+)\\.(\\d+)(?:\\.(\\d+))?".r.findAllMatchIn(path).toSeq.lastOption.map(_.matched).map(parseVersion)
  }

  /**
   * The package URL is never fetched in this stub. The release comes only from the last version
   * number in the URL path, and the spare image is replaced and made the default within this call.
   * The status is therefore final ("Exited") at once, whereas a real node downloads and unpacks in
   * the background and reports progress until it exits. For example, .../image/9.5.0_image.tgz
   * unpacks to release 9.5.0, while a path with no version number reports Failed.
   */
  override def downloadUnpackSystemImage(credentials: ZapiCredentials, request: DownloadUnpackSystemImageRequest): Future[String] = change(credentials) { (c, at) =>
    val n = c.node(request.nodeName, at)
    n.download = Some(packageRelease(request.url) match {
      case Some(release) =>
        val spare = n.images.map(_._1).find(_ != n.currentImage).getOrElse("image2")
        n.images --= n.images.filter(_._1 == spare)
        n.images += spare -> release
        n.defaultImage = spare
        DownloadUnpackSystemImageStatusResponse("Exited", "Success", s"Package ${request.url} unpacked to $spare, the default image")
      case None => DownloadUnpackSystemImageStatusResponse("Exited", "Failed", s"No software package at ${request.url}")
    })
  }

  override def downloadUnpackSystemImageStatus(credentials: ZapiCredentials, nodeName: String): Future[DownloadUnpackSystemImageStatusResponse] =
    on(credentials)((c, at) => c.node(nodeName, at).download.getOrElse(fail(s"No image download on node $nodeName")))

  override def describeClusterImageRepository(implicit credentials: ZapiCredentials): Future[Seq[String]] = on(credentials)((c, _) => c.imageRepository.toList)

  /**
   * As with node images, the package URL is not fetched. A version number in its path is enough to
   * add that release to the repository, and the status is complete as soon as this call returns. A
   * real cluster reports the download as running while it fetches the package.
   */
  override def downloadClusterImage(credentials: ZapiCredentials, request: DownloadClusterImageRequest): Future[String] = created(credentials) { c =>
    c.imageDownload = Some(packageRelease(request.packageUrl) match {
      case Some(release) =>
        if (!c.imageRepository.contains(release.version)) c.imageRepository += release.version
        DownloadClusterImageStatusResponse(ClusterImageDownloadStatus.async_pkg_get_phase_complete, None)
      case None => DownloadClusterImageStatusResponse(ClusterImageDownloadStatus.async_pkg_get_phase_failed, Some(s"No software package at ${request.packageUrl}"))
    })
  }

  override def downloadClusterImageStatus(implicit credentials: ZapiCredentials): Future[DownloadClusterImageStatusResponse] =
    on(credentials)((c, _) => c.imageDownload.getOrElse(fail("No package download was started")))

  override def deleteClusterImage(credentials: ZapiCredentials, version: String): Future[String] = created(credentials) { c =>
    if (!c.imageRepository.contains(version)) fail(s"Package $version is not in the repository")
    c.imageRepository -= version
  }

  /**
   * Each node in turn boots the new release (its partner serving meanwhile).
   */
  override def clusterImageUpdate(credentials: ZapiCredentials, request: ClusterImageUpdateRequest): Future[String] = created(credentials) { c =>
    // The whole update, including every node's reboot into the new release and the completed
    // status, happens inside this one call. A real cluster runs the update in the background, one
    // node after another, and its update status goes through running phases before it completes.
    if (!c.imageRepository.contains(request.version)) fail(s"Package ${request.version} is not in the repository")
    val release = parseVersion(request.version)
    if (release <= clusterVersion(c)) fail(s"The cluster already runs ${clusterVersion(c).version}")
    c.nodes foreach { n =>
      val spare = n.images.map(_._1).find(_ != n.currentImage).getOrElse("image2")
      n.images --= n.images.filter(_._1 == spare)
      n.images += spare -> release
      n.defaultImage = spare
      n.reboot()
    }
    c.imageUpdate = Some(ClusterImageUpdateResponse(NduStatus.completed, Some(s"Updated to ${request.version}")))
  }

  override def clusterImageUpdateStatus(implicit credentials: ZapiCredentials): Future[ClusterImageUpdateResponse] =
    on(credentials)((c, _) => c.imageUpdate.getOrElse(fail("No update was started")))

  // </editor-fold>

  // <editor-fold desc="Network">

  override def describeLifs(implicit credentials: ZapiCredentials): Future[Seq[Lif]] = on(credentials)((c, _) => c.lifs.map(c.describeLif))

  override def createLif(credentials: ZapiCredentials, request: CreateLifRequest): Future[String] = change(credentials) { (c, at) =>
    if (clusters.exists(o => (o ne c) && o.lifs.exists(_.address == request.address))) fail(s"Duplicate IP address ${request.address}")
    c.createLif(request, at)
  }

  override def deleteLif(credentials: ZapiCredentials, request: DeleteLifRequest): Future[String] = change(credentials)((c, _) => c.deleteLif(request))

  override def createNetworkRoute(credentials: ZapiCredentials, request: CreateNetworkRouteRequest): Future[String] = change(credentials)((c, _) => c.createRoute(request))

  override def describeBroadcastDomains(implicit credentials: ZapiCredentials): Future[Seq[BroadcastDomainAndIpSpace]] =
    on(credentials)((c, _) => c.broadcastDomains.map(b => BroadcastDomainAndIpSpace(b.name, b.ipSpace, b.mtu)))

  override def modifyBroadcastDomain(credentials: ZapiCredentials, request: ModifyBroadcastDomainRequest): Future[String] = change(credentials) { (c, _) =>
    if (request.mtu < 68 || request.mtu > 9000) fail(s"Invalid MTU ${request.mtu}")
    c.broadcastDomain(request.ipSpace, request.broadcastDomain).mtu = request.mtu
  }

  override def addPortToBroadcastDomain(credentials: ZapiCredentials, request: AddPortToBroadcastDomainRequest): Future[String] =
    change(credentials)((c, at) => c.addPort(request, at))

  /**
   * A table already registered stays registered (its routes are placed again).
   */
  override def createExternalRouteTable(credentials: ZapiCredentials, request: CreateExternalRouteTableRequest): Future[String] = change(credentials) { (c, _) =>
    routeFloatingAddresses(c, Seq(request.routeTableId), registered = true)
    if (!c.externalRouteTables.contains(request.routeTableId)) c.externalRouteTables += request.routeTableId
  }

  override def deleteExternalRouteTable(credentials: ZapiCredentials, routeTableId: String): Future[String] = change(credentials) { (c, _) =>
    if (!c.externalRouteTables.contains(routeTableId)) fail(s"Route table $routeTableId is not registered")
    routeFloatingAddresses(c, Seq(routeTableId), registered = false)
    c.externalRouteTables -= routeTableId
  }

  // </editor-fold>

  // <editor-fold desc="Cluster and SVM peers">

  /**
   * The cluster whose intercluster interfaces answer at one of these addresses.
   */
  private def clusterAt(addresses: Seq[String]): Option[Cluster] = clusters.find { c =>
    c.lifs.exists(l => l.role == LifRole.intercluster && addresses.contains(l.address) && c.lifIsUp(l))
  }

  private def peerOf(c: Cluster, record: PeerRecord): Option[Cluster] = clusterAt(record.addresses).filter(p => (p ne c) && p.isCreated)

  /**
   * Available once both clusters hold a record of each other with the same passphrase (or none).
   */
  private def availability(c: Cluster, record: PeerRecord): ClusterPeerAvailableState.ClusterPeerAvailableState = peerOf(c, record) match {
    case None => ClusterPeerAvailableState.unavailable
    case Some(p) => p.clusterPeers.find(r => peerOf(p, r).exists(_ eq c)) match {
      case None => ClusterPeerAvailableState.pending
      case Some(back) if back.passphrase == record.passphrase => ClusterPeerAvailableState.available
      case Some(_) => ClusterPeerAvailableState.unavailable
    }
  }

  private def peerResponse(c: Cluster, record: PeerRecord): Option[ClusterPeerResponse] = peerOf(c, record) map { p =>
    ClusterPeerResponse(p.clusterName, availability(c, record),
      record.addresses.filter(a => p.lifs.exists(l => l.address == a && p.lifIsUp(l))))
  }

  private def availablePeer(c: Cluster, name: String): Cluster =
    if (name == c.clusterName) c
    else c.clusterPeers.find(r => peerOf(c, r).exists(_.clusterName == name) && availability(c, r) == ClusterPeerAvailableState.available)
      .flatMap(peerOf(c, _)).getOrElse(fail(s"Cluster $name is not an available cluster peer of ${c.clusterName}"))

  override def describeClusterPeerNameAndUuid(implicit credentials: ZapiCredentials): Future[Seq[ClusterNameAndUuid]] =
    on(credentials)((c, _) => c.clusterPeers.flatMap(peerOf(c, _)).map(p => ClusterNameAndUuid(p.clusterName, p.uuid)))

  override def describeClusterPeerByClusterName(credentials: ZapiCredentials, clusterName: String): Future[Option[ClusterPeerResponse]] =
    on(credentials)((c, _) => c.clusterPeers.flatMap(peerResponse(c, _)).find(_.clusterName == clusterName))

  private def createPeer(credentials: ZapiCredentials, request: ClusterPeerRequest): Future[String] = created(credentials) { c =>
    if (request.peerAddresses.isEmpty) fail("No peer addresses were given")
    val peer = clusterAt(request.peerAddresses).getOrElse(fail(s"No intercluster interface answers at ${request.peerAddresses.mkString(", ")}"))
    if (peer eq c) fail("A cluster cannot peer with itself")
    if (c.clusterPeers.exists(r => peerOf(c, r).exists(_ eq peer))) fail(s"A peer relationship with cluster ${peer.clusterName} already exists")
    if (request.passphrase.isEmpty && !peer.permitsUnauthenticatedPeers && peer.clusterPeers.exists(r => peerOf(peer, r).exists(_ eq c) && r.passphrase.isDefined))
      fail(s"Cluster ${peer.clusterName} requires an authenticated peer relationship")
    c.clusterPeers += PeerRecord(request.peerAddresses, request.passphrase)
  }

  override def createClusterPeerWithPassphrase(credentials: ZapiCredentials, request: ClusterPeerRequest): Future[String] =
    if (request.passphrase.forall(_.length < 8)) Future.fromTry(Try(fail("The passphrase must be at least 8 characters long")))
    else createPeer(credentials, request)

  override def createClusterPeerWithoutPassphrase(credentials: ZapiCredentials, request: ClusterPeerRequest): Future[String] =
    createPeer(credentials, request.copy(passphrase = None))

  override def permitUnauthenticatedPeer(implicit credentials: ZapiCredentials): Future[String] = created(credentials)(_.permitsUnauthenticatedPeers = true)

  private def svmPeerResponse(r: SvmPeerRecord) = SvmPeerResponse(r.localSvm, r.peerSvm, r.peerCluster, r.state, Seq(SvmPeerApplication.snapmirror))

  override def describeSvmPeers(implicit credentials: ZapiCredentials): Future[Seq[SvmPeerResponse]] = on(credentials)((c, _) => c.svmPeers.map(svmPeerResponse))

  override def describeSvmPeersByClusterName(credentials: ZapiCredentials, svmName: String, peerClusterName: Option[String]): Future[Seq[SvmPeerResponse]] =
    on(credentials) { (c, _) =>
      c.svm(svmName)
      c.svmPeers.filter(r => r.localSvm == svmName && nonEmpty(peerClusterName).forall(_ == r.peerCluster)).map(svmPeerResponse)
    }

  /**
   * The request goes to the cluster of svmPeer.svmName; the peer cluster sees it pending until it
   * accepts.
   */
  override def createSvmPeer(credentials: ZapiCredentials, request: SvmPeerRequest): Future[String] = created(credentials) { c =>
    c.dataSvm(request.svmPeer.svmName)
    val peer = availablePeer(c, request.peerClusterName)
    peer.dataSvm(request.svmPeer.peerSvmName)
    if (c.svmPeers.exists(r => r.localSvm == request.svmPeer.svmName && r.peerSvm == request.svmPeer.peerSvmName && r.peerCluster == peer.clusterName))
      fail(s"Vserver peer relationship ${request.svmPeer.svmName} - ${request.svmPeer.peerSvmName} already exists")
    c.svmPeers += new SvmPeerRecord(request.svmPeer.svmName, request.svmPeer.peerSvmName, peer.clusterName, SvmPeerState.initiated)
    if (peer ne c) peer.svmPeers += new SvmPeerRecord(request.svmPeer.peerSvmName, request.svmPeer.svmName, c.clusterName, SvmPeerState.pending)
  }

  override def acceptSvmPeer(credentials: ZapiCredentials, svmPeer: SvmPeer): Future[String] = created(credentials) { c =>
    val mine = c.svmPeers.find(r => r.localSvm == svmPeer.svmName && r.peerSvm == svmPeer.peerSvmName && r.state == SvmPeerState.pending)
      .getOrElse(fail(s"No pending Vserver peer relationship ${svmPeer.svmName} - ${svmPeer.peerSvmName}"))
    val peer = availablePeer(c, mine.peerCluster)
    mine.state = SvmPeerState.peered
    peer.svmPeers.find(r => r.localSvm == svmPeer.peerSvmName && r.peerSvm == svmPeer.svmName && r.peerCluster == c.clusterName) foreach (_.state = SvmPeerState.peered)
  }

  // </editor-fold>

  // <editor-fold desc="SnapMirror">

  private def policies(c: Cluster): Seq[SnapMirrorPolicy] = {
    val base = Seq(
      SnapMirrorPolicy("DPDefault", "Default policy for DP relationship.", SnapMirrorPolicyType.async_mirror, Seq(SnapMirrorRule("sm_created", 1))),
      SnapMirrorPolicy("XDPDefault", "Default policy for XDP relationship with daily and weekly rules.", SnapMirrorPolicyType.vault, Seq(SnapMirrorRule("daily", 7), SnapMirrorRule("weekly", 52))))
    if (clusterVersion(c) < OntapVersion(8, 3, 0)) base
    else base ++ Seq(
      SnapMirrorPolicy("MirrorAllSnapshots", "Asynchronous SnapMirror policy for mirroring all snapshots and the latest active file system.", SnapMirrorPolicyType.async_mirror, Seq(SnapMirrorRule("sm_created", 1), SnapMirrorRule("all_source_snapshots", 1))),
      SnapMirrorPolicy("MirrorLatest", "Asynchronous SnapMirror policy for mirroring the latest active file system.", SnapMirrorPolicyType.async_mirror, Seq(SnapMirrorRule("sm_created", 1))),
      SnapMirrorPolicy("MirrorAndVault", "A unified Asynchronous SnapMirror and SnapVault policy for mirroring the latest active file system and daily and weekly snapshots.", SnapMirrorPolicyType.mirror_vault, Seq(SnapMirrorRule("sm_created", 1), SnapMirrorRule("daily", 7), SnapMirrorRule("weekly", 52))))
  }

  private def endPoint(e: SnapMirrorEndPoint) = SnapMirrorVolumeEndPoint(e.svmName, e.volumeName)

  private def mirror(c: Cluster, svmName: String, volumeName: String): Mirror =
    c.mirrors.find(m => m.destination.svmName == svmName && m.destination.volumeName == volumeName)
      .getOrElse(fail(s"No SnapMirror relationship has destination $svmName:$volumeName"))

  private def mirrorResponse(c: Cluster, m: Mirror): SnapMirrorResponse = {
    val destination = c.volumes.find(v => v.svm == m.destination.svmName && v.name == m.destination.volumeName)
    val rate = m.maxTransferRate.filter(_ > 0)
    def duration(bytes: Long) = rate.fold(0.seconds)(r => (bytes / (r * 1024L)).seconds)
    // The relationship status is always idle in this stub, because transfer does all its work
    // within the calling request. A real relationship reports a transferring status while a
    // transfer runs.
    SnapMirrorResponse(endPoint(m.source), endPoint(m.destination), destination.fold("")(v => c.aggregate(v.aggregate).homeNode),
      m.state, m.relationshipType, Some(SnapMirrorRelationshipStatus.idle), None, m.policy,
      policies(c).find(_.name == m.policy).map(_.policyType), m.schedule, Capacity(rate.getOrElse(0).toDouble, CapacityUnits.KB),
      None, m.lastError.isEmpty, m.lastError, m.newestSnapshot.map(s => (now / 1000 - s.accessTime).seconds),
      m.newestSnapshot.map(_.name), m.newestSnapshot.map(s => new Date(s.accessTime * 1000)), m.lastTransfer.map(_._1),
      m.lastTransfer.map(t => capacity(t._2)), m.lastTransfer.map(t => duration(t._2)), m.lastTransfer.map(t => new Date(t._3)),
      m.lastError, None, None, None, Some(duration(m.totalTransferBytes)), Some(capacity(m.totalTransferBytes)))
  }

  override def describeSnapMirrorPolicies(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorPolicy]] = on(credentials)((c, _) => policies(c))

  override def describeSnapMirrorDestinations(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorDestination]] = on(credentials)((c, _) => c.mirrorDestinations.toList)

  override def describeSnapMirrors(implicit credentials: ZapiCredentials): Future[Seq[SnapMirrorResponse]] = on(credentials)((c, _) => c.mirrors.map(mirrorResponse(c, _)))

  override def describeSnapMirrorsWithFilter(credentials: ZapiCredentials, filter: SnapMirrorFilter): Future[Seq[SnapMirrorResponse]] = on(credentials) { (c, _) =>
    c.mirrors.filter(m => Option(filter.sourceLocation).filter(_.nonEmpty).forall(_ == m.source.svmName) &&
      Option(filter.destinationLocation).filter(_.nonEmpty).forall(_ == m.destination.svmName)).map(mirrorResponse(c, _))
  }

  /**
   * Created on the destination cluster, whose SVM must be peered with the source SVM. A
   * data-protection destination waits for its initialization; a read-write one (the former source
   * when a relationship is reversed) starts broken off, and a resync makes it data-protection.
   */
  override def createSnapMirror(credentials: ZapiCredentials, request: SnapMirrorRequest): Future[String] = created(credentials) { c =>
    val destination = c.volume(request.destEndPoint.svmName, request.destEndPoint.volumeName)
    if (c.mirrors.exists(m => m.destination.svmName == destination.svm && m.destination.volumeName == destination.name))
      fail(s"A SnapMirror relationship with destination ${destination.svm}:${destination.name} already exists")
    if (!policies(c).exists(_.name == request.policy)) fail(s"SnapMirror policy ${request.policy} does not exist")
    request.schedule.filter(_.nonEmpty) foreach { s => if (!c.cronSchedules.exists(_.name == s)) fail(s"Schedule $s does not exist") }
    val source = availablePeer(c, request.sourceEndPoint.clusterName)
    source.volume(request.sourceEndPoint.svmName, request.sourceEndPoint.volumeName)
    if (!((source eq c) && request.sourceEndPoint.svmName == destination.svm) && !c.svmPeers.exists(r => r.localSvm == destination.svm &&
      r.peerSvm == request.sourceEndPoint.svmName && r.peerCluster == source.clusterName && r.state == SvmPeerState.peered))
      fail(s"Vserver ${destination.svm} is not peered with Vserver ${request.sourceEndPoint.svmName} of cluster ${source.clusterName}")
    val m = new Mirror(request.sourceEndPoint.copy(clusterName = source.clusterName), request.destEndPoint.copy(clusterName = c.clusterName),
      request.policy, request.schedule.filter(_.nonEmpty), request.maxTransferRate, request.relationshipType)
    if (destination.volumeType != VolumeType.dp) m.state = SnapMirrorState.brokenoff
    c.mirrors += m
    source.mirrorDestinations += SnapMirrorDestination(endPoint(request.sourceEndPoint), endPoint(request.destEndPoint))
  }

  /**
   * A transfer takes a snapshot of the source and makes the destination hold what the source uses.
   */
  private def transfer(c: Cluster, m: Mirror, kind: SnapMirrorTransferType.SnapMirrorTransferType): Unit = {
    // A transfer here copies no data and finishes within the call. It only sets the destination's
    // used bytes to the source's and records one new snapshot on both volumes. A real transfer
    // takes time, during which the relationship is busy.
    val source = availablePeer(c, m.source.clusterName)
    val from = source.volume(m.source.svmName, m.source.volumeName)
    val to = c.volume(m.destination.svmName, m.destination.volumeName)
    if (!from.online) fail(s"Source volume ${from.name} is offline")
    if (from.usedBytes > to.sizeBytes) {
      m.lastError = Some(s"Destination volume ${to.name} is smaller than the data of source volume ${from.name}")
    } else {
      val bytes = if (kind == SnapMirrorTransferType.update) (from.usedBytes - to.usedBytes) max 0L else from.usedBytes
      val snapshot = SnapshotResponse(f"snapmirror.${c.uuid}_${from.snapshots.size + 1}%d.${now / 1000}", None, now / 1000)
      from.snapshots += snapshot
      to.snapshots += snapshot
      to.usedBytes = from.usedBytes
      m.newestSnapshot = Some(snapshot)
      m.lastTransfer = Some((kind, bytes, now))
      m.totalTransferBytes += bytes
      m.lastError = None
      m.state = SnapMirrorState.snapmirrored
    }
  }

  override def initializeSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String] = created(credentials) { c =>
    val m = mirror(c, endPoint.svmName, endPoint.volumeName)
    if (m.state != SnapMirrorState.uninitialized) fail(s"The relationship of ${endPoint.svmName}:${endPoint.volumeName} is already initialized")
    transfer(c, m, SnapMirrorTransferType.initialize)
  }

  override def updateSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String] = created(credentials) { c =>
    val m = mirror(c, endPoint.svmName, endPoint.volumeName)
    if (m.state != SnapMirrorState.snapmirrored) fail(s"The relationship of ${endPoint.svmName}:${endPoint.volumeName} is ${m.state}")
    transfer(c, m, SnapMirrorTransferType.update)
  }

  override def breakSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String] = created(credentials) { c =>
    val m = mirror(c, endPoint.svmName, endPoint.volumeName)
    if (m.state != SnapMirrorState.snapmirrored) fail(s"The relationship of ${endPoint.svmName}:${endPoint.volumeName} is ${m.state}")
    m.state = SnapMirrorState.brokenoff
    c.volume(endPoint.svmName, endPoint.volumeName).volumeType = VolumeType.rw
  }

  override def resyncSnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorVolumeEndPoint): Future[String] = created(credentials) { c =>
    val m = mirror(c, endPoint.svmName, endPoint.volumeName)
    if (m.state != SnapMirrorState.brokenoff) fail(s"The relationship of ${endPoint.svmName}:${endPoint.volumeName} is not broken off")
    c.volume(endPoint.svmName, endPoint.volumeName).volumeType = VolumeType.dp
    transfer(c, m, SnapMirrorTransferType.resync)
  }

  override def modifySnapMirror(credentials: ZapiCredentials, request: SnapMirrorModifyRequest): Future[String] = created(credentials) { c =>
    val m = mirror(c, request.destEndPoint.svmName, request.destEndPoint.volumeName)
    request.policy foreach { p => if (!policies(c).exists(_.name == p)) fail(s"SnapMirror policy $p does not exist") }
    request.schedule.filter(_.nonEmpty) foreach { s => if (!c.cronSchedules.exists(_.name == s)) fail(s"Schedule $s does not exist") }
    request.policy foreach (m.policy = _)
    request.schedule foreach (s => m.schedule = Some(s).filter(_.nonEmpty))
    request.maxTransferRate foreach (r => m.maxTransferRate = Some(r))
  }

  override def destroySnapMirror(credentials: ZapiCredentials, endPoint: SnapMirrorEndPoint): Future[String] =
    created(credentials)(c => c.mirrors -= mirror(c, endPoint.svmName, endPoint.volumeName))

  override def releaseSnapMirror(credentials: ZapiCredentials, request: ReleaseSnapMirrorRequest): Future[String] = created(credentials) { c =>
    val destination = SnapMirrorDestination(endPoint(request.sourceEndPoint), endPoint(request.destEndPoint))
    if (!c.mirrorDestinations.contains(destination)) fail(s"No SnapMirror destination ${request.destEndPoint.svmName}:${request.destEndPoint.volumeName} to release")
    c.mirrorDestinations -= destination
  }

  // </editor-fold>

  // <editor-fold desc="Certificates and key managers">

  override def describeCertificates(implicit credentials: ZapiCredentials): Future[Seq[CertificateResponse]] = on(credentials)((c, _) => c.certificates.toList)

  override def generateCsr(credentials: ZapiCredentials, request: GenerateCsrRequest): Future[GenerateCsrResponse] = on(credentials) { (_, _) =>
    if (request.commonName.trim.isEmpty) fail("The common name is empty")
    val (csr, key) = Pki.csr(request.commonName, request.email, request.company, request.organizationUnit)
    GenerateCsrResponse(csr, key)
  }

  /**
   * A certificate is named by its subject's common name; a server CA certificate by that name
   * without its spaces.
   */
  private def install(c: Cluster, certificate: String, kind: CertificateType.CertificateType): Unit = {
    val subject = Pki.commonName(certificate).getOrElse(fail("The certificate is not a valid PEM certificate"))
    val commonName = if (kind == CertificateType.server_ca) subject.replace(" ", "") else subject
    if (c.certificates.exists(x => x.commonName == commonName && x.certificateType == kind)) fail(s"A $kind certificate for $commonName is already installed")
    c.certificates += CertificateResponse(commonName, kind, certificate)
  }

  override def installClientCertificate(credentials: ZapiCredentials, request: InstallClientCertificateRequest): Future[String] = created(credentials) { c =>
    if (!request.privateKey.contains("PRIVATE KEY")) fail("The private key is not a valid PEM key")
    install(c, request.certificate, CertificateType.client)
  }

  override def installKeyManagerCaCertificate(credentials: ZapiCredentials, request: InstallServerCaCertificateRequest): Future[String] =
    created(credentials)(c => install(c, request.certificate, CertificateType.server_ca))

  override def deleteCertificate(credentials: ZapiCredentials, commonName: String): Future[String] = created(credentials) { c =>
    if (!c.certificates.exists(_.commonName == commonName)) fail(s"Certificate $commonName does not exist")
    c.certificates --= c.certificates.filter(_.commonName == commonName)
  }

  override def queryKeyManagers(implicit credentials: ZapiCredentials): Future[Seq[KeyManagerQueryResponse]] =
    on(credentials)((c, _) => c.keyManagers.map(k => KeyManagerQueryResponse(k, c.encryptionKeys.toList)))

  /**
   * A key manager is available when something accepts connections at its key-management port.
   */
  private def reachable(address: String): Boolean = Try {
    // Availability in this stub depends only on whether a TCP connection to port 5696 opens within
    // one second. Nothing is said over the connection. A real cluster speaks KMIP to its key
    // managers, so a listener that takes connections but does not speak KMIP would count as
    // available here but not on a real cluster.
    val socket = new Socket()
    try socket.connect(new InetSocketAddress(address, KeyManagerPort), 1000) finally socket.close()
  }.isSuccess

  override def describeKeyManagers(credentials: ZapiCredentials, nodeName: Option[String]): Future[Seq[KeyManagerResponse]] =
    on(credentials)((c, at) => (c.keyManagers.toList, nonEmpty(nodeName).map(c.node(_, at).name).fold(c.nodes.map(_.name).toList)(List(_)))).map {
      case (managers, nodes) =>
        val status = managers.map(k => k -> (if (reachable(k)) KeyManagerStatus.available else KeyManagerStatus.not_responding)).toMap
        for (k <- managers; n <- nodes) yield KeyManagerResponse(k, status(k), n)
    }(scala.concurrent.ExecutionContext.global)

  override def describeKeyManagers(credentials: ZapiCredentials): Future[Seq[KeyManagerResponse]] = describeKeyManagers(credentials, None)

  override def addKeyManager(credentials: ZapiCredentials, request: AddKeyManagerRequest): Future[String] = created(credentials) { c =>
    if (c.keyManagers.contains(request.keyManagerIpAddress)) fail(s"Key manager ${request.keyManagerIpAddress} is already configured")
    if (!c.certificates.exists(_.certificateType == CertificateType.client)) fail("Install a client certificate before adding a key manager")
    if (!c.certificates.exists(_.certificateType == CertificateType.server_ca)) fail(s"Install the CA certificate of key manager ${request.keyManagerIpAddress} first")
    c.keyManagers += request.keyManagerIpAddress
  }

  override def setupKeyManager(credentials: ZapiCredentials, request: SetupKeyManagerRequest): Future[String] = change(credentials) { (c, at) =>
    Seq(request.address, request.gateway).foreach { a => if (!a.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) fail(s"Invalid address $a") }
    c.netmaskLength(request.netmask)
    Try(request.keyManagerPort.toInt).filter(p => p > 0 && p < 65536).getOrElse(fail(s"Invalid port ${request.keyManagerPort}"))
    request.nodeName.fold(c.nodes.toList)(n => List(c.node(n, at))) foreach (_.keyManagerSetup = Some(request))
  }

  override def deleteKeyManager(credentials: ZapiCredentials, keyManagerIpAddress: String): Future[String] = created(credentials) { c =>
    if (!c.keyManagers.contains(keyManagerIpAddress)) fail(s"Key manager $keyManagerIpAddress is not configured")
    c.keyManagers -= keyManagerIpAddress
  }

  /**
   * In this stub a restore only fails when no key manager is configured and otherwise changes
   * nothing. A real cluster fetches its encryption keys back from the configured key managers.
   */
  override def restoreKeyManagers(implicit credentials: ZapiCredentials): Future[String] = created(credentials) { c =>
    if (c.keyManagers.isEmpty) fail("No key manager is configured")
  }

  // </editor-fold>

  // <editor-fold desc="Aggregates and disks">

  override def describeAggregates(implicit credentials: ZapiCredentials): Future[Seq[Aggregate]] = on(credentials)((c, _) => c.describeAggregates)

  override def createAggregate(credentials: ZapiCredentials, request: CreateAggregateRequest): Future[String] = change(credentials)((c, _) => c.createAggregate(request))

  override def addDisksToAggregate(credentials: ZapiCredentials, request: AddDisksToAggregateRequest): Future[String] = change(credentials)((c, _) => c.addDisks(request))

  override def offlineAggregate(credentials: ZapiCredentials, aggregateName: String): Future[String] = change(credentials)((c, _) => c.offlineAggregate(aggregateName))

  override def deleteAggregate(credentials: ZapiCredentials, aggregateName: String): Future[String] = change(credentials)((c, _) => c.deleteAggregate(aggregateName))

  override def describeDisks(implicit credentials: ZapiCredentials): Future[Seq[Disk]] = on(credentials)((c, _) => c.describeDisks)

  override def assignDisks(credentials: ZapiCredentials, request: AssignDisksRequest): Future[String] = change(credentials)((c, at) => c.assignDisk(request, at))

  // </editor-fold>

  // <editor-fold desc="SVMs">

  override def describeSvms(implicit credentials: ZapiCredentials): Future[Seq[SvmResponse]] = on(credentials)((c, _) => c.svms.map(c.describeSvm))

  override def describeSvm(credentials: ZapiCredentials, svmName: String): Future[Option[SvmResponse]] =
    on(credentials)((c, _) => c.svms.find(_.name == svmName).map(c.describeSvm))

  override def createSvm(credentials: ZapiCredentials, request: CreateSvmRequest): Future[String] = created(credentials)(_.createSvm(request))

  override def stopSvm(credentials: ZapiCredentials, svmName: String): Future[String] = change(credentials)((c, _) => c.stopSvm(svmName))

  override def destroySvm(credentials: ZapiCredentials, svmName: String): Future[String] = change(credentials) { (c, _) =>
    c.destroySvm(svmName)
    c.svmPeers --= c.svmPeers.filter(_.localSvm == svmName)
  }

  override def addSvmAggregates(credentials: ZapiCredentials, request: AddSvmAggregatesRequest): Future[String] = change(credentials)((c, _) => c.addSvmAggregates(request))

  override def enableSvmProtocols(credentials: ZapiCredentials, request: EnableSvmProtocols): Future[String] = change(credentials) { (c, _) =>
    c.dataSvm(request.svmName).protocols = request.allowedProtocols.filter(_ != Protocol.none)
  }

  override def enableNfs(credentials: ZapiCredentials, svmName: String): Future[String] = change(credentials)((c, _) => c.enableProtocol(svmName, Protocol.nfs))

  override def enableIscsi(credentials: ZapiCredentials, svmName: String): Future[String] = change(credentials)((c, _) => c.enableProtocol(svmName, Protocol.iscsi))

  override def describeSvmDns(credentials: ZapiCredentials, svmName: String): Future[Option[SvmDnsResponse]] = on(credentials)((c, _) => c.svm(svmName).dns)

  override def createSvmDns(credentials: ZapiCredentials, request: CreateSvmDnsRequest): Future[String] = change(credentials)((c, _) => c.setDns(request, create = true))

  override def modifySvmDns(credentials: ZapiCredentials, request: CreateSvmDnsRequest): Future[String] = change(credentials)((c, _) => c.setDns(request, create = false))

  override def describeSvmCifsServer(credentials: ZapiCredentials, svmName: String): Future[Option[SvmCifsServerResponse]] = on(credentials) { (c, _) =>
    c.dataSvm(svmName).cifs.map(s => SvmCifsServerResponse(s.name, s.domain, s.organizationalUnit, s.kind))
  }

  /**
   * A domain controller is a name server of the SVM that takes an LDAP bind, at the port
   * stubs.zapi.ldap-port names (default 389), as the account (user@domain unless the name has a
   * domain).
   */
  private def joinDomain(request: CreateSvmCifsServerRequest)(nameServers: Seq[String]): Unit = {
    val user = request.credentials.userName
    val account = if (user.contains('@') || user.contains('\\')) user else s"$user@${request.domain}"
    val options = new LDAPConnectionOptions
    options.setConnectTimeoutMillis(2000)
    val binds = nameServers.map(server => Try {
      val connection = new LDAPConnection(options, server, ldapPort)
      try connection.bind(account, request.credentials.password) finally connection.close()
    })
    if (!binds.exists(_.isSuccess)) binds.collectFirst {
      case Failure(e: LDAPException) if e.getResultCode == ResultCode.INVALID_CREDENTIALS => fail(s"Error: Invalid credentials for $account")
    }.getOrElse(fail(s"Cannot find any domain controllers of ${request.domain} at ${nameServers.mkString(", ")}"))
  }

  override def createSvmCifsServer(credentials: ZapiCredentials, request: CreateSvmCifsServerRequest): Future[String] =
    change(credentials)((c, _) => c.createCifsServer(request, modify = false, joinDomain(request)))

  override def createWorkgroupSvmCifsServer(credentials: ZapiCredentials, request: CreateWorkgroupSvmCifsServerRequest): Future[String] =
    change(credentials)((c, _) => c.createWorkgroupCifsServer(request))

  override def modifySvmCifsServer(credentials: ZapiCredentials, request: CreateSvmCifsServerRequest): Future[String] =
    change(credentials)((c, _) => c.createCifsServer(request, modify = true, joinDomain(request)))

  override def startSvmCifsServer(credentials: ZapiCredentials, svmName: String): Future[String] = change(credentials)((c, _) => c.startCifsServer(svmName))

  // </editor-fold>

  // <editor-fold desc="Volumes and snapshots">

  override def describeClusterVolumes(implicit credentials: ZapiCredentials): Future[Seq[Volume]] = on(credentials)((c, _) => c.volumes.map(c.describeVolume))

  override def describeClusterVolumesCapacity(implicit credentials: ZapiCredentials): Future[Seq[VolumeCapacity]] =
    on(credentials)((c, _) => c.volumes.map(v => VolumeCapacity(v.svm, v.name, capacity(v.sizeBytes))))

  override def describeSvmVolumes(credentials: ZapiCredentials, svmName: String): Future[List[Volume]] =
    on(credentials) { (c, _) => c.svm(svmName); c.volumes.filter(_.svm == svmName).map(c.describeVolume).toList }

  override def describeSvmVolumesWithFilter(credentials: ZapiCredentials, svmName: String, volumeName: Option[String]): Future[Seq[Volume]] =
    on(credentials) { (c, _) =>
      c.svm(svmName)
      c.volumes.filter(v => v.svm == svmName && nonEmpty(volumeName).forall(_ == v.name)).map(c.describeVolume)
    }

  /**
   * A move completes when it is asked for, so none is under way.
   */
  override def describeVolumeMoves(implicit credentials: ZapiCredentials): Future[Seq[VolumeMove]] = on(credentials)((_, _) => Nil)

  override def moveVolume(credentials: ZapiCredentials, request: MoveVolumeRequest): Future[String] = change(credentials)((c, _) => c.moveVolume(request))

  override def createVolume(credentials: ZapiCredentials, request: CreateVolumeRequest): Future[String] = change(credentials)((c, _) => c.createVolume(request))

  override def setVolumeAutosize(credentials: ZapiCredentials, request: VolumeAutosizeRequest): Future[String] = change(credentials)((c, _) => c.setAutosize(request))

  override def setVolumeEfficiency(credentials: ZapiCredentials, request: VolumeEfficiencyRequest): Future[String] = change(credentials)((c, _) => c.setEfficiency(request))

  override def cloneVolume(credentials: ZapiCredentials, request: CloneVolumeRequest): Future[String] = change(credentials)((c, _) => c.cloneVolume(request))

  override def modifyVolume(credentials: ZapiCredentials, request: ModifyVolumeRequest): Future[String] = change(credentials)((c, _) => c.modifyVolume(request))

  override def unmountVolume(credentials: ZapiCredentials, request: UnmountVolumeRequest): Future[String] = change(credentials)((c, _) => c.unmountVolume(request))

  override def stopVolume(credentials: ZapiCredentials, request: StopVolumeRequest): Future[String] = change(credentials)((c, _) => c.offlineVolume(request))

  override def destroyVolume(credentials: ZapiCredentials, request: RemoveVolumeRequest): Future[String] = change(credentials) { (c, _) =>
    if (c.mirrors.exists(m => m.destination.svmName == request.svmName && m.destination.volumeName == request.volumeName))
      fail(s"Volume ${request.volumeName} is the destination of a SnapMirror relationship")
    c.destroyVolume(request)
  }

  override def describeSnapshots(credentials: ZapiCredentials, request: SnapshotRequest): Future[Seq[SnapshotResponse]] =
    on(credentials)((c, _) => c.snapshots(c.volume(request.svmName, request.volumeName)))

  // </editor-fold>

  // <editor-fold desc="NFS exports and CIFS shares">

  override def describeExportPolicies(implicit credentials: ZapiCredentials): Future[Seq[ExportPolicy]] = on(credentials)((c, _) => c.exportPolicies.toList)

  override def createExportPolicy(credentials: ZapiCredentials, request: CreateExportPolicyRequest): Future[String] = change(credentials)((c, _) => c.createExportPolicy(request))

  override def deleteExportPolicy(credentials: ZapiCredentials, request: DeleteExportPolicyRequest): Future[String] = change(credentials)((c, _) => c.deleteExportPolicy(request))

  override def assignExportPolicy(credentials: ZapiCredentials, request: AssignExportPolicyRequest): Future[String] = change(credentials)((c, _) => c.assignExportPolicy(request))

  override def describeExportRules(credentials: ZapiCredentials, svmName: Option[String]): Future[Seq[ExportRule]] =
    on(credentials)((c, _) => c.exportRules.filter(r => nonEmpty(svmName).forall(_ == r.svmName)).toList)

  override def createExportRule(credentials: ZapiCredentials, request: CreateExportRuleRequest): Future[String] = change(credentials)((c, _) => c.createExportRule(request))

  override def deleteExportRule(credentials: ZapiCredentials, request: DeleteExportRuleRequest): Future[String] = change(credentials)((c, _) => c.deleteExportRule(request))

  override def describeShareVolumes(credentials: ZapiCredentials, svmName: String): Future[Seq[CifsShare]] =
    on(credentials) { (c, _) => c.svm(svmName); c.shares.filter(_.svmName == svmName).toList }

  override def describeShareVolumesWithFilter(credentials: ZapiCredentials, svmName: String, volumeName: Option[String]): Future[Seq[CifsShare]] =
    on(credentials) { (c, _) => c.svm(svmName); c.shares.filter(s => s.svmName == svmName && nonEmpty(volumeName).forall(_ == s.volumeName)).toList }

  override def createCifsShare(credentials: ZapiCredentials, share: CifsShare): Future[String] = change(credentials)((c, _) => c.createShare(share))

  override def deleteShareVolume(credentials: ZapiCredentials, share: CifsShare): Future[String] = change(credentials)((c, _) => c.deleteShare(share))

  override def describeShareVolumesAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlRequest): Future[Seq[CifsShareAccessControlResponse]] =
    on(credentials) { (c, _) =>
      if (!c.shares.exists(s => s.svmName == request.svmName && s.shareName == request.shareName)) fail(s"Share ${request.shareName} does not exist")
      c.acls.filter(a => a.svmName == request.svmName && a.shareName == request.shareName).map(a => CifsShareAccessControlResponse(a.shareName, a.permission, a.user)).toList
    }

  override def describeSvmShareAccessControl(credentials: ZapiCredentials, svmName: String): Future[Seq[CifsShareAccessControlResponse]] =
    on(credentials) { (c, _) => c.svm(svmName); c.acls.filter(_.svmName == svmName).map(a => CifsShareAccessControlResponse(a.shareName, a.permission, a.user)).toList }

  override def createShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String] = change(credentials)((c, _) => c.setAcl(request, "create"))

  override def modifyShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String] = change(credentials)((c, _) => c.setAcl(request, "modify"))

  override def deleteShareVolumeAccessControl(credentials: ZapiCredentials, request: CifsShareAccessControlInfo): Future[String] = change(credentials)((c, _) => c.setAcl(request, "delete"))

  // </editor-fold>
}
