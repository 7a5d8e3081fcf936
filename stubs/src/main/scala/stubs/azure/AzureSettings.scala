/*
 * Part of the Azure stand-in (replaces the directory and subscription a real Azure account has):
 * the run's Azure account, read from a HOCON file that bin/start writes on a first start
 * (run/hosts/azure-accounts.conf): the directory (tenant), the subscription, the applications
 * (service principals) that sign in to it with a client id and secret, the resource groups with
 * their virtual networks that exist before the run, and the subscription's regional limits. Also
 * the cloud's catalogue the stand-in answers from: its locations and virtual machine sizes.
 */
package stubs.azure

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

import scala.collection.JavaConverters._

case class AzureApplication(clientId: String, secret: String)

case class SubnetSeed(name: String, addressPrefix: String)

case class VirtualNetworkSeed(name: String, addressPrefixes: Seq[String], subnets: Seq[SubnetSeed])

case class ResourceGroupSeed(name: String, location: String, tags: Map[String, String], virtualNetworks: Seq[VirtualNetworkSeed])

/**
 * limits: per region, the most cores, virtual machines and cores of one size family the
 * subscription may have allocated.
 */
case class AzureSettings(tenant: String, subscription: String, applications: Seq[AzureApplication],
                         resourceGroups: Seq[ResourceGroupSeed], coreLimit: Int = 100, machineLimit: Int = 50)

object AzureSettings {

  /**
   * HOCON:
   *   tenant = "<directory id>", subscription = "<subscription id>"
   *   applications = [{ client-id = "...", secret = "..." }]
   *   resource-groups = [{ name = "...", location = "eastus", tags { key = "value" },
   *     virtual-networks = [{ name = "...", address-prefixes = ["10.0.0.0/16"],
   *       subnets = [{ name = "...", address-prefix = "10.0.0.0/24" }] }] }]
   *   limits { cores = 100, virtual-machines = 50 }   (optional)
   */
  def load(file: File): AzureSettings = {
    val config = ConfigFactory.parseFile(file).resolve()
    def list(c: Config, key: String): Seq[Config] = if (c.hasPath(key)) c.getConfigList(key).asScala else Nil
    def limit(key: String, default: Int) = if (config.hasPath(s"limits.$key")) config.getInt(s"limits.$key") else default
    AzureSettings(
      config.getString("tenant"),
      config.getString("subscription"),
      list(config, "applications").map(a => AzureApplication(a.getString("client-id"), a.getString("secret"))),
      list(config, "resource-groups").map { g =>
        val tags = if (g.hasPath("tags")) g.getConfig("tags").entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped.toString).toMap else Map.empty[String, String]
        ResourceGroupSeed(g.getString("name"), g.getString("location"), tags, list(g, "virtual-networks").map { v =>
          VirtualNetworkSeed(v.getString("name"), v.getStringList("address-prefixes").asScala,
            list(v, "subnets").map(s => SubnetSeed(s.getString("name"), s.getString("address-prefix"))))
        })
      },
      limit("cores", 100),
      limit("virtual-machines", 50))
  }

  /**
   * The public regions: name, display name, longitude, latitude.
   */
  val Locations: Seq[(String, String, String, String)] = Seq(
    ("eastus", "East US", "-79.8164", "37.3719"),
    ("eastus2", "East US 2", "-78.3889", "36.6681"),
    ("centralus", "Central US", "-93.6208", "41.5908"),
    ("northcentralus", "North Central US", "-87.6278", "41.8819"),
    ("southcentralus", "South Central US", "-98.5", "29.4167"),
    ("westus", "West US", "-122.417", "37.783"),
    ("westus2", "West US 2", "-119.852", "47.233"),
    ("northeurope", "North Europe", "-6.2597", "53.3478"),
    ("westeurope", "West Europe", "4.9", "52.3667"),
    ("southeastasia", "Southeast Asia", "103.833", "1.283"),
    ("japaneast", "Japan East", "139.77", "35.68"))

  case class VmSize(name: String, cores: Int, memoryMB: Int, maxDataDisks: Int, maxNics: Int) {
    /** The quota family the size counts against, e.g. standardDSv2Family for Standard_DS4_v2. */
    def family: String = {
      val parts = name.stripPrefix("Standard_").split('_')
      s"standard${parts.head.takeWhile(_.isLetter)}${parts.drop(1).mkString}Family"
    }
  }

  /**
   * The sizes of the DS and DSv2 series, which take premium storage.
   */
  val VmSizes: Seq[VmSize] = Seq(
    VmSize("Standard_DS1", 1, 3584, 4, 1), VmSize("Standard_DS2", 2, 7168, 8, 2), VmSize("Standard_DS3", 4, 14336, 16, 4),
    VmSize("Standard_DS4", 8, 28672, 32, 8), VmSize("Standard_DS11", 2, 14336, 8, 2), VmSize("Standard_DS12", 4, 28672, 16, 4),
    VmSize("Standard_DS13", 8, 57344, 32, 8), VmSize("Standard_DS14", 16, 114688, 64, 8),
    VmSize("Standard_DS1_v2", 1, 3584, 4, 1), VmSize("Standard_DS2_v2", 2, 7168, 8, 2), VmSize("Standard_DS3_v2", 4, 14336, 16, 4),
    VmSize("Standard_DS4_v2", 8, 28672, 32, 8), VmSize("Standard_DS5_v2", 16, 57344, 64, 8),
    VmSize("Standard_DS11_v2", 2, 14336, 8, 2), VmSize("Standard_DS12_v2", 4, 28672, 16, 4),
    VmSize("Standard_DS13_v2", 8, 57344, 32, 8), VmSize("Standard_DS14_v2", 16, 114688, 64, 8))
}
