package com.soltevo.oncloud.simplicator.server.azure

import java.io.{File, FileOutputStream, InputStream, OutputStream}
import java.net.{InetSocketAddress, ServerSocket, Socket, URI}
import java.nio.file.Files
import java.security.KeyStore

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.ConcreteAzureServiceTest._
import com.soltevo.oncloud.simplicator.server.azure.client.AzureResponseError
import org.apache.commons.net.util.SubnetUtils
import org.junit.Assert._
import org.junit.Test
import stubs.azure._

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source
import scala.util.Try

/**
 * The program's Azure service (its REST clients over HTTPS, through a provider proxy) against the
 * Azure stand-in: the credentials check of the sign-in, and the calls a VSA create makes.
 */
class ConcreteAzureServiceTest {

  @Test
  def signInTakesTheApplicationsSecretAndRefusesAnotherOne(): Unit = {
    // The seeded "network" group is listed only when the application key matches the one
    // registered with standIn.
    assertTrue(await(service.describeAllResourceGroups(credentials)).exists(_.name == "network"))

    // Try(...).failed.get throws if the call succeeds, so an accepted wrong key fails here; the
    // cast throws unless the error is an AzureResponseError.
    val refused = Try(await(service.describeAllResourceGroups(credentials.copy(applicationKey = "not-the-secret")))).failed.get
    assertEquals(401, refused.asInstanceOf[AzureResponseError].status)
  }

  @Test
  def vsaDeploymentCreatesItsMachineOnTheSubnetWithItsDisks(): Unit = {
    await(service.createResourceGroup(credentials, CreateResourceGroupRequest("vsa1rg", "eastus", Map("project" -> "test"))))
    // One premium and one standard LRS account; the `Seq(premium, standard)` pattern relies on map
    // keeping order, so premium takes the first name. The candidate names are "vsa1" plus the
    // lowercased kind, and `.get` throws if the availability check gives None.
    val Seq(premium, standard) = Seq(StorageAcountType.premiumLRS, StorageAcountType.standardLRS).map { kind =>
      val name = await(service.checkStorageAccountAvailability(credentials, "", CheckStorageAccountAvailabilityRequest(s"vsa1${kind.toString.toLowerCase}"))).get
      val ticket = await(service.createStorageAccount(credentials, "vsa1rg", CreateStorageAccountRequest(StorageAccount(name, "eastus", Map(), kind, encrypted = false))))
      // Account creation is a long operation: the returned ticket id is looked up through a
      // "status" Filter and must already read succeeded.
      assertEquals(LongOperationStatus.succeeded, await(service.describeStorageAccountCreationOperationStatus(credentials, Filter("status", ticket.id))).status)
      name
    }
    // The security group's id is needed both as a VM parameter and for the NIC check below.
    await(service.deploySecurityGroup(credentials, "vsa1rg", DeploymentRequest("sgdeployment",
      Map("location" -> "eastus", "networkSecurityGroupName" -> "vsa1security"), template("cot.sec-group.ONTAP-9.1.T1.azure.json"))))
    val securityGroup = await(service.describeSecurityGroup(credentials, "vsa1rg", "vsa1security")).get
    // The seeded subnet, addressed by its full Azure resource id.
    val subnetId = "/subscriptions/" + credentials.subscriptionId + "/resourceGroups/network/providers/Microsoft.Network/virtualNetworks/vnet/subnets/default"
    // premium holds the VM's disks, standard its boot diagnostics, and numNICs asks for six
    // interfaces.
    val parameters = Map("instanceName" -> "vsa1", "storageAccountName" -> premium, "storageDiskContainerName" -> "vhds", "adminPassword" -> "secret",
      "marketplaceOffer" -> "offer", "marketplaceSKU" -> "sku", "marketplaceVersion" -> "9.1.1", "bootDiagStorageAccountName" -> standard,
      "subnetId" -> subnetId, "instanceType" -> "Standard_DS4_v2", "platformSerialNumber" -> "", "location" -> "eastus", "numNICs" -> "6",
      "networkSecurityGroupId" -> securityGroup.id)
    await(service.deployVirtualMachine(credentials, "vsa1rg", DeploymentRequest("vsa1deployment", parameters, template("cot.template.ONTAP-9.1.T1.azure.json"))))

    val deployment = await(service.describeDeployment(credentials, "vsa1rg", "vsa1deployment"))
    assertEquals(LongOperationStatus.succeeded, deployment.status.status)
    assertEquals("Standard_DS4_v2", deployment.parameters("instanceType"))
    val nics = await(service.describeAllNetworkInterfaces(credentials, "vsa1rg"))
    // Sorted because the listing order is not fixed: expected vsa1-nic0 through vsa1-nic5.
    assertEquals((0 to 5).map(i => s"vsa1-nic$i"), nics.map(_.name).sorted)
    assertTrue(nics.forall(n => n.subnetId == subnetId && new SubnetUtils("10.0.0.0/24").getInfo.isInRange(n.privateIp) && n.securityGroupId == securityGroup.id))
    assertEquals(6, nics.map(_.privateIp).distinct.size)
    // Worked: a /24 has 256 addresses, 5 are reserved per subnet and the six NICs take 6 more,
    // leaving 245.
    assertEquals(256 - 5 - 6, await(service.describeSubnet(credentials, "", subnetId)).get.availableIps)

    // A 500 GB data disk at lun 1; the OS disk is expected at lun 0 with 140 GB.
    val ticket = await(service.addDisks(credentials, "vsa1rg", AddDisksRequest("vsa1", Seq(DataDisk("datadisk1", 500, 1, "", "None")), premium)))
    assertEquals(LongOperationStatus.succeeded, await(service.describeVirtualMachineOperationStatus(credentials, Filter("status", ticket.id))).status)
    val vm = await(service.describeVirtualMachine(credentials, "vsa1rg", "vsa1")).get
    assertEquals(OperationalState.running, vm.status)
    assertEquals(Seq(0 -> 140, 1 -> 500), vm.disks.map(d => d.lun -> d.diskSizeGB).sorted)
    // The snapshot call returns a string that must end in "Z"; it is tried with the VHD address as
    // returned and again with its https form.
    assertTrue(await(service.createSnapshotFromVhdId(credentials, "vsa1rg", CreateSnapshotRequestUsingVhdId(vm.osDisk.vhdId))).endsWith("Z"))
    // the https form of the address, as Azure gives it
    assertTrue(await(service.createSnapshotFromVhdId(credentials, "vsa1rg", CreateSnapshotRequestUsingVhdId(vm.osDisk.vhdId.replaceFirst("^http:", "https:")))).endsWith("Z"))
    // Boot diagnostics are read from the standard account, where the VM's log must show it booted.
    assertTrue(await(service.describeBootDiagnostics(credentials, "vsa1rg", standard)).contains("vsa1: Booted"))
  }
}

object ConcreteAzureServiceTest {

  // Sets a default only when none is given; invalidateCaches makes Typesafe Config re-read system
  // properties, so clients built later see the 20s timeout.
  if (System.getProperty("occm.timeouts.default-timeout") == null) {
    System.setProperty("occm.timeouts.default-timeout", "20s")
    com.typesafe.config.ConfigFactory.invalidateCaches()
  }

  /**
   * Holds the TLS key store and the trust store written below.
   */
  private val directory = Files.createTempDirectory("azure-stand-in").toFile

  val credentials = AzureCredentials("6f0c2c4e-0000-4000-8000-000000000001", "6f0c2c4e-0000-4000-8000-000000000002",
    "6f0c2c4e-0000-4000-8000-000000000003", "the-secret")

  /**
   * Writes standIn's TLS identity to tls.p12 with password "test" and returns it with its
   * certificate.
   */
  private val (tls, certificate) = AzureStandIn.identity(new File(directory, "tls.p12"), "test")

  private val standIn = new AzureStandIn(AzureSettings(credentials.tenantId, credentials.subscriptionId,
    Seq(AzureApplication(credentials.applicationId, credentials.applicationKey)),
    Seq(ResourceGroupSeed("network", "eastus", Map.empty, Seq(VirtualNetworkSeed("vnet", Seq("10.0.0.0/16"), Seq(SubnetSeed("default", "10.0.0.0/24"))))))), tls)

  // the program's JVM trusts the stand-in's certificate
  {
    // load(null, null) starts an empty store; the trust-store properties must be set before the
    // first TLS connection, since the JVM's default SSLContext reads them when it is created.
    val store = KeyStore.getInstance("PKCS12")
    store.load(null, null)
    store.setCertificateEntry("azure", certificate)
    val file = new File(directory, "trust.p12")
    val out = new FileOutputStream(file)
    try store.store(out, "test".toCharArray) finally out.close()
    System.setProperty("javax.net.ssl.trustStore", file.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", "test")
  }

  /**
   * The provider proxy the Azure calls go through: each CONNECT is tunnelled to the stand-in.
   */
  private val proxy = new ServerSocket(0)
  /**
   * Accepts until the socket closes, with accept failures swallowed by Try. Each client gets its
   * own thread, which reads the CONNECT header, ignores its target and connects to standIn.port on
   * loopback. It then answers 200 and copies bytes both ways.
   */
  private val tunnels = new Thread(new Runnable {
    override def run(): Unit = while (!proxy.isClosed) Try(proxy.accept()).foreach { client =>
      new Thread(new Runnable {
        override def run(): Unit = Try {
          val in = client.getInputStream
          var header = ""
          // One byte at a time, so nothing past the blank line (the start of the TLS handshake) is
          // consumed before the tunnel opens.
          while (!header.endsWith("\r\n\r\n")) header += in.read().toChar
          val server = new Socket()
          server.connect(new InetSocketAddress("127.0.0.1", standIn.port))
          // Must be sent before pumping: the client starts TLS only after this reply.
          client.getOutputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"))
          pump(server.getInputStream, client.getOutputStream)
          pump(in, server.getOutputStream)
        }
      }).start()
    }
  })
  // Daemon, so the JVM can exit while accept still blocks.
  tunnels.setDaemon(true)
  tunnels.start()

  /**
   * Copies 8 KB at a time on a daemon thread until read returns -1, flushing each chunk so TLS
   * records are not held back; any exception ends the copy silently.
   */
  private def pump(from: InputStream, to: OutputStream): Unit = {
    val t = new Thread(new Runnable {
      override def run(): Unit = Try {
        val buffer = new Array[Byte](8192)
        Iterator.continually(from.read(buffer)).takeWhile(_ >= 0).foreach { n => to.write(buffer, 0, n); to.flush() }
      }
    })
    t.setDaemon(true)
    t.start()
  }

  private val system = ActorSystem("azure-service-test")

  val service: ConcreteAzureService = new ConcreteAzureService {
    implicit val actorSystem: ActorSystem = system
    implicit val ec: ExecutionContext = system.dispatcher
    // Points the service's HTTPS calls at the local tunnel port, so each one begins with a CONNECT
    // to it.
    implicit val proxy: ProxySettings = ProxySettings(Some(new URI(s"http://127.0.0.1:${ConcreteAzureServiceTest.proxy.getLocalPort}")), None, None, None)
  }

  def template(name: String): String =
    Source.fromFile(new File(System.getProperty("basedir", "."), s"stubs/data/s3/oncloud-metadata/occm/cot-3.0.0/$name")).mkString

  /**
   * 30 seconds is longer than the 20s client timeout set above, so the service's own timeouts fail
   * first.
   */
  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
}
