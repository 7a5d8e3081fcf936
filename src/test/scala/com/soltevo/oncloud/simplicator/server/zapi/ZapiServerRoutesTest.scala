/*
 * Binds a spray HTTP server on a free loopback port and points SettingsCache at it, so the
 * ZapiProtocol `client` calls pass through the real ZapiServerRoutes. Behind those routes is a
 * ClusterStandIn. TestMachines supplies that ClusterStandIn's machines, keyed by address, so
 * adding a block device to its map makes a new disk appear. Each test builds its own cluster at
 * its own address with newCluster, which sets the password and makes the cluster, aggregate aggr1,
 * SVM svm1 and an intercluster interface. The tests check capacity accounting, password refusal, a
 * SnapMirror between two clusters, and the cluster's error for an unknown volume.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import akka.actor.{ActorSystem, Props}
import akka.io.IO
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.configuration.{ConfigurationSettings, RetrySettings, SettingsCache}
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorBadRequestException}
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import org.junit.Assert._
import org.junit.Test
import spray.can.Http
import spray.routing.HttpServiceActor
import stubs.zapi.Machines.{BlockDevice, Machine}
import stubs.zapi.{ClusterStandIn, Machines}

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * The storage-cluster calls go through the project's ZapiProtocol client to the simplicator's ZAPI
 * routes on a local spray server, with the cluster stand-in behind them.
 */
class ZapiServerRoutesTest {

  import ZapiServerRoutesTest._

  private val GB = CapacityUnits.GB

  @Test
  def volumeTakesItsSizeFromTheAggregateAndAddedDisksGrowIt(): Unit = {
    // Each test uses a distinct address, so clusters from different tests never share devices.
    val creds = newCluster("10.1.0.5", "we1")
    val aggregate = await(client.describeAggregates(creds)).find(_.name == "aggr1").get
    // aggr1 was built from the 100 GB disk that newCluster attaches.
    assertEquals(Capacity(100, GB), aggregate.totalCapacity)
    assertEquals(Capacity(1, GB), aggregate.usedCapacity) // the SVM's root volume

    await(client.createVolume(creds, CreateVolumeRequest("vol1", "svm1", "aggr1", Capacity(10, GB))))
    val volume = await(client.describeSvmVolumesWithFilter(creds, "svm1", Some("vol1"))).head
    assertEquals(Capacity(10, GB), volume.sizeTotal)
    assertEquals("aggr1", volume.aggregateName)
    val withVolume = await(client.describeAggregates(creds)).find(_.name == "aggr1").get
    // Worked: 1 GB root plus 10 GB vol1 gives 11 GB used, and 100 − 11 leaves 89 GB available.
    assertEquals(Capacity(11, GB), withVolume.usedCapacity)
    assertEquals(Capacity(89, GB), withVolume.availableCapacity)

    // A 50 GB device becomes a spare disk; adding it to aggr1 takes the total from 100 to 150 GB.
    val disk = attach(creds, "10.1.0.5", "/dev/xvdh", 50)
    await(client.addDisksToAggregate(creds, AddDisksToAggregateRequest("aggr1", Seq(disk))))
    assertEquals(Capacity(150, GB), await(client.describeAggregates(creds)).find(_.name == "aggr1").get.totalCapacity)
  }

  @Test
  def wrongPasswordIsRefused(): Unit = {
    val creds = newCluster("10.1.0.6", "we2")
    // The cluster was set up with "Secret-123", so any other password must fail with an
    // authentication error.
    val refused = intercept(client.describeSystemInfo(creds.copy(password = "not-the-password")))
    assertTrue(refused.isInstanceOf[SimplicatorAuthenticationException])
  }

  @Test
  def snapMirrorRelationIsCreatedAndInitialized(): Unit = {
    val source = newCluster("10.1.0.7", "src")
    val destination = newCluster("10.1.0.8", "dst")
    await(client.createVolume(source, CreateVolumeRequest("data", "svm1", "aggr1", Capacity(5, GB))))
    // A 4096-byte file, so after initialize the relation's last transfer size is exactly 4096
    // bytes.
    await(client.writeTextFileInVolume(source, TextFileRequest("/vol/data/readme.txt", "x" * 4096, "svm1")))
    await(client.createVolume(destination, CreateVolumeRequest("data_copy", "svm1", "aggr1", Capacity(5, GB), VolumeType.dp)))
    await(client.createClusterPeerWithPassphrase(destination, ClusterPeerRequest(Seq("10.1.1.7"), Some("passphrase-1"))))
    await(client.createClusterPeerWithPassphrase(source, ClusterPeerRequest(Seq("10.1.1.8"), Some("passphrase-1"))))
    // The SVM peer is requested from the destination, naming cluster "src", and accepted on the
    // source.
    await(client.createSvmPeer(destination, SvmPeerRequest("src", SvmPeer("svm1", "svm1"))))
    await(client.acceptSvmPeer(source, SvmPeer("svm1", "svm1")))

    // Destination endpoint first, then source; the relation stays uninitialized until
    // initializeSnapMirror runs.
    await(client.createSnapMirror(destination, SnapMirrorRequest(SnapMirrorEndPoint("dst", "svm1", "data_copy"),
      SnapMirrorEndPoint("src", "svm1", "data"), Some("hourly"), "MirrorAllSnapshots", SnapMirrorRelationshipType.data_protection, None)))
    assertEquals(Seq(SnapMirrorState.uninitialized), await(client.describeSnapMirrors(destination)).map(_.mirrorState))

    await(client.initializeSnapMirror(destination, SnapMirrorVolumeEndPoint("svm1", "data_copy")))
    val relation = await(client.describeSnapMirrorsWithFilter(destination, SnapMirrorFilter("svm1", "svm1"))).head
    assertEquals(SnapMirrorState.snapmirrored, relation.mirrorState)
    assertEquals(SnapMirrorVolumeEndPoint("svm1", "data"), relation.sourceVolumeEndpoint)
    assertEquals(Some(Capacity(4096, CapacityUnits.Byte)), relation.lastTransferSize)
    // The source side lists the same relation by its destination volume.
    assertEquals(Seq(SnapMirrorVolumeEndPoint("svm1", "data_copy")), await(client.describeSnapMirrorDestinations(source)).map(_.destVolumeEndpoint))
  }

  @Test
  def unknownVolumeGivesTheClusterError(): Unit = {
    val creds = newCluster("10.1.0.9", "we3")
    val refused = intercept(client.describeSnapshots(creds, SnapshotRequest("svm1", "no_such_volume")))
    assertTrue(refused.isInstanceOf[SimplicatorBadRequestException])
    // The cluster's error text reaches the client unchanged.
    assertEquals("Volume no_such_volume in Vserver svm1 does not exist", refused.getMessage)
  }
}

/**
 * The simplicator's ZAPI routes with the stand-in as zapiService.
 */
class ZapiRoutesActor extends HttpServiceActor with ZapiServerRoutes {
  /**
   * Read from the companion object while it is still initializing, when the bind creates this
   * actor; ec and standIn are declared before port, so they are already set.
   */
  override implicit def ec: ExecutionContext = ZapiServerRoutesTest.ec
  val zapiService: ZapiProtocol = ZapiServerRoutesTest.standIn
  def receive: Receive = runRoute(pathPrefix("zapi")(zapiServerRoutes))
}

object ZapiServerRoutesTest {

  // the simplicator clients read their timeout from the configuration
  if (System.getProperty("occm.timeouts.default-timeout") == null) {
    // invalidateCaches makes Typesafe Config re-read system properties, so the 20s value takes
    // effect.
    System.setProperty("occm.timeouts.default-timeout", "20s")
    com.typesafe.config.ConfigFactory.invalidateCaches()
  }

  /**
   * Machines that exist at the addresses given block devices; a device attached later shows up as
   * a new disk of the node.
   */
  object TestMachines extends Machines {
    /**
     * A TrieMap because the test thread writes it while route and actor threads read it.
     */
    val devices: TrieMap[String, Seq[BlockDevice]] = TrieMap()

    /**
     * Unknown addresses give None; a known one is running with whatever devices are in the map at
     * the time of the call.
     */
    override def machine(address: String): Option[Machine] = devices.get(address).map(Machine(address, running = true, 0L, _))

    override def halt(address: String): Unit = ()
  }

  implicit val actorSystem: ActorSystem = ActorSystem("zapi-routes-test")
  implicit val ec: ExecutionContext = actorSystem.dispatcher
  val standIn = new ClusterStandIn(TestMachines, Nil, "9.1.0")

  /**
   * Port 0 takes any free port and Bound reports it; any other reply throws a MatchError.
   */
  private val port = Await.result(IO(Http).ask(Http.Bind(actorSystem.actorOf(Props(new ZapiRoutesActor)), "127.0.0.1", 0))(Timeout(10.seconds)), 10.seconds) match {
    case Http.Bound(address) => address.getPort
  }

  // One try per retry setting and a 20s timeout; the base URL sends client calls to the server
  // just bound.
  SettingsCache.setCache(ConfigurationSettings(RetrySettings(1, 1.second), RetrySettings(1, 1.second), RetrySettings(1, 1.second),
    Timeout(20.seconds), s"http://127.0.0.1:$port"))

  val client: ZapiProtocol = ZapiProtocol(actorSystem, ec, NoAuditService, false, OccmContext("test", "test", "request-1", auditEnabled = false))

  def await[T](f: Future[T]): T = Await.result(f, 20.seconds)

  /**
   * Await.ready does not throw on failure; `.failed.get` throws if the future succeeded, so a call
   * that should be refused fails the test.
   */
  def intercept(f: Future[Any]): Throwable = Await.ready(f, 20.seconds).value.get.failed.get

  /**
   * Attaches a device to the machine at this address and gives it to the node as a spare disk.
   */
  def attach(creds: ZapiCredentials, address: String, device: String, sizeGb: Int): String = {
    // Appends to the machine's devices; describeDisks must then report a disk on that device path
    // (`.get` throws otherwise), and it is assigned to the first node.
    TestMachines.devices(address) = TestMachines.devices(address) :+ BlockDevice(device, Capacity(sizeGb, CapacityUnits.GB))
    val disk = await(client.describeDisks(creds)).find(_.pathInfos.head.device == device).get
    await(client.assignDisks(creds, AssignDisksRequest(await(client.describeNodes(creds)).head.nodeName, disk.name)))
    disk.name
  }

  /**
   * A new machine becomes a cluster as a create flow makes it one: admin password, cluster, a data
   * aggregate of a 100 GB disk, an SVM on it and an intercluster interface at 10.1.1.x.
   */
  def newCluster(address: String, name: String): ZapiCredentials = {
    // Replaces any earlier devices at this address with a single 10 GB device.
    TestMachines.devices(address) = Seq(BlockDevice("/dev/xvdb", Capacity(10, CapacityUnits.GB)))
    // A fresh machine's admin has an empty password; every later call uses "Secret-123".
    await(client.modifySvmPassword(ZapiCredentials(address, "admin", ""), ModifySvmPasswordRequest("Default", "admin", "Secret-123")))
    val creds = ZapiCredentials(address, "admin", "Secret-123")
    await(client.createCluster(creds, CreateClusterRequest(name)))
    await(client.createAggregate(creds, CreateAggregateRequest("aggr1", Seq(attach(creds, address, "/dev/xvdg", 100)))))
    await(client.createSvm(creds, CreateSvmRequest("svm1", "aggr1", "svm1_root", NameServerSwitch.file, "c.utf-8", "default", VolumeSecurityStyle.unix, "default")))
    await(client.createLif(creds, CreateLifRequest(name, "intercluster", LifRole.intercluster, "localhost", "e0a", address.replace("10.1.0.", "10.1.1."), "255.255.255.0", None, Nil)))
    creds
  }
}
