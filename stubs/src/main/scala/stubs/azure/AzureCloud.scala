/*
 * Part of the Azure stand-in (replaces the resources a real Azure subscription holds): the run's
 * subscription in memory. Resource groups hold virtual networks with subnets, network security
 * groups, network interfaces (private addresses allocated from their subnet: its first four and its
 * last address are reserved), virtual machines (power state, size, tags, the operating-system and
 * data disks as page blobs, network interfaces, a serial console log in the boot diagnostics
 * account), storage accounts (keys, containers, blobs and blob snapshots) and template deployments
 * (see Templates). Every change is checked the way Azure checks it and refused with an AzureError;
 * long-running operations complete within the call and are remembered under an id for polling.
 * Callers hold the cloud's lock (synchronized on it).
 */
package stubs.azure

import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.{Base64, Date, TimeZone, UUID}

import org.apache.commons.net.util.SubnetUtils
import spray.json._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * A refusal as Azure answers it: the HTTP status and the error code and message of its body.
 */
case class AzureError(status: Int, code: String, message: String) extends RuntimeException(s"$code: $message")

object AzureCloud {

  def fail(status: Int, code: String, message: String): Nothing = throw AzureError(status, code, message)

  def invalid(message: String): Nothing = fail(400, "InvalidParameter", message)

  val Gb: Long = 1024L * 1024 * 1024

  /** The size of an operating-system disk made from an image. */
  val OsDiskGb = 40

  /** Azure's time stamps: seven digits of the second's fraction, UTC. */
  def timestamp(millis: Long = System.currentTimeMillis): String = {
    val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    format.setTimeZone(TimeZone.getTimeZone("UTC"))
    format.format(new Date(millis)) + f"${(System.nanoTime / 100) % 10000}%04dZ"
  }

  class Group(val name: String, val location: String, var tags: Map[String, String]) {
    val networks: mutable.LinkedHashMap[String, Network] = mutable.LinkedHashMap()
    val securityGroups: mutable.LinkedHashMap[String, SecurityGroup] = mutable.LinkedHashMap()
    val interfaces: mutable.LinkedHashMap[String, Interface] = mutable.LinkedHashMap()
    val machines: mutable.LinkedHashMap[String, Machine] = mutable.LinkedHashMap()
    val accounts: mutable.LinkedHashMap[String, Account] = mutable.LinkedHashMap()
    val deployments: mutable.LinkedHashMap[String, Deployment] = mutable.LinkedHashMap()
  }

  class Network(val id: String, val name: String, val location: String, val tags: Map[String, String], val prefixes: Seq[String]) {
    val subnets: ArrayBuffer[Subnet] = ArrayBuffer()
  }

  class Subnet(val network: Network, val name: String, val prefix: String) {
    def id: String = s"${network.id}/subnets/$name"

    /** The addresses Azure hands out: all but the first four and the last. */
    def usable: Seq[String] = {
      val all = inclusive(prefix).getInfo.getAllAddresses.toSeq
      all.slice(4, all.length - 1)
    }
  }

  private def inclusive(prefix: String) = { val u = new SubnetUtils(prefix); u.setInclusiveHostCount(true); u }

  def inRange(prefix: String, address: String): Boolean = inclusive(prefix).getInfo.isInRange(address)

  class SecurityGroup(val id: String, val name: String, val location: String, val tags: Map[String, String], val rules: JsArray)

  class IpConfiguration(val name: String, val subnet: Subnet, var address: String, var method: String, val primary: Boolean)

  class Interface(val id: String, val name: String, val location: String, val ipConfigurations: Seq[IpConfiguration],
                  val securityGroupId: Option[String], val primary: Boolean) {
    var machineId: Option[String] = None
  }

  class DataDisk(val name: String, val lun: Int, val sizeGb: Int, val uri: String, val createOption: String, val caching: String)

  class Machine(val id: String, val name: String, val location: String, var tags: Map[String, String], var size: String,
                val plan: Option[JsValue], val image: JsValue, val osDiskName: String, val osDiskUri: String,
                val computerName: String, val adminUser: String, val diagnostics: Option[String]) {
    val vmId: String = UUID.randomUUID.toString
    val dataDisks: ArrayBuffer[DataDisk] = ArrayBuffer()
    var interfaces: Seq[(String, Boolean)] = Nil
    /** running, stopped or deallocated */
    var power = "running"
    var startedAt: Long = System.currentTimeMillis
  }

  class Blob(val name: String, var bytes: Long, var content: Array[Byte]) {
    val snapshots: ArrayBuffer[String] = ArrayBuffer()
    /** the machine whose disk the blob is (a lease that keeps it from deletion) */
    var lease: Option[String] = None
  }

  class Account(val id: String, val name: String, val location: String, val tags: Map[String, String], val sku: String,
                val encrypted: Boolean, val created: String) {
    private def key = { val bytes = new Array[Byte](64); new SecureRandom().nextBytes(bytes); Base64.getEncoder.encodeToString(bytes) }
    val keys: Seq[String] = Seq(key, key)
    val containers: mutable.LinkedHashMap[String, mutable.LinkedHashMap[String, Blob]] = mutable.LinkedHashMap()
  }

  case class Operation(target: String, resourceType: String, status: String, statusCode: String, error: Option[AzureError])

  class Deployment(val id: String, val name: String, val parameters: Seq[(String, String, Option[String])]) {
    var state = "Running"
    var timestamp: String = AzureCloud.timestamp()
    var outputs: Map[String, JsValue] = Map.empty
    val operations: ArrayBuffer[Operation] = ArrayBuffer()
  }

  /** The group name in a resource id, e.g. "rg1" in /subscriptions/s/resourceGroups/rg1/providers/... */
  def groupOf(id: String): String = id.split('/').dropWhile(!_.equalsIgnoreCase("resourceGroups")).drop(1).headOption.getOrElse("")

  def nameOf(id: String): String = id.split('/').last
}

import stubs.azure.AzureCloud._

/**
 * accountCreated: told the name of each new storage account, whose blob host then has to resolve.
 */
class AzureCloud(val settings: AzureSettings, accountCreated: String => Unit = _ => ()) {

  val subscription: String = settings.subscription
  val groups: mutable.LinkedHashMap[String, Group] = mutable.LinkedHashMap()
  /** long-running operations by id: the status they ended with */
  val operations: mutable.Map[String, Operation] = mutable.Map()

  settings.resourceGroups foreach { seed =>
    val group = createGroup(seed.name, seed.location, seed.tags)
    seed.virtualNetworks foreach { v =>
      val network = new Network(resourceId(group, "Microsoft.Network/virtualNetworks", v.name), v.name, seed.location, Map.empty, v.addressPrefixes)
      v.subnets foreach { s =>
        require(v.addressPrefixes.exists(p => inRange(p, new SubnetUtils(s.addressPrefix).getInfo.getNetworkAddress)),
          s"Subnet ${s.name} (${s.addressPrefix}) is not in the address space of ${v.name}")
        network.subnets += new Subnet(network, s.name, s.addressPrefix)
      }
      group.networks(v.name.toLowerCase) = network
    }
  }

  def resourceId(group: Group, resourceType: String, name: String): String =
    s"/subscriptions/$subscription/resourceGroups/${group.name}/providers/$resourceType/$name"

  /**
   * The operation is recorded already finished, as Succeeded or Failed, so polling never sees an
   * operation still in progress, as it can on Azure.
   */
  def operation(target: String, resourceType: String, error: Option[AzureError] = None, statusCode: String = "OK"): String = {
    val id = UUID.randomUUID.toString
    operations(id) = Operation(target, resourceType, if (error.isEmpty) "Succeeded" else "Failed", statusCode, error)
    id
  }

  // <editor-fold desc="Resource groups">

  def group(name: String): Group = groups.getOrElse(name.toLowerCase, fail(404, "ResourceGroupNotFound", s"Resource group '$name' could not be found."))

  def createGroup(name: String, location: String, tags: Map[String, String]): Group = {
    if (!name.matches("[-\\w._()]{1,90}") || name.endsWith(".")) invalid(s"Resource group name '$name' is invalid.")
    this.location(location)
    groups.get(name.toLowerCase) match {
      case Some(existing) if !existing.location.equalsIgnoreCase(location) =>
        fail(409, "InvalidResourceGroupLocation", s"Invalid resource group location '$location'. The Resource group already exists in location '${existing.location}'.")
      case Some(existing) => existing.tags = tags; existing
      case None =>
        if (tags.size > 15) invalid("The resource group has more than 15 tags.")
        val created = new Group(name, location.toLowerCase, tags)
        groups(name.toLowerCase) = created
        created
    }
  }

  def location(name: String): String =
    AzureSettings.Locations.find(_._1.equalsIgnoreCase(name)).map(_._1)
      .getOrElse(fail(400, "LocationNotAvailableForResourceGroup", s"The provided location '$name' is not available for resource group."))

  /**
   * Deletes the group and everything in it; refused while resources of other groups use its
   * security groups or subnets.
   */
  def deleteGroup(name: String): Unit = {
    val g = group(name)
    val others = groups.values.filterNot(_ eq g).flatMap(_.interfaces.values).toSeq
    g.securityGroups.values.find(sg => others.exists(_.securityGroupId.exists(_.equalsIgnoreCase(sg.id)))) foreach { sg =>
      fail(400, "InUseNetworkSecurityGroupCannotBeDeleted", s"Network security group ${sg.id} cannot be deleted because it is in use by network interfaces of other resource groups.")
    }
    g.networks.values.flatMap(_.subnets).find(s => others.exists(_.ipConfigurations.exists(_.subnet eq s))) foreach { s =>
      fail(400, "InUseSubnetCannotBeDeleted", s"Subnet ${s.name} is in use by network interfaces of other resource groups and cannot be deleted.")
    }
    g.machines.values foreach { m => console(m, "Deleted") }
    g.accounts.values.flatMap(_.containers.values).flatMap(_.values) foreach (_.lease = None)
    groups -= name.toLowerCase
  }

  // </editor-fold>

  // <editor-fold desc="Networks">

  def networks: Seq[Network] = groups.values.flatMap(_.networks.values).toSeq

  def subnets: Seq[Subnet] = networks.flatMap(_.subnets)

  def securityGroups: Seq[SecurityGroup] = groups.values.flatMap(_.securityGroups.values).toSeq

  def interfaces: Seq[Interface] = groups.values.flatMap(_.interfaces.values).toSeq

  def machines: Seq[Machine] = groups.values.flatMap(_.machines.values).toSeq

  def accounts: Seq[Account] = groups.values.flatMap(_.accounts.values).toSeq

  def network(id: String): Network = networks.find(_.id.equalsIgnoreCase(id)).getOrElse(notFound("Microsoft.Network/virtualNetworks", id))

  def subnet(id: String): Subnet = subnets.find(_.id.equalsIgnoreCase(id)).getOrElse(notFound("Microsoft.Network/virtualNetworks/subnets", id))

  def securityGroup(id: String): SecurityGroup = securityGroups.find(_.id.equalsIgnoreCase(id)).getOrElse(notFound("Microsoft.Network/networkSecurityGroups", id))

  def interface(id: String): Interface = interfaces.find(_.id.equalsIgnoreCase(id)).getOrElse(notFound("Microsoft.Network/networkInterfaces", id))

  def notFound(resourceType: String, id: String): Nothing =
    fail(404, "ResourceNotFound", s"The Resource '$resourceType/${nameOf(id)}' under resource group '${groupOf(id)}' was not found.")

  def configurationsIn(subnet: Subnet): Seq[(Interface, IpConfiguration)] =
    for (i <- interfaces; c <- i.ipConfigurations if c.subnet eq subnet) yield (i, c)

  /** the addresses given out so far: a dynamic address is given out once, so a new machine never takes a deleted one's */
  private val givenOut = mutable.Set[String]()

  /**
   * An address that has been given out, whether dynamic or static, is never chosen again, even
   * after its interface is gone. Azure can hand a released dynamic address to a new interface.
   */
  private def freeAddress(subnet: Subnet): String = {
    val used = configurationsIn(subnet).map(_._2.address).toSet
    subnet.usable.find(a => !used(a) && !givenOut(a)).getOrElse(fail(400, "SubnetIsFull",
      s"Subnet ${subnet.name} with address prefix ${subnet.prefix} does not have enough capacity for 1 IP addresses."))
  }

  def createSecurityGroup(group: Group, name: String, location: String, tags: Map[String, String], rules: JsArray): SecurityGroup = {
    val id = resourceId(group, "Microsoft.Network/networkSecurityGroups", name)
    val sg = new SecurityGroup(id, name, this.location(location), tags, rules)
    group.securityGroups(name.toLowerCase) = sg
    sg
  }

  /**
   * configurations: name, subnet id, allocation method (Static takes the address given), address.
   */
  def createInterface(group: Group, name: String, location: String, configurations: Seq[(String, String, String, Option[String])],
                      securityGroupId: Option[String], primary: Boolean): Interface = {
    if (configurations.isEmpty) invalid(s"Network interface $name has no IP configuration.")
    securityGroupId foreach securityGroup
    // An existing interface of that name is returned unchanged and the new configurations are
    // ignored, whereas Azure's PUT updates the existing resource.
    group.interfaces.get(name.toLowerCase) foreach { existing => return existing }
    val configs = configurations.zipWithIndex.map { case ((configName, subnetId, method, address), i) =>
      val s = subnet(subnetId)
      if (!s.network.location.equalsIgnoreCase(location))
        invalid(s"Subnet ${s.name} is in location ${s.network.location}, the network interface $name in $location.")
      val chosen = (method.toLowerCase, address) match {
        case ("static", Some(a)) =>
          if (!s.usable.contains(a)) fail(400, "PrivateIPAddressNotInSubnet", s"Private static IP address $a does not belong to the range of subnet prefix ${s.prefix}.")
          if (configurationsIn(s).exists(_._2.address == a)) fail(400, "PrivateIPAddressInUse", s"IP configuration $configName is using the private IP address $a which is already allocated to another resource.")
          a
        case ("static", None) => invalid(s"IP configuration $configName has a static allocation method but no private IP address.")
        case ("dynamic", _) => freeAddress(s)
        case _ => invalid(s"Private IP allocation method $method is not Static or Dynamic.")
      }
      givenOut += chosen
      new IpConfiguration(configName, s, chosen, if (method.equalsIgnoreCase("static")) "Static" else "Dynamic", i == 0)
    }
    val nic = new Interface(resourceId(group, "Microsoft.Network/networkInterfaces", name), name, this.location(location), configs, securityGroupId, primary)
    group.interfaces(name.toLowerCase) = nic
    nic
  }

  // </editor-fold>

  // <editor-fold desc="Storage accounts and blobs">

  def account(name: String): Account = accounts.find(_.name == name)
    .getOrElse(fail(404, "StorageAccountNotFound", s"The storage account '$name' was not found."))

  /**
   * Only the accounts of this cloud are checked for a clash, while Azure storage account names
   * must be unique across all subscriptions.
   */
  def nameAvailable(name: String): Option[(String, String)] =
    if (!name.matches("[a-z0-9]{3,24}")) Some("AccountNameInvalid" -> s"$name is not a valid storage account name. Storage account name must be between 3 and 24 characters in length and use numbers and lower-case letters only.")
    else if (accounts.exists(_.name == name)) Some("AlreadyExists" -> s"The storage account named $name is already taken.")
    else None

  def createAccount(group: Group, name: String, location: String, tags: Map[String, String], sku: String, encrypted: Boolean): Account = {
    // An existing account of that name in the group is returned as it is, so its tags, sku and
    // encryption are not updated as Azure would update them on a repeated create.
    group.accounts.get(name) foreach { existing => return existing }
    nameAvailable(name) foreach {
      case ("AlreadyExists", message) => fail(409, "StorageAccountAlreadyTaken", message)
      case (_, message) => fail(400, "AccountNameInvalid", message)
    }
    if (!Seq("Standard_LRS", "Standard_GRS", "Standard_RAGRS", "Standard_ZRS", "Premium_LRS").contains(sku))
      invalid(s"The sku name '$sku' is not valid.")
    val account = new Account(resourceId(group, "Microsoft.Storage/storageAccounts", name), name, this.location(location), tags, sku, encrypted, timestamp())
    group.accounts(name) = account
    accountCreated(name)
    account
  }

  /** The account, container and blob of a blob address such as http://acct.blob.core.windows.net/vhds/a.vhd */
  def blobAddress(uri: String): (Account, String, String) = {
    val parsed = scala.util.Try(new java.net.URI(uri)).getOrElse(invalid(s"Blob address $uri is not valid."))
    val host = Option(parsed.getHost).getOrElse("")
    if (!host.endsWith(".blob.core.windows.net")) invalid(s"Blob address $uri is not a blob service address.")
    val path = parsed.getPath.split('/').filter(_.nonEmpty)
    if (path.length < 2) invalid(s"Blob address $uri names no container and blob.")
    (account(host.stripSuffix(".blob.core.windows.net")), path.head, path.tail.mkString("/"))
  }

  def container(account: Account, name: String): mutable.LinkedHashMap[String, Blob] =
    account.containers.getOrElse(name, fail(404, "ContainerNotFound", "The specified container does not exist."))

  def blob(account: Account, containerName: String, name: String): Blob =
    container(account, containerName).getOrElse(name, fail(404, "BlobNotFound", "The specified blob does not exist."))

  /** A page blob of this size at the address, made for a machine's disk. */
  private def newDiskBlob(uri: String, sizeGb: Int, machine: Machine): Unit = {
    val (account, containerName, name) = blobAddress(uri)
    val blobs = account.containers.getOrElseUpdate(containerName, mutable.LinkedHashMap())
    if (blobs.contains(name)) fail(409, "VhdAlreadyExists", s"Blob $uri already exists. Please provide a different blob URI to create a new blank data disk.")
    // The blob reports the full disk size in bytes, but its content stays empty, unlike an Azure
    // page blob, whose unwritten pages read back as zeros.
    val blob = new Blob(name, sizeGb * Gb, Array.emptyByteArray)
    blob.lease = Some(machine.vmId)
    blobs(name) = blob
  }

  def snapshot(blob: Blob): String = {
    val at = timestamp()
    blob.snapshots += at
    at
  }

  def deleteBlob(account: Account, containerName: String, name: String, withSnapshots: Boolean): Unit = {
    val b = blob(account, containerName, name)
    if (b.lease.isDefined) fail(412, "LeaseIdMissing", "There is currently a lease on the blob and no lease ID was specified in the request.")
    if (b.snapshots.nonEmpty && !withSnapshots) fail(409, "SnapshotsPresent", "This operation is not permitted because the blob has snapshots.")
    container(account, containerName) -= name
  }

  // </editor-fold>

  // <editor-fold desc="Virtual machines">

  def machine(group: Group, name: String): Machine = group.machines.getOrElse(name.toLowerCase,
    fail(404, "ResourceNotFound", s"The Resource 'Microsoft.Compute/virtualMachines/$name' under resource group '${group.name}' was not found."))

  def size(name: String): AzureSettings.VmSize = AzureSettings.VmSizes.find(_.name.equalsIgnoreCase(name))
    .getOrElse(invalid(s"The value $name provided for the VM size is not valid."))

  /** The machine whose network interface has this private address. */
  def machineAt(address: String): Option[Machine] = machines.find(m => m.interfaces.exists { case (id, _) =>
    interfaces.find(_.id.equalsIgnoreCase(id)).exists(_.ipConfigurations.exists(_.address == address))
  })

  /** Allocated cores, machines and cores per size family in a region (deallocated machines hold none). */
  def usage(location: String): Seq[(String, String, Int, Int)] = {
    val allocated = machines.filter(m => m.location.equalsIgnoreCase(location) && m.power != "deallocated")
    val families = AzureSettings.VmSizes.map(_.family).distinct
    // Each size family's limit is the same settings.coreLimit as the regional total, where Azure
    // keeps a separate quota for each family.
    Seq(("cores", "Total Regional Cores", allocated.map(m => size(m.size).cores).sum, settings.coreLimit),
      ("virtualMachines", "Virtual Machines", allocated.size, settings.machineLimit)) ++
      families.map(f => (f, s"Standard ${f.stripPrefix("standard").stripSuffix("Family")} Family Cores",
        allocated.filter(m => size(m.size).family == f).map(m => size(m.size).cores).sum, settings.coreLimit))
  }

  private def checkQuota(location: String, vmSize: AzureSettings.VmSize, adding: Int): Unit =
    usage(location) foreach { case (name, _, current, limit) =>
      val needed = if (name == "virtualMachines") 1 else if (name == "cores" || name == vmSize.family) vmSize.cores else 0
      if (adding > 0 && needed > 0 && current + needed > limit)
        fail(409, "OperationNotAllowed", s"Operation results in exceeding quota limits of $name. Maximum allowed: $limit, Current in use: $current, Additional requested: $needed.")
    }

  def createMachine(group: Group, name: String, location: String, tags: Map[String, String], vmSize: String, plan: Option[JsValue],
                    image: JsValue, osDisk: (String, String), dataDisks: Seq[DataDisk], nics: Seq[(String, Boolean)],
                    diagnostics: Option[String], computerName: String, adminUser: String): Machine = {
    // A machine that already exists is returned unchanged and every other argument is ignored,
    // unlike Azure, where a PUT on an existing machine updates it.
    group.machines.get(name.toLowerCase) foreach { existing => return existing }
    val s = size(vmSize)
    val loc = this.location(location)
    if (nics.isEmpty) invalid(s"Virtual machine $name has no network interface.")
    if (nics.size > s.maxNics) invalid(s"The number of network interfaces (${nics.size}) exceeds the maximum of ${s.maxNics} for VM size ${s.name}.")
    if (nics.size > 1 && nics.count(_._2) != 1) invalid(s"Virtual machine $name must have exactly one primary network interface.")
    nics foreach { case (id, _) =>
      val nic = interface(id)
      nic.machineId.filterNot(_.equalsIgnoreCase(resourceId(group, "Microsoft.Compute/virtualMachines", name))) foreach { other =>
        fail(400, "NicInUse", s"Network interface ${nic.id} is used by existing VM $other.")
      }
    }
    checkQuota(loc, s, 1)
    checkDisks(s, dataDisks)
    diagnostics foreach diagnosticsAccount
    val m = new Machine(resourceId(group, "Microsoft.Compute/virtualMachines", name), name, loc, tags, s.name, plan, image,
      osDisk._1, osDisk._2, computerName, adminUser, diagnostics)
    newDiskBlob(osDisk._2, OsDiskGb, m)
    dataDisks foreach (d => attachDisk(m, d))
    m.interfaces = nics
    nics foreach { case (id, _) => interface(id).machineId = Some(m.id) }
    group.machines(name.toLowerCase) = m
    console(m, s"Booted ${imageName(m)} on ${m.size}")
    m
  }

  private def imageName(m: Machine): String = m.image match {
    case JsObject(fields) => Seq("publisher", "offer", "sku", "version").flatMap(fields.get).map { case JsString(v) => v; case v => v.toString }.mkString(":")
    case _ => "image"
  }

  private def checkDisks(vmSize: AzureSettings.VmSize, disks: Seq[DataDisk]): Unit = {
    if (disks.size > vmSize.maxDataDisks) fail(409, "OperationNotAllowed",
      s"The maximum number of data disks allowed to be attached to a VM of this size is ${vmSize.maxDataDisks}.")
    disks.groupBy(_.lun).find(_._2.size > 1) foreach { case (lun, _) => invalid(s"Disk LUNs must be unique: LUN $lun is used by more than one disk.") }
    disks.groupBy(_.name.toLowerCase).find(_._2.size > 1) foreach { case (n, _) => invalid(s"Disk names must be unique: $n is used by more than one disk.") }
    disks foreach { d =>
      if (d.lun < 0 || d.lun > 63) invalid(s"LUN ${d.lun} of disk ${d.name} is not between 0 and 63.")
      if (d.sizeGb < 1 || d.sizeGb > 1023) invalid(s"The disk size ${d.sizeGb} GB of disk ${d.name} is not between 1 and 1023 GB.")
    }
  }

  private def attachDisk(m: Machine, d: DataDisk): Unit = {
    d.createOption.toLowerCase match {
      case "empty" => newDiskBlob(d.uri, d.sizeGb, m)
      case "attach" =>
        val (account, containerName, name) = blobAddress(d.uri)
        val b = blob(account, containerName, name)
        if (b.lease.exists(_ != m.vmId)) fail(409, "AttachDiskWhileBeingDetached", s"Blob ${d.uri} is already in use by another virtual machine.")
        b.lease = Some(m.vmId)
      case other => invalid(s"The create option $other of disk ${d.name} is not supported.")
    }
    m.dataDisks += d
  }

  /**
   * The whole machine document sent back (tags, size, data disks and network interfaces change;
   * the rest must stay).
   */
  def updateMachine(m: Machine, tags: Map[String, String], vmSize: String, disks: Seq[DataDisk], nics: Seq[(String, Boolean)]): Unit = {
    val s = size(vmSize)
    checkDisks(s, disks)
    if (nics.size > s.maxNics) invalid(s"The number of network interfaces (${nics.size}) exceeds the maximum of ${s.maxNics} for VM size ${s.name}.")
    nics.filterNot(n => m.interfaces.exists(_._1.equalsIgnoreCase(n._1))) foreach { case (id, _) =>
      if (m.power == "running") fail(409, "OperationNotAllowed", "Network interfaces can be added to a virtual machine only while it is deallocated or stopped.")
      interface(id).machineId.foreach(other => fail(400, "NicInUse", s"Network interface $id is used by existing VM $other."))
    }
    if (tags.size > 15) invalid("The virtual machine has more than 15 tags.")
    if (!s.name.equalsIgnoreCase(m.size)) checkQuota(m.location, s, s.cores - size(m.size).cores)
    val removed = m.dataDisks.filterNot(d => disks.exists(_.name.equalsIgnoreCase(d.name)))
    val added = disks.filterNot(d => m.dataDisks.exists(_.name.equalsIgnoreCase(d.name)))
    added.find(d => m.dataDisks.exists(e => e.lun == d.lun && !removed.contains(e))) foreach { d =>
      invalid(s"Disk ${d.name} uses LUN ${d.lun}, which another disk of the virtual machine uses.")
    }
    removed foreach { d =>
      scala.util.Try(blobAddress(d.uri)).toOption.flatMap { case (a, c, n) => a.containers.get(c).flatMap(_.get(n)) }.foreach(_.lease = None)
      m.dataDisks -= d
    }
    added foreach (d => attachDisk(m, d))
    m.interfaces = nics
    nics foreach { case (id, _) => interface(id).machineId = Some(m.id) }
    m.tags = tags
    if (!s.name.equalsIgnoreCase(m.size)) console(m, s"Resized from ${m.size} to ${s.name}")
    m.size = s.name
  }

  /** start, powerOff or deallocate */
  def power(m: Machine, action: String): Unit = action.toLowerCase match {
    case "start" =>
      if (m.power != "running") {
        if (m.power == "deallocated") checkQuota(m.location, size(m.size), 1)
        m.power = "running"
        m.startedAt = System.currentTimeMillis
        console(m, s"Booted ${imageName(m)} on ${m.size}")
      }
    case "poweroff" =>
      if (m.power == "running") { m.power = "stopped"; console(m, "Powered off") }
    case "deallocate" =>
      if (m.power != "deallocated") { if (m.power == "running") console(m, "Powered off"); m.power = "deallocated" }
    case other => fail(404, "InvalidResourceType", s"The resource type 'virtualMachines/$other' could not be found.")
  }

  // </editor-fold>

  // <editor-fold desc="Boot diagnostics">

  private def diagnosticsAccount(storageUri: String): Account = {
    val host = scala.util.Try(new java.net.URI(storageUri).getHost).toOption.flatMap(Option(_)).getOrElse("")
    if (!host.endsWith(".blob.core.windows.net")) invalid(s"The boot diagnostics storage URI $storageUri is not a blob service address.")
    account(host.stripSuffix(".blob.core.windows.net"))
  }

  /** The container and blob of a machine's serial console log in its boot diagnostics account. */
  def consoleLog(m: Machine): (String, String) =
    (s"bootdiagnostics-${m.name.toLowerCase.filter(_.isLetterOrDigit).take(9)}-${m.vmId}", s"${m.name}.${m.vmId}.serialconsole.log")

  /** A line in the machine's serial console log (when it keeps boot diagnostics). */
  def console(m: Machine, line: String): Unit = m.diagnostics.flatMap(uri => scala.util.Try(diagnosticsAccount(uri)).toOption) foreach { account =>
    val (containerName, name) = consoleLog(m)
    val blobs = account.containers.getOrElseUpdate(containerName, mutable.LinkedHashMap())
    val log = blobs.getOrElseUpdate(name, new Blob(name, 0, Array.emptyByteArray))
    // Each line is appended by copying the whole content into a new array, and the text comes from
    // the calls here (create, resize, power changes, deletion), not from the machine's own serial
    // output as on Azure.
    log.content = log.content ++ s"[${timestamp()}] ${m.computerName}: $line\n".getBytes(UTF_8)
    log.bytes = log.content.length
  }

  // </editor-fold>
}
