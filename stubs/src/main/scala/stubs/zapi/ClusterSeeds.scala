/*
 * Part of the stand-in for a storage cluster's management API (replaces the clusters that exist
 * before a run, e.g. on premises): reads them from a HOCON file and builds each through the same
 * steps a new cluster takes. The file (named by the setting stubs.zapi.clusters-file):
 *
 *   clusters = [{
 *     address = "10.20.0.10"            # cluster management address (required)
 *     admin-password = "Secret-123"     # (required); admin-user defaults to admin
 *     name = "onprem1"                  # cluster name (required)
 *     release = "9.3.0"                 # default 9.1.0
 *     nodes = 2                         # default 1
 *     disks-per-node = 6                # spare disks of each node, default 6
 *     disk-size = "1 TB"                # default 1 TB
 *     data-aggregate-disks = 4          # each node gets aggregate aggrN of that many disks, default 0
 *     svms = ["svm1"]                   # data SVMs on aggr1 (needs data-aggregate-disks), default none
 *     data-addresses = ["10.20.0.21"]   # one NFS/CIFS data interface per SVM (in order, NFS on), default none
 *     intercluster-addresses = ["10.20.0.11", "10.20.0.12"]   # one per node, default none
 *     licenses = ["base", "nfs", "snapmirror"]                # default: the platform packages
 *   }]
 */
package stubs.zapi

import java.io.File

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import stubs.zapi.Cluster._

import scala.collection.JavaConverters._

object ClusterSeeds {

  case class Seed(address: String, adminUser: String, adminPassword: String, name: String, release: String, nodes: Int,
                  disksPerNode: Int, diskSize: Capacity, dataAggregateDisks: Int, svms: Seq[String],
                  interclusterAddresses: Seq[String], licenses: Seq[String], dataAddresses: Seq[String])

  private val defaults = ConfigFactory.parseMap(Map[String, AnyRef](
    "admin-user" -> "admin", "release" -> "9.1.0", "nodes" -> Int.box(1), "disks-per-node" -> Int.box(6), "disk-size" -> "1 TB",
    "data-aggregate-disks" -> Int.box(0), "svms" -> ConfigValueFactory.fromIterable(Nil.asJava),
    "intercluster-addresses" -> ConfigValueFactory.fromIterable(Nil.asJava), "data-addresses" -> ConfigValueFactory.fromIterable(Nil.asJava),
    "licenses" -> ConfigValueFactory.fromIterable(ClusterStandIn.PlatformPackages.asJava)).asJava)

  def read(file: File): Seq[Seed] = {
    if (!file.isFile) throw new IllegalArgumentException(s"${ClusterStandIn.SeedsSetting}: no file $file")
    ConfigFactory.parseFile(file).resolve().getConfigList("clusters").asScala.map(_.withFallback(defaults)).map { c =>
      Seed(c.getString("address"), c.getString("admin-user"), c.getString("admin-password"), c.getString("name"), c.getString("release"),
        c.getInt("nodes"), c.getInt("disks-per-node"), Capacity(c.getString("disk-size")), c.getInt("data-aggregate-disks"),
        c.getStringList("svms").asScala, c.getStringList("intercluster-addresses").asScala, c.getStringList("licenses").asScala,
        c.getStringList("data-addresses").asScala)
    }
  }

  private def rootDisk(node: Node) = Seq(new DiskRec(s"NET-${node.number}.1", "internal-root", InternalRootDiskBytes, None))

  def build(seed: Seed, newNode: () => Node, certificate: String => CertificateResponse): Cluster = {
    if (seed.nodes < 1 || seed.nodes > 2) fail(s"Cluster ${seed.name}: 1 or 2 nodes")
    val first = newNode()
    val cluster = new Cluster(first, seed.adminPassword, rootDisk(first))
    cluster.create(CreateClusterRequest(seed.name), seed.licenses.map(License(_, None)), certificate)
    if (seed.adminUser != "admin") cluster.createUser(CreateUserRequest(SvmCredentials(seed.adminUser, seed.adminPassword),
      UserApplication.ontapi, AuthMethod.password, seed.adminUser, cluster.clusterName))
    (2 to seed.nodes) foreach { _ =>
      val node = newNode()
      cluster.join(new Cluster(node, "", rootDisk(node)))
    }
    cluster.lifs += LifRec("cluster_mgmt", cluster.adminSvm.name, seed.address, "255.255.255.0", "e0c", first.name, LifRole.cluster_mgmt, Nil)
    seed.interclusterAddresses.zip(cluster.nodes).zipWithIndex foreach { case ((address, node), i) =>
      cluster.lifs += LifRec(s"intercluster_${i + 1}", cluster.adminSvm.name, address, "255.255.255.0", "e0d", node.name, LifRole.intercluster, Nil)
    }
    cluster.nodes.zipWithIndex foreach { case (node, i) =>
      val spares = (0 until seed.disksPerNode) map { k =>
        val disk = new DiskRec(s"NET-${node.number}.${k + 2}", s"/dev/sd${('b' + k % 25).toChar}", seed.diskSize.toBytes, None)
        disk.owner = Some(node.name)
        disk.pool = Some(0)
        disk
      }
      cluster.disks ++= spares
      if (seed.dataAggregateDisks > 0) cluster.createAggregate(CreateAggregateRequest(s"aggr${i + 1}", spares.take(seed.dataAggregateDisks).map(_.name)))
    }
    seed.svms foreach { svm =>
      cluster.createSvm(CreateSvmRequest(svm, "aggr1", s"${svm}_root", NameServerSwitch.file, "c.utf-8", "default", VolumeSecurityStyle.unix, "default"))
      cluster.addSvmAggregates(AddSvmAggregatesRequest(svm, cluster.aggregates.filterNot(_.isRoot).map(_.name)))
    }
    seed.svms.zip(seed.dataAddresses) foreach { case (svm, address) =>
      cluster.enableProtocol(svm, Protocol.nfs)
      cluster.lifs += LifRec(s"${svm}_data", svm, address, "255.255.255.0", "e0e", first.name, LifRole.data, Seq("nfs", "cifs"))
    }
    cluster
  }
}
