/*
 * Stand-in for the state AWS keeps behind the simplicator's AWS service (EC2, EBS, VPC, KMS, IAM,
 * STS, Cognito Identity): what the calls create lives here, in memory, per account and region, and
 * every answer is computed from it. Part of AwsStandIn (see there); it commands no machine.
 * Accounts: a long-term access key belongs to the account derived from it; temporary keys issued
 * for a Cognito identity belong to the account of the identity's pool. Each region of an account
 * is seeded on first use the way AWS seeds a new account: a default VPC (172.31.0.0/16 unless the
 * setting aws.standin.default-vpc-cidr names another /16) with one default /20 subnet per
 * availability zone, its main route table, DHCP options and default security group, plus one key
 * pair and the AWS-managed EBS key; the VPC also has a second route table (Name local, routing
 * within the VPC only, associated with no subnet). Private addresses are given out once across the
 * whole stand-in (every default VPC has the same block), so a host reached by address (a storage
 * cluster, a connectivity probe) is one instance.
 */
package stubs.aws

import java.security.{MessageDigest, SecureRandom}
import java.util.UUID
import java.util.regex.Pattern

import com.amazonaws.regions.Regions
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages.{InstanceState, StackEvent, StackStatus, VolumeState, VolumeType}
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorBadRequestException, SimplicatorException}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * AWS service errors, worded as the AWS SDK words an AmazonServiceException, so the program sees
 * what it would see from AWS: 401/403 reach the client as SimplicatorAuthenticationException, 400
 * as SimplicatorBadRequestException, anything else as SimplicatorException.
 */
object AwsErrors {
  def apply(service: String, status: Int, code: String, message: String): SimplicatorException = {
    val text = s"$message (Service: $service; Status Code: $status; Error Code: $code; Request ID: ${UUID.randomUUID})"
    status match {
      case 401 | 403 => SimplicatorAuthenticationException(text)
      case 400 | 404 => SimplicatorBadRequestException(text)
      case _ => SimplicatorException(text)
    }
  }

  def ec2(code: String, message: String): SimplicatorException = apply("AmazonEC2", 400, code, message)

  def cloudFormation(message: String): SimplicatorException = apply("AmazonCloudFormation", 400, "ValidationError", message)
}

object Ids {
  private val random = new SecureRandom

  private def chars(alphabet: String, n: Int): String = Seq.fill(n)(alphabet.charAt(random.nextInt(alphabet.length))).mkString

  /** An EC2 resource id such as i-0a1b2c3d4e5f60718. */
  def ec2(prefix: String): String = s"$prefix-${chars("0123456789abcdef", 17)}"

  def upper(n: Int): String = chars("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", n)

  def secret(n: Int): String = chars("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", n)

  /** The 12-digit account id a long-term access key belongs to. */
  def accountOf(accessKey: String): String = {
    val digest = MessageDigest.getInstance("SHA-1").digest(accessKey.getBytes("UTF-8"))
    (BigInt(1, digest) mod BigInt("1000000000000")).toString.reverse.padTo(12, '0').reverse
  }
}

/**
 * Filters as EC2's describe calls read them: tag:K, tag-key and tag-value on the tags, any other
 * name on the resource's own attributes (an unknown name is refused as AWS refuses it); values may
 * hold the * and ? wildcards.
 */
object Filters {
  def glob(pattern: String): String => Boolean = {
    val regex = Pattern.compile(pattern.split("((?<=[*?])|(?=[*?]))").map {
      case "*" => ".*"
      case "?" => "."
      case s => Pattern.quote(s)
    }.mkString)
    value => regex.matcher(value).matches()
  }

  def matches(filter: Filter, resource: Taggable): Boolean = {
    val wanted = glob(filter.value)
    filter.key match {
      case key if key.startsWith("tag:") => resource.tags.get(key.stripPrefix("tag:")).exists(wanted)
      case "tag-key" => resource.tags.keys.exists(wanted)
      case "tag-value" => resource.tags.values.exists(wanted)
      case key => resource.attributes.getOrElse(key,
        throw AwsErrors.ec2("InvalidParameterValue", s"The filter '$key' is invalid")).exists(wanted)
    }
  }
}

/** An EC2 resource that carries tags and can be filtered. */
trait Taggable {
  def id: String

  def resourceType: String

  var tags: Map[String, String] = Map.empty

  /** The filter names the resource answers to, with its values for each. */
  def attributes: Map[String, Seq[String]]
}

case class Ipv4Block(cidr: String) {
  private val Array(address, prefixText) = cidr.split('/')
  val prefix: Int = prefixText.toInt
  val base: Long = address.split('.').foldLeft(0L)((acc, part) => acc * 256 + part.toInt)
  val size: Long = 1L << (32 - prefix)

  def address(offset: Long): String = {
    val n = base + offset
    Seq(24, 16, 8, 0).map(shift => (n >> shift) & 255).mkString(".")
  }

  def contains(ip: String): Boolean = {
    val n = ip.split('.').foldLeft(0L)((acc, part) => acc * 256 + part.toInt)
    n >= base && n < base + size
  }
}

class Vpc(val id: String, val cidr: String, val dhcpOptionsId: String, val tenancy: String, val isDefault: Boolean) extends Taggable {
  val resourceType = "vpc"

  def attributes = Map("vpc-id" -> Seq(id), "cidr" -> Seq(cidr), "cidr-block" -> Seq(cidr), "isDefault" -> Seq(isDefault.toString),
    "dhcp-options-id" -> Seq(dhcpOptionsId), "state" -> Seq("available"))
}

class Subnet(val id: String, val vpcId: String, val cidr: String, val availabilityZone: String, val defaultForAz: Boolean) extends Taggable {
  val resourceType = "subnet"
  val block = Ipv4Block(cidr)

  def attributes = Map("subnet-id" -> Seq(id), "vpc-id" -> Seq(vpcId), "cidr" -> Seq(cidr), "cidr-block" -> Seq(cidr),
    "availability-zone" -> Seq(availabilityZone), "default-for-az" -> Seq(defaultForAz.toString), "state" -> Seq("available"))
}

class RouteEntry(val destination: String, val target: String, val instanceId: Option[String])

class RouteTable(val id: String, val vpcId: String, val main: Boolean) extends Taggable {
  val resourceType = "route-table"
  val associations = ListBuffer[String]()
  val routes = ListBuffer[RouteEntry]()

  def attributes = Map("route-table-id" -> Seq(id), "vpc-id" -> Seq(vpcId), "association.main" -> Seq(main.toString),
    "association.subnet-id" -> associations.toList, "route.destination-cidr-block" -> routes.map(_.destination).toList,
    "route.instance-id" -> routes.flatMap(_.instanceId).toList)
}

/**
 * One rule of a security group: the protocol ("-1" for all, ports then -1), the port range and
 * the peer, a CIDR block or a security group id.
 */
case class SgRule(protocol: String, fromPort: Int, toPort: Int, peer: String) {
  def duplicate(ingress: Boolean): SimplicatorException = AwsErrors.ec2("InvalidPermission.Duplicate",
    s"""the specified rule "peer: $peer, ${protocol.toUpperCase}, from port: $fromPort, to port: $toPort, ALLOW" already exists""" +
      (if (ingress) "" else " (egress)"))
}

object SgRule {
  def normalized(protocol: String, fromPort: Int, toPort: Int, peer: String): SgRule = {
    val name = protocol.toLowerCase match {
      case "6" => "tcp"
      case "17" => "udp"
      case "1" => "icmp"
      case "all" | "-1" => "-1"
      case other => other
    }
    if (name == "-1") SgRule(name, -1, -1, peer) else SgRule(name, fromPort, toPort, peer)
  }
}

class SecurityGroup(val id: String, val name: String, val description: String, val vpcId: String) extends Taggable {
  val resourceType = "security-group"
  val ingress = mutable.LinkedHashSet[SgRule]()
  val egress = mutable.LinkedHashSet[SgRule](SgRule("-1", -1, -1, "0.0.0.0/0"))

  def attributes = Map("group-id" -> Seq(id), "group-name" -> Seq(name), "description" -> Seq(description), "vpc-id" -> Seq(vpcId),
    "ip-permission.cidr" -> ingress.map(_.peer).toList, "egress.ip-permission.cidr" -> egress.map(_.peer).toList)
}

class NetworkInterface(val id: String, val subnet: Subnet, val primaryIp: String, val description: String) extends Taggable {
  val resourceType = "network-interface"
  val secondaryIps = ListBuffer[String]()
  var groups: Seq[String] = Nil
  /** The instance and device index it is attached at, and whether it goes with the instance. */
  var attachment: Option[(String, Int, Boolean)] = None

  def ips: Seq[String] = primaryIp +: secondaryIps.toList

  def attributes = Map("network-interface-id" -> Seq(id), "subnet-id" -> Seq(subnet.id), "vpc-id" -> Seq(subnet.vpcId),
    "availability-zone" -> Seq(subnet.availabilityZone), "private-ip-address" -> ips, "addresses.private-ip-address" -> ips,
    "group-id" -> groups, "attachment.instance-id" -> attachment.map(_._1).toList,
    "attachment.device-index" -> attachment.map(_._2.toString).toList, "description" -> Seq(description),
    "status" -> Seq(if (attachment.isDefined) "in-use" else "available"))
}

class Instance(val id: String, var instanceType: String, val imageId: String, val subnet: Subnet, val keyName: Option[String],
               val tenancy: String, val launchTime: Long) extends Taggable {
  val resourceType = "instance"
  var state: InstanceState.Value = InstanceState.running
  /** When the instance last started running. */
  var startedAt: Long = launchTime
  var terminatedAt: Option[Long] = None
  var disableApiTermination = false
  var instanceProfileArn: Option[String] = None
  val consoleLog = ListBuffer[String]()
  /** Filled by the region: the interfaces and volumes attached to the instance. */
  var interfaces: () => Seq[NetworkInterface] = () => Nil
  var devices: () => Seq[String] = () => Nil

  def primaryInterface: Option[NetworkInterface] = interfaces().find(_.attachment.exists(_._2 == 0))

  def privateIp: String = primaryInterface.map(_.primaryIp).getOrElse("")

  def groups: Seq[String] = interfaces().flatMap(_.groups).distinct

  def log(line: String): Unit = consoleLog += s"[${new java.util.Date}] $line"

  def attributes = Map("instance-id" -> Seq(id), "instance-type" -> Seq(instanceType), "image-id" -> Seq(imageId),
    "vpc-id" -> Seq(subnet.vpcId), "subnet-id" -> Seq(subnet.id), "availability-zone" -> Seq(subnet.availabilityZone),
    "instance-state-name" -> Seq(state.toString), "private-ip-address" -> Seq(privateIp), "key-name" -> keyName.toList,
    "instance.group-id" -> groups, "group-id" -> groups, "tenancy" -> Seq(tenancy),
    "network-interface.network-interface-id" -> interfaces().map(_.id), "block-device-mapping.device-name" -> devices())
}

/** Where a volume is attached, and whether it goes when the instance is terminated. */
case class Attachment(instanceId: String, device: String, deleteOnTermination: Boolean)

class Volume(val id: String, val volumeType: VolumeType.Value, val sizeGiB: Int, val availabilityZone: String,
             val encrypted: Boolean, val kmsKeyId: Option[String], val snapshotId: Option[String]) extends Taggable {
  val resourceType = "volume"
  var attachment: Option[Attachment] = None
  var autoEnableIO = false

  def state: VolumeState.Value = if (attachment.isDefined) VolumeState.`in-use` else VolumeState.available

  def attributes = Map("volume-id" -> Seq(id), "volume-type" -> Seq(volumeType.toString), "size" -> Seq(sizeGiB.toString),
    "availability-zone" -> Seq(availabilityZone), "encrypted" -> Seq(encrypted.toString), "status" -> Seq(state.toString),
    "attachment.instance-id" -> attachment.map(_.instanceId).toList, "attachment.device" -> attachment.map(_.device).toList,
    "attachment.delete-on-termination" -> attachment.map(_.deleteOnTermination.toString).toList,
    "snapshot-id" -> snapshotId.toList)
}

class Snapshot(val id: String, val volumeId: String, val ownerId: String, val sizeGiB: Int, val startTime: Long) extends Taggable {
  val resourceType = "snapshot"

  def attributes = Map("snapshot-id" -> Seq(id), "volume-id" -> Seq(volumeId), "owner-id" -> Seq(ownerId),
    "status" -> Seq("completed"), "volume-size" -> Seq(sizeGiB.toString))
}

class KmsKey(val id: String, val arn: String, val alias: String, val origin: String, val awsManaged: Boolean)

/** One resource a stack created: its logical id, type and the id of what was created. */
case class StackResource(logicalId: String, resourceType: String, physicalId: String, detail: Map[String, String] = Map.empty)

class Stack(val id: String, val name: String, val creationTime: Long, val parameters: Map[String, String],
            val noEcho: Set[String], val disableRollback: Boolean) {
  var status: StackStatus.Value = StackStatus.CREATE_IN_PROGRESS
  var outputs: Map[String, String] = Map.empty
  val resources = ListBuffer[StackResource]()
  /** Newest last; the describe call answers newest first, as AWS does. */
  val events = ListBuffer[StackEvent]()

  def deleted: Boolean = status == StackStatus.DELETE_COMPLETE
}

/**
 * One account's resources in one region; addressTaken tells an address given out elsewhere in the
 * stand-in.
 */
class RegionState(val accountId: String, val region: String, addressTaken: String => Boolean = _ => false,
                  defaultVpcCidr: String = "172.31.0.0/16") {
  val instances = mutable.LinkedHashMap[String, Instance]()
  val volumes = mutable.LinkedHashMap[String, Volume]()
  val snapshots = mutable.LinkedHashMap[String, Snapshot]()
  val vpcs = mutable.LinkedHashMap[String, Vpc]()
  val subnets = mutable.LinkedHashMap[String, Subnet]()
  val routeTables = mutable.LinkedHashMap[String, RouteTable]()
  val securityGroups = mutable.LinkedHashMap[String, SecurityGroup]()
  val networkInterfaces = mutable.LinkedHashMap[String, NetworkInterface]()
  val dhcpOptions = mutable.LinkedHashMap[String, Map[String, Seq[String]]]()
  val keyPairs = mutable.LinkedHashSet[String]()
  val kmsKeys = mutable.LinkedHashMap[String, KmsKey]()
  /** By stack id; deleted stacks stay, as AWS keeps describing them by id. */
  val stacks = mutable.LinkedHashMap[String, Stack]()

  val availabilityZones: Seq[String] = Seq("a", "b", "c").map(region + _)

  seed()

  private def seed(): Unit = {
    val dhcpId = Ids.ec2("dopt")
    val domain = if (region == "us-east-1") "ec2.internal" else s"$region.compute.internal"
    dhcpOptions(dhcpId) = Map("domain-name" -> Seq(domain), "domain-name-servers" -> Seq("AmazonProvidedDNS"))
    val vpc = new Vpc(Ids.ec2("vpc"), defaultVpcCidr, dhcpId, "default", isDefault = true)
    vpcs(vpc.id) = vpc
    val main = new RouteTable(Ids.ec2("rtb"), vpc.id, main = true)
    main.routes += new RouteEntry(vpc.cidr, "local", None)
    main.routes += new RouteEntry("0.0.0.0/0", Ids.ec2("igw"), None)
    routeTables(main.id) = main
    val local = new RouteTable(Ids.ec2("rtb"), vpc.id, main = false)
    local.routes += new RouteEntry(vpc.cidr, "local", None)
    local.tags = Map("Name" -> "local")
    routeTables(local.id) = local
    availabilityZones.zipWithIndex.foreach { case (zone, i) =>
      val subnet = new Subnet(Ids.ec2("subnet"), vpc.id, s"${Ipv4Block(vpc.cidr).address(i * 16 * 256L)}/20", zone, defaultForAz = true)
      subnets(subnet.id) = subnet
    }
    val default = new SecurityGroup(Ids.ec2("sg"), "default", "default VPC security group", vpc.id)
    default.ingress += SgRule("-1", -1, -1, default.id)
    securityGroups(default.id) = default
    keyPairs += s"key-$region"
    val ebsKey = UUID.randomUUID.toString
    kmsKeys(ebsKey) = new KmsKey(ebsKey, s"arn:aws:kms:$region:$accountId:key/$ebsKey", "alias/aws/ebs", "AWS_KMS", awsManaged = true)
  }

  // lookups that fail the way EC2 fails for an unknown id

  def instance(id: String): Instance = instances.get(id).filter(visible)
    .getOrElse(throw AwsErrors.ec2("InvalidInstanceID.NotFound", s"The instance ID '$id' does not exist"))

  def volume(id: String): Volume = volumes.getOrElse(id, throw AwsErrors.ec2("InvalidVolume.NotFound", s"The volume '$id' does not exist."))

  def snapshot(id: String): Snapshot = snapshots.getOrElse(id, throw AwsErrors.ec2("InvalidSnapshot.NotFound", s"The snapshot '$id' does not exist."))

  def vpc(id: String): Vpc = vpcs.getOrElse(id, throw AwsErrors.ec2("InvalidVpcID.NotFound", s"The vpc ID '$id' does not exist"))

  def subnet(id: String): Subnet = subnets.getOrElse(id, throw AwsErrors.ec2("InvalidSubnetID.NotFound", s"The subnet ID '$id' does not exist"))

  def securityGroup(id: String): SecurityGroup =
    securityGroups.getOrElse(id, throw AwsErrors.ec2("InvalidGroup.NotFound", s"The security group '$id' does not exist"))

  def networkInterface(id: String): NetworkInterface =
    networkInterfaces.getOrElse(id, throw AwsErrors.ec2("InvalidNetworkInterfaceID.NotFound", s"The networkInterface ID '$id' does not exist"))

  def routeTable(id: String): RouteTable =
    routeTables.getOrElse(id, throw AwsErrors.ec2("InvalidRouteTableID.NotFound", s"The routeTable ID '$id' does not exist"))

  /** A terminated instance stays visible for an hour, as in EC2. */
  def visible(instance: Instance): Boolean = instance.terminatedAt.forall(_ > System.currentTimeMillis - 3600 * 1000L)

  def liveInstances: Seq[Instance] = instances.values.filter(visible).toList

  def defaultVpc: Vpc = vpcs.values.find(_.isDefault).getOrElse(throw AwsErrors.ec2("VPCIdNotSpecified", "No default VPC for this user"))

  def defaultSecurityGroup(vpcId: String): SecurityGroup = securityGroups.values.find(g => g.vpcId == vpcId && g.name == "default")
    .getOrElse(throw AwsErrors.ec2("InvalidGroup.NotFound", s"The security group 'default' does not exist in VPC '$vpcId'"))

  def taggables: Seq[Taggable] = liveInstances ++ volumes.values ++ snapshots.values ++ vpcs.values ++ subnets.values ++
    routeTables.values ++ securityGroups.values ++ networkInterfaces.values

  def taggable(id: String): Taggable = taggables.find(_.id == id)
    .getOrElse(throw AwsErrors.ec2("InvalidID", s"The ID '$id' is not valid"))

  def resolveKmsKey(key: String): KmsKey = kmsKeys.values.find(k => k.id == key || k.arn == key || k.alias == key || s"alias/$key" == k.alias)
    .getOrElse(throw AwsErrors.ec2("InvalidKmsKey.NotFound", s"The KMS key '$key' does not exist"))

  def defaultEbsKey: KmsKey = kmsKeys.values.find(_.alias == "alias/aws/ebs").get

  // addresses

  def usedIps(subnet: Subnet): Set[String] = networkInterfaces.values.filter(_.subnet.id == subnet.id).flatMap(_.ips).toSet

  def availableIps(subnet: Subnet): Int = (subnet.block.size - 5 - usedIps(subnet).size).toInt

  /** The lowest free address of the subnet (AWS keeps the first four and the last one). */
  def allocateIp(subnet: Subnet, requested: Option[String] = None): String = {
    val used = usedIps(subnet)
    requested match {
      case Some(ip) =>
        if (!subnet.block.contains(ip)) throw AwsErrors.ec2("InvalidParameterValue", s"Address $ip does not fall within the subnet's address range")
        if (used(ip)) throw AwsErrors.ec2("InvalidIPAddress.InUse", s"Address $ip is in use.")
        ip
      case None =>
        (4L until subnet.block.size - 1).iterator.map(subnet.block.address).find(ip => !used(ip) && !addressTaken(ip))
          .getOrElse(throw AwsErrors.ec2("InsufficientFreeAddressesInSubnet", s"There are not enough free addresses in subnet '${subnet.id}' to satisfy the requested number of instances."))
    }
  }

  // network interfaces

  def createNetworkInterface(subnet: Subnet, groups: Seq[String], privateIp: Option[String], secondaryIps: Seq[String],
                             secondaryCount: Int, description: String): NetworkInterface = {
    groups.foreach { g =>
      val group = securityGroup(g)
      if (group.vpcId != subnet.vpcId) throw AwsErrors.ec2("InvalidParameter", s"Security group $g and subnet ${subnet.id} belong to different networks.")
    }
    val eni = new NetworkInterface(Ids.ec2("eni"), subnet, allocateIp(subnet, privateIp), description)
    eni.groups = if (groups.isEmpty) Seq(defaultSecurityGroup(subnet.vpcId).id) else groups
    networkInterfaces(eni.id) = eni
    secondaryIps.foreach(ip => eni.secondaryIps += allocateIp(subnet, Some(ip)))
    (1 to secondaryCount).foreach(_ => eni.secondaryIps += allocateIp(subnet))
    eni
  }

  def attachNetworkInterface(eni: NetworkInterface, instance: Instance, deviceIndex: Int, deleteOnTermination: Boolean): Unit = {
    if (eni.attachment.isDefined) throw AwsErrors.ec2("InvalidNetworkInterface.InUse", s"Interface: [${eni.id}] in use.")
    if (instance.interfaces().exists(_.attachment.exists(_._2 == deviceIndex)))
      throw AwsErrors.ec2("InvalidParameterValue", s"Instance '${instance.id}' already has an interface attached at device index '$deviceIndex'.")
    if (eni.subnet.availabilityZone != instance.subnet.availabilityZone)
      throw AwsErrors.ec2("InvalidParameterCombination", s"You may not attach a network interface to an instance if they are not in the same availability zone")
    eni.attachment = Some((instance.id, deviceIndex, deleteOnTermination))
  }

  // instances

  /**
   * Launches an instance into the subnet once the image, type and key pair pass: primary gives its
   * interface at device 0 (and whether that goes with the instance), and one volume is created per
   * block device mapping (device, GiB, type, encrypted, KMS key, deleted with the instance), plus a
   * root one at /dev/xvda when no mapping names a root device.
   */
  def launchInstance(imageId: String, instanceType: String, subnet: Subnet, keyName: Option[String], tenancy: String,
                     primary: => (NetworkInterface, Boolean),
                     blockDevices: Seq[(String, Int, VolumeType.Value, Boolean, Option[String], Boolean)]): Instance = {
    validateLaunch(imageId, instanceType, keyName)
    val instance = new Instance(Ids.ec2("i"), instanceType, imageId, subnet, keyName, tenancy, System.currentTimeMillis)
    instance.interfaces = () => networkInterfaces.values.filter(_.attachment.exists(_._1 == instance.id)).toList.sortBy(_.attachment.get._2)
    instance.devices = () => volumes.values.flatMap(_.attachment).filter(_.instanceId == instance.id).map(_.device).toList.sorted
    val (eni, eniDeletes) = primary
    instances(instance.id) = instance
    try {
      attachNetworkInterface(eni, instance, 0, eniDeletes)
      val mappings = if (blockDevices.exists(d => d._1 == "/dev/xvda" || d._1 == "/dev/sda1")) blockDevices
      else ("/dev/xvda", 8, VolumeType.gp2, false, None, true) +: blockDevices
      mappings.foreach { case (device, size, volumeType, encrypted, kmsKey, deleteOnTermination) =>
        val volume = createVolume(size, subnet.availabilityZone, volumeType, encrypted, kmsKey, None)
        volume.attachment = Some(Attachment(instance.id, device, deleteOnTermination))
      }
    } catch {
      case e: Exception =>
        // a launch that fails leaves nothing behind
        volumes --= volumes.values.filter(_.attachment.exists(_.instanceId == instance.id)).map(_.id).toList
        if (eni.attachment.exists(_._1 == instance.id)) eni.attachment = None
        if (eniDeletes && eni.attachment.isEmpty) networkInterfaces -= eni.id
        instances -= instance.id
        throw e
    }
    instance.log(s"Launched ${instance.id} from $imageId as $instanceType in ${subnet.availabilityZone}, private address ${instance.privateIp}")
    instance
  }

  def validateLaunch(imageId: String, instanceType: String, keyName: Option[String]): Unit = {
    if (!imageId.matches("ami-[0-9a-f]{8,17}")) throw AwsErrors.ec2("InvalidAMIID.Malformed", s"""Invalid id: "$imageId" (expecting "ami-...")""")
    InstanceTypes.check(instanceType)
    keyName.foreach(k => if (!keyPairs(k)) throw AwsErrors.ec2("InvalidKeyPair.NotFound", s"The key pair '$k' does not exist"))
  }

  /**
   * Terminates the instance: volumes marked to go with it are deleted, the others detached;
   * interfaces created with it are deleted, the others detached.
   */
  def terminate(instance: Instance): Unit = if (instance.state != InstanceState.terminated) {
    if (instance.disableApiTermination) throw AwsErrors.ec2("OperationNotPermitted",
      s"The instance '${instance.id}' may not be terminated. Modify its 'disableApiTermination' instance attribute and try again.")
    volumes.values.toList.filter(_.attachment.exists(_.instanceId == instance.id)).foreach { v =>
      if (v.attachment.get.deleteOnTermination) volumes -= v.id else v.attachment = None
    }
    instance.interfaces().foreach { eni =>
      if (eni.attachment.get._3) networkInterfaces -= eni.id else eni.attachment = None
    }
    instance.state = InstanceState.terminated
    instance.terminatedAt = Some(System.currentTimeMillis)
    instance.log(s"Terminated ${instance.id}")
  }

  // volumes

  def createVolume(sizeGiB: Int, zone: String, volumeType: VolumeType.Value, encrypted: Boolean, kmsKeyId: Option[String],
                   snapshotId: Option[String]): Volume = {
    if (!availabilityZones.contains(zone)) throw AwsErrors.ec2("InvalidParameterValue", s"Invalid availability zone: [$zone]")
    val (min, max) = volumeType match {
      case VolumeType.standard => (1, 1024)
      case VolumeType.io1 => (4, 16384)
      case VolumeType.st1 | VolumeType.sc1 => (500, 16384)
      case _ => (1, 16384)
    }
    if (sizeGiB < min || sizeGiB > max) throw AwsErrors.ec2("InvalidParameterValue",
      s"Volume of $sizeGiB GiB is outside the range $min-$max GiB of volume type $volumeType.")
    val key = if (encrypted) Some(kmsKeyId.map(resolveKmsKey).getOrElse(defaultEbsKey).arn)
    else if (kmsKeyId.isDefined) throw AwsErrors.ec2("InvalidParameterDependency", "The parameter KmsKeyId requires the parameter Encrypted to be set.")
    else None
    val volume = new Volume(Ids.ec2("vol"), volumeType, sizeGiB, zone, encrypted, key, snapshotId)
    volumes(volume.id) = volume
    volume
  }

  def attachVolume(volume: Volume, instance: Instance, device: String, deleteOnTermination: Boolean = false): Unit = {
    if (volume.attachment.isDefined) throw AwsErrors.ec2("VolumeInUse", s"${volume.id} is already attached to an instance")
    if (instance.state == InstanceState.terminated) throw AwsErrors.ec2("IncorrectState", s"Instance '${instance.id}' is not 'running' or 'stopped'.")
    if (volume.availabilityZone != instance.subnet.availabilityZone) throw AwsErrors.ec2("InvalidVolume.ZoneMismatch",
      s"The volume '${volume.id}' is not in the same availability zone as instance '${instance.id}'")
    if (instance.devices().contains(device)) throw AwsErrors.ec2("InvalidParameterValue",
      s"Invalid value '$device' for unixDevice. Attachment point $device is already in use")
    volume.attachment = Some(Attachment(instance.id, device, deleteOnTermination))
  }

  def deleteSecurityGroup(group: SecurityGroup): Unit = {
    if (group.name == "default") throw AwsErrors.ec2("CannotDelete", s"""the specified group: "${group.id}" name: "default" cannot be deleted by a user""")
    if (networkInterfaces.values.exists(_.groups.contains(group.id)))
      throw AwsErrors.ec2("DependencyViolation", s"resource ${group.id} has a dependent object")
    if (securityGroups.values.exists(g => g.id != group.id && (g.ingress ++ g.egress).exists(_.peer == group.id)))
      throw AwsErrors.ec2("DependencyViolation", s"resource ${group.id} has a dependent object")
    securityGroups -= group.id
  }

  // what the security groups and routes let through

  /**
   * Whether the groups let TCP traffic on port in (ingress) or out: a rule for all protocols, or
   * for TCP over the port, whose peer is a CIDR block holding one of the peer's addresses or one of
   * the peer's groups.
   */
  def admits(groups: Seq[String], ingress: Boolean, port: Int, peerAddresses: Seq[String], peerGroups: Seq[String]): Boolean =
    groups.flatMap(securityGroups.get).flatMap(g => if (ingress) g.ingress else g.egress).exists { rule =>
      (rule.protocol == "-1" || rule.protocol == "tcp" && rule.fromPort <= port && port <= rule.toPort) &&
        (peerGroups.contains(rule.peer) || rule.peer.contains('/') && !rule.peer.contains(':') && peerAddresses.exists(Ipv4Block(rule.peer).contains))
    }

  /** Whether the subnet's route table (its own, else its VPC's main one) routes out of the VPC. */
  def routesOut(subnet: Subnet): Boolean = {
    val tables = routeTables.values.filter(_.vpcId == subnet.vpcId)
    tables.find(_.associations.contains(subnet.id)).orElse(tables.find(_.main)).exists(_.routes.exists(_.destination == "0.0.0.0/0"))
  }
}

object InstanceTypes {
  private val families = Set("t1", "t2", "t3", "m1", "m2", "m3", "m4", "m5", "m5a", "m5d", "c1", "c3", "c4", "c5", "c5d", "c5n",
    "r3", "r4", "r5", "r5a", "r5d", "i2", "i3", "d2", "x1", "x1e", "p2", "p3", "g2", "g3", "h1", "z1d")
  private val sizes = Set("nano", "micro", "small", "medium", "large", "xlarge", "2xlarge", "4xlarge", "8xlarge", "9xlarge",
    "10xlarge", "12xlarge", "16xlarge", "18xlarge", "24xlarge", "32xlarge")

  def valid(instanceType: String): Boolean = instanceType.split('.') match {
    case Array(family, size) => families(family) && sizes(size)
    case _ => false
  }

  def check(instanceType: String): Unit =
    if (!valid(instanceType)) throw AwsErrors.ec2("InvalidParameterValue", s"Invalid value '$instanceType' for InstanceType.")
}

/** Temporary keys issued for a Cognito identity. */
case class Session(accessKey: String, secretKey: String, token: String, accountId: String, identity: String, expires: Long)

/** A Cognito identity and the identity data stored for it. */
class CognitoIdentity(val id: String, val poolId: String, val accountId: String) {
  val records = mutable.LinkedHashMap[String, String]()
}

class Account(val id: String) {
  val regions = mutable.Map[String, RegionState]()
  /** IAM role name -> ARN. */
  val roles = mutable.LinkedHashMap[String, String]()
}

/**
 * Every account, the sessions and Cognito identities; one per stand-in. Callers hold its lock.
 */
class AwsWorld(defaultVpcCidr: String = "172.31.0.0/16") {
  val accounts = mutable.Map[String, Account]()
  val sessions = mutable.Map[String, Session]()
  /** Long-term access key -> its secret; a key is registered with the secret it is first used with. */
  val longTermKeys = mutable.Map[String, String]()
  val identities = mutable.LinkedHashMap[String, CognitoIdentity]()

  /** The regions the stand-in serves: the SDK's regions and the isolated region the code names. */
  val knownRegions: Seq[String] = Regions.values.map(_.getName).toList :+ "us-iso-east-1"

  /** The regions an account of the standard partition sees. */
  val standardRegions: Seq[String] = knownRegions.filterNot(r => r.startsWith("us-gov") || r.startsWith("cn-") || r.startsWith("us-iso"))

  def account(id: String): Account = accounts.getOrElseUpdate(id, new Account(id))

  def region(accountId: String, region: String): RegionState = {
    if (!knownRegions.contains(region)) throw AwsErrors.ec2("InvalidRegion", s"The region '$region' is not known")
    account(accountId).regions.getOrElseUpdate(region, new RegionState(accountId, region, addressTaken, defaultVpcCidr))
  }

  private def states: Seq[RegionState] = accounts.values.toList.flatMap(_.regions.values)

  def routeTable(id: String): Option[RouteTable] = states.flatMap(_.routeTables.get(id)).headOption

  def addressTaken(ip: String): Boolean = states.exists(_.networkInterfaces.values.exists(_.ips.contains(ip)))

  /** The instances that are not terminated, in every account and region, with their state. */
  def instances: Seq[(RegionState, Instance)] =
    states.flatMap(state => state.liveInstances.filter(_.state != InstanceState.terminated).map(state -> _))

  /** The instance with this private address, its state and the interface that has the address. */
  def instanceAt(address: String): Option[(RegionState, Instance, NetworkInterface)] =
    instances.flatMap { case (state, i) => i.interfaces().find(_.ips.contains(address)).map((state, i, _)) }.headOption

  /**
   * The account the keys belong to, checked as AWS checks them: both keys must be given; a
   * long-term key has one secret (the one it was first used with); temporary keys need the session
   * token they were issued with and expire after an hour.
   */
  def authenticate(accessKey: String, secretKey: String, sessionToken: Option[String], service: String): String = {
    def refuse(code: String, message: String) = throw AwsErrors(service, 401, code, message)
    if (accessKey.trim.isEmpty || secretKey.trim.isEmpty)
      refuse("AuthFailure", "AWS was not able to validate the provided access credentials")
    (sessions.get(accessKey), sessionToken.filter(_.nonEmpty)) match {
      case (Some(session), Some(token)) =>
        if (session.secretKey != secretKey || session.token != token) refuse("AuthFailure", "AWS was not able to validate the provided access credentials")
        if (session.expires < System.currentTimeMillis) refuse("ExpiredToken", "The security token included in the request is expired")
        session.accountId
      case (Some(_), None) => refuse("AuthFailure", "AWS was not able to validate the provided access credentials")
      case (None, Some(_)) => refuse("InvalidClientTokenId", "The security token included in the request is invalid.")
      case (None, None) =>
        if (longTermKeys.getOrElseUpdate(accessKey, secretKey) != secretKey)
          refuse("SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.")
        Ids.accountOf(accessKey)
    }
  }
}
