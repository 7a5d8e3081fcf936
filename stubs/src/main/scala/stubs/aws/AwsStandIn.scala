/*
 * Stand-in for the AWS service behind the simplicator's AWS routes (awsService): replaces the calls
 * that would go to EC2, EBS, CloudFormation, IAM, KMS, STS, Cognito Identity and the EC2 instance
 * metadata of the host. It commands no machine: what the calls create is kept in memory (AwsWorld,
 * CloudFormation) by one instance per simplicator, and every answer is computed from that state.
 * Credentials are checked the way AWS checks them (AwsWorld.authenticate). S3 and Kinesis calls
 * are handed on to served packages: S3 to an S3 server (s3rver) at the endpoint set by
 * aws.standin.s3.endpoint, through the AWS SDK; Kinesis to a Kinesis server (kinesalite) through
 * the simplicator's own KinesisClient, whose endpoint the aws.kinesis.endpoint setting gives.
 * The program's host is an instance of this state (account aws.standin.host.account-id, region
 * aws.standin.host.region, instance profile aws.standin.host.instance-profile); when the SDK's
 * metadata endpoint setting (com.amazonaws.sdk.ec2MetadataServiceEndpointOverride) names a local
 * port, the stand-in serves the host's instance metadata there (InstanceMetadataServer).
 * Software that answers at its instances' addresses (the connectivity probe, the HA mediator) runs
 * through InstanceServices; `machines` gives the instances to the storage-cluster stand-in as the
 * machines its nodes boot on.
 * Cognito identities outlive the program, as Cognito's do, when aws.standin.cognito.identities-file
 * names a file: the stand-in reads them from it at start and adds each new one to it.
 */
package stubs.aws

import java.io.{File, PrintWriter}
import java.net.URI
import java.nio.file.Files

import akka.actor.ActorSystem
import com.amazonaws.SDKGlobalConfiguration
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials, BasicSessionCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3URI}
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.{AwsProtocol, Filter, Messages}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.simplicator.server.aws.kinesis.KinesisClient
import com.soltevo.oncloud.simplicator.server.aws.kinesis.KinesisClient.RecordPayload
import stubs.zapi.Machines

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * s3Endpoint: the S3 server's address (None: S3 calls fail); s3AccessKey/s3SecretKey: the keys
 * that server accepts; host*: where the program's host runs; metadataEndpoint: the instance
 * metadata address the SDK is pointed at; defaultVpcCidr: the block of every default VPC.
 */
case class AwsStandInSettings(s3Endpoint: Option[String] = None,
                              s3AccessKey: String = "S3RVER",
                              s3SecretKey: String = "S3RVER",
                              hostAccountId: String = "123456789012",
                              hostRegion: String = "us-east-1",
                              hostInstanceProfile: String = "occm-host",
                              metadataEndpoint: Option[String] = None,
                              defaultVpcCidr: String = "172.31.0.0/16",
                              cognitoIdentitiesFile: Option[String] = None)

object AwsStandInSettings {
  def fromSystemProperties: AwsStandInSettings = {
    val defaults = AwsStandInSettings()
    AwsStandInSettings(
      s3Endpoint = sys.props.get("aws.standin.s3.endpoint"),
      s3AccessKey = sys.props.getOrElse("aws.standin.s3.access-key", defaults.s3AccessKey),
      s3SecretKey = sys.props.getOrElse("aws.standin.s3.secret-key", defaults.s3SecretKey),
      hostAccountId = sys.props.getOrElse("aws.standin.host.account-id", defaults.hostAccountId),
      hostRegion = sys.props.getOrElse("aws.standin.host.region", defaults.hostRegion),
      hostInstanceProfile = sys.props.getOrElse("aws.standin.host.instance-profile", defaults.hostInstanceProfile),
      metadataEndpoint = sys.props.get(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY),
      defaultVpcCidr = sys.props.getOrElse("aws.standin.default-vpc-cidr", defaults.defaultVpcCidr),
      cognitoIdentitiesFile = sys.props.get("aws.standin.cognito.identities-file"))
  }
}

class AwsStandIn(settings: AwsStandInSettings)(implicit actorSystem: ActorSystem) extends AwsProtocol {

  private implicit val ec: ExecutionContext = actorSystem.dispatcher
  private val world = new AwsWorld(settings.defaultVpcCidr)
  private val cloudFormation = new CloudFormation(readS3Url)

  /** The instance the program runs on, and its instance profile. */
  private val (host, hostProfileArn) = world.synchronized {
    val state = world.region(settings.hostAccountId, settings.hostRegion)
    val subnet = state.subnets.values.head
    val instance = state.launchInstance(Ids.ec2("ami"), "t2.medium", subnet, state.keyPairs.headOption, "default",
      (state.createNetworkInterface(subnet, Nil, None, Nil, 0, "Primary network interface"), true), Nil)
    world.account(settings.hostAccountId).roles(settings.hostInstanceProfile) =
      s"arn:aws:iam::${settings.hostAccountId}:role/${settings.hostInstanceProfile}"
    instance.instanceProfileArn = Some(s"arn:aws:iam::${settings.hostAccountId}:instance-profile/${settings.hostInstanceProfile}")
    (instance, instance.instanceProfileArn.get)
  }

  /** The Cognito identities created before this start: one line "id pool-id account-id" each. */
  private val identitiesFile = settings.cognitoIdentitiesFile.map(new File(_))
  world.synchronized {
    identitiesFile.filter(_.exists).foreach(file => scala.io.Source.fromFile(file).getLines.map(_.split(' ')).foreach {
      case Array(id, poolId, accountId) => world.identities(id) = new CognitoIdentity(id, poolId, accountId)
    })
  }

  private def hostIdentity = IdentityData(host.id, host.instanceType, host.imageId, settings.hostAccountId, settings.hostRegion,
    host.subnet.availabilityZone, host.privateIp)

  /** Serves the host's metadata where the SDK's metadata setting points, when that is this machine. */
  val metadataServer: Option[InstanceMetadataServer] = settings.metadataEndpoint.map(new URI(_))
    .filter(uri => Set("127.0.0.1", "localhost").contains(uri.getHost))
    .map(uri => new InstanceMetadataServer(uri.getPort, world.synchronized((hostIdentity, hostProfileArn))))

  /** The software that answers at the instances' addresses. */
  lazy val services: InstanceServices = new InstanceServices(world, host,
    Seq(new ConnectivityProbe(world, (i, port) => services.listens(i, port)), new Mediator(world)))

  def stop(): Unit = {
    metadataServer.foreach(_.stop())
    services.stop()
  }

  /**
   * The instances as the machines of the storage-cluster stand-in: an instance by any of its private
   * addresses, whether it runs, when it last started, its attached volumes as block devices and the
   * platform serial number its stack tags it with (CloudONTAP.serial-number); a node that halts
   * stops its instance; a cluster routes its floating addresses in a route table to an instance's
   * interface.
   */
  val machines: Machines = new Machines {
    override def machine(address: String): Option[Machines.Machine] = world.synchronized(world.instanceAt(address).map { case (state, i, _) =>
      val devices = state.volumes.values.toList.flatMap(v => v.attachment.filter(_.instanceId == i.id)
        .map(a => Machines.BlockDevice(a.device, Capacity(v.sizeGiB, CapacityUnits.GB))))
      Machines.Machine(i.id, i.state == InstanceState.running, i.startedAt, devices.sortBy(_.device),
        serialNumber = i.tags.get("CloudONTAP.serial-number").filter(_.nonEmpty))
    })

    override def halt(address: String): Unit = {
      world.synchronized(world.instanceAt(address).map(_._2).filter(_.state == InstanceState.running).foreach { i =>
        i.state = InstanceState.stopped
        i.log(s"Stopped ${i.id}: its system halted")
      })
      services.sync()
    }

    override def route(routeTableId: String, targets: Map[String, Option[String]]): Boolean = world.synchronized {
      world.routeTable(routeTableId) exists { table =>
        targets foreach { case (destination, target) =>
          table.routes --= table.routes.filter(_.destination == destination)
          target.flatMap(world.instanceAt) foreach { case (_, instance, interface) => table.routes += new RouteEntry(destination, interface.id, Some(instance.id)) }
        }
        true
      }
    }
  }

  // helpers

  private def authenticate(c: AwsCredentials, service: String): String = world.authenticate(c.accessKey, c.secretKey, c.sessionId, service)

  /** Runs f on the caller's state in the region, under the world's lock. */
  private def inRegion[T](c: AwsCredentials, region: String, service: String = "AmazonEC2")(f: RegionState => T): Future[T] =
    Future {
      val result = world.synchronized(f(world.region(authenticate(c, service), region)))
      services.sync()
      result
    }

  private def locked[T](f: => T): Future[T] = Future(world.synchronized(f))

  /** An instance's tags as the simplicator gives them: the program's tags packed under CloudManager unpacked to their own keys. */
  private def instanceMessage(i: Instance) = Messages.Instance(i.id, i.instanceType, i.imageId, i.state, i.subnet.vpcId, i.subnet.id,
    i.subnet.availabilityZone, i.privateIp, Some(i.devices()), TagUtils.convertIfInNewFormat(i.tags))

  private def volumeMessage(v: Volume) = Messages.Volume(v.id, v.volumeType, Capacity(v.sizeGiB, CapacityUnits.GB), v.state,
    v.availabilityZone, v.encrypted, v.kmsKeyId, v.attachment.map(a => VolumeAttachment(a.instanceId, a.device)), v.tags)

  private def snapshotMessage(s: Snapshot) = Messages.Snapshot(s.id, s.volumeId, SnapshotState.completed, s.startTime, s.tags)

  private def vpcMessage(v: Vpc) = Messages.Vpc(v.id, VpcState.available, v.cidr, v.dhcpOptionsId, Tenancy.withName(v.tenancy), v.isDefault, v.tags)

  private def subnetMessage(state: RegionState)(s: Subnet) =
    Messages.Subnet(s.id, s.vpcId, SubnetState.available, s.cidr, s.availabilityZone, state.availableIps(s), s.tags)

  private def groupMessage(g: SecurityGroup) = Messages.SecurityGroup(g.id, g.name, g.description, Some(g.vpcId), g.tags)

  private def interfaceMessage(n: NetworkInterface) = Messages.NetworkInterface(n.id, n.attachment.map(_._2),
    PrivateIpAddress(n.primaryIp, isPrimary = true) +: n.secondaryIps.map(PrivateIpAddress(_, isPrimary = false)), n.tags)

  // EC2 instances

  override def describeInstances(credentials: AwsCredentials, region: String): Future[Seq[Messages.Instance]] =
    inRegion(credentials, region)(_.liveInstances.map(instanceMessage))

  override def describeInstancesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Messages.Instance]] =
    inRegion(credentials, region)(_.liveInstances.filter(Filters.matches(filter, _)).map(instanceMessage))

  override def describeInstanceStatus(credentials: AwsCredentials, region: String, instanceId: String): Future[InstanceStatusResponse] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(instanceId)
      // A running instance reports ok at once on both checks here, and the same value fills the
      // system check and the instance check; EC2 judges the two apart and reports initializing for
      // a while after an instance starts running.
      val check = instance.state match {
        case InstanceState.running => InstanceStatus.ok
        case InstanceState.pending => InstanceStatus.initializing
        case _ => InstanceStatus.`not-applicable`
      }
      InstanceStatusResponse(instance.state, check, check)
    }

  override def describeInstanceConsoleLog(credentials: AwsCredentials, region: String, instanceId: String): Future[File] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(instanceId)
      val file = File.createTempFile(s"$instanceId-console-", ".log")
      file.deleteOnExit()
      val writer = new PrintWriter(file, "UTF-8")
      try instance.consoleLog.foreach(writer.println) finally writer.close()
      file
    }

  override def startInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(instanceId)
      instance.state match {
        case InstanceState.running =>
        // A stopped instance becomes running at once here; EC2 passes it through pending first, so
        // callers that poll for pending never see that state.
        case InstanceState.stopped =>
          instance.state = InstanceState.running
          instance.startedAt = System.currentTimeMillis
          instance.log(s"Started $instanceId as ${instance.instanceType}")
        case other => throw AwsErrors.ec2("IncorrectInstanceState", s"The instance '$instanceId' is not in a state from which it can be started.")
      }
      instanceId
    }

  override def stopInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(instanceId)
      instance.state match {
        case InstanceState.stopped =>
        case InstanceState.running =>
          instance.state = InstanceState.stopped
          instance.log(s"Stopped $instanceId")
        case other => throw AwsErrors.ec2("IncorrectInstanceState", s"The instance '$instanceId' is not in a state from which it can be stopped.")
      }
      instanceId
    }

  override def modifyInstanceType(credentials: AwsCredentials, region: String, request: InstanceTypeRequest): Future[String] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(request.instanceId)
      if (instance.state != InstanceState.stopped)
        throw AwsErrors.ec2("IncorrectInstanceState", s"The instance '${instance.id}' is not in the 'stopped' state.")
      InstanceTypes.check(request.instanceType)
      instance.log(s"Instance type changed from ${instance.instanceType} to ${request.instanceType}")
      instance.instanceType = request.instanceType
      instance.id
    }

  override def modifyInstanceTerminationPolicy(credentials: AwsCredentials, region: String, request: InstanceTerminationPolicy): Future[String] =
    inRegion(credentials, region) { state =>
      state.instance(request.instanceId).disableApiTermination = request.disableApiTermination
      request.instanceId
    }

  override def allowedToRunInstance(credentials: AwsCredentials, region: String, request: AllowedToRunInstanceRequest): Future[AllowedToRunInstanceResponse] =
    inRegion(credentials, region) { state =>
      AllowedToRunInstanceResponse(Try {
        val subnet = state.subnet(request.subnetId)
        state.validateLaunch(request.imageId, request.instanceType, None)
        state.allocateIp(subnet)
      }.failed.toOption.map(_.getMessage))
    }

  // tags

  private def tagKeys(triples: Seq[(Taggable, String, String)]): Seq[TagKey] =
    triples.groupBy(_._2).toList.sortBy(_._1).map { case (key, values) => TagKey(key, values.map(_._3).distinct) }

  private def tagTriples(state: RegionState): Seq[(Taggable, String, String)] =
    state.taggables.flatMap(r => r.tags.toList.map { case (k, v) => (r, k, v) })

  override def describeTags(credentials: AwsCredentials, region: String): Future[Seq[TagKey]] =
    inRegion(credentials, region)(state => tagKeys(tagTriples(state)))

  override def describeTagsWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[TagKey]] =
    inRegion(credentials, region) { state =>
      val wanted = Filters.glob(filter.value)
      tagKeys(tagTriples(state).filter { case (resource, key, value) =>
        filter.key match {
          case "resource-id" => wanted(resource.id)
          case "resource-type" => wanted(resource.resourceType)
          case "key" => wanted(key)
          case "value" => wanted(value)
          case tag if tag.startsWith("tag:") => key == tag.stripPrefix("tag:") && wanted(value)
          case other => throw AwsErrors.ec2("InvalidParameterValue", s"The filter '$other' is invalid")
        }
      })
    }

  private def checkTagKeys(keys: Iterable[String]): Unit = keys.find(_.startsWith("aws:")).foreach { key =>
    throw AwsErrors.ec2("InvalidParameterValue", s"Tag key '$key' starts with 'aws:', which is reserved for internal use")
  }

  override def createTags(credentials: AwsCredentials, region: String, request: CreateTagsRequest): Future[String] =
    inRegion(credentials, region) { state =>
      checkTagKeys(request.tags.keys)
      request.resources.map(state.taggable).foreach(r => r.tags = r.tags ++ request.tags)
      Success()
    }

  private def tagsToDelete(state: RegionState, request: DeleteTagsRequest): Seq[Taggable] = {
    checkTagKeys(request.tagKeys)
    request.resources.map(state.taggable)
  }

  override def deleteTags(credentials: AwsCredentials, region: String, request: DeleteTagsRequest): Future[String] =
    inRegion(credentials, region) { state =>
      tagsToDelete(state, request).foreach { r =>
        r.tags = if (request.tagKeys.isEmpty) r.tags.filter(_._1.startsWith("aws:")) else r.tags -- request.tagKeys
      }
      Success()
    }

  override def allowedToDeleteTags(credentials: AwsCredentials, region: String, request: DeleteTagsRequest): Future[AllowedToDeleteTagsResponse] =
    inRegion(credentials, region)(state => AllowedToDeleteTagsResponse(Try(tagsToDelete(state, request)).isSuccess))

  // CloudFormation

  override def describeCloudFormationStack(credentials: AwsCredentials, region: String, stackId: String): Future[Option[Messages.Stack]] =
    inRegion(credentials, region, "AmazonCloudFormation")(state => cloudFormation.describe(state, stackId).map(cloudFormation.toMessage))

  override def describeCloudFormationStackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]] =
    inRegion(credentials, region, "AmazonCloudFormation")(cloudFormation.events(_, stackName))

  override def createCloudFormationStack(credentials: AwsCredentials, region: String, request: CreateStackRequest): Future[String] =
    inRegion(credentials, region, "AmazonCloudFormation") { state =>
      cloudFormation.create(state, world.account(state.accountId), request)
    }

  override def deleteCloudFormationStack(credentials: AwsCredentials, region: String, stackId: String): Future[String] =
    inRegion(credentials, region, "AmazonCloudFormation")(state => cloudFormation.delete(state, world.account(state.accountId), stackId))

  // EBS volumes

  override def describeEbsVolumes(credentials: AwsCredentials, region: String): Future[Seq[Messages.Volume]] =
    inRegion(credentials, region)(_.volumes.values.map(volumeMessage).toList)

  override def describeEbsVolumesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Messages.Volume]] =
    inRegion(credentials, region)(_.volumes.values.filter(Filters.matches(filter, _)).map(volumeMessage).toList)

  override def createEbsVolume(credentials: AwsCredentials, region: String, request: CreateEbsVolumeRequest): Future[String] =
    inRegion(credentials, region) { state =>
      val sizeGiB = math.ceil(request.size.toBytes / CapacityUnits.bytesFactor(CapacityUnits.GB)).toInt
      state.createVolume(sizeGiB, request.availabilityZone, request.volumeType, request.encrypted, request.kmsKeyId, None).id
    }

  override def attachEbsVolume(credentials: AwsCredentials, region: String, request: AttachEbsVolumeRequest): Future[String] =
    inRegion(credentials, region) { state =>
      state.attachVolume(state.volume(request.volumeId), state.instance(request.instanceId), request.device)
      request.volumeId
    }

  override def detachEbsVolume(credentials: AwsCredentials, region: String, request: DetachEbsVolumeRequest): Future[String] =
    inRegion(credentials, region) { state =>
      val volume = state.volume(request.volumeId)
      volume.attachment match {
        // The attachment is dropped at once, so the volume is free in the same call; on EBS a
        // detached volume is detaching for a time before it becomes available.
        case Some(a) if a.instanceId == request.instanceId && a.device == request.device => volume.attachment = None
        case Some(a) => throw AwsErrors.ec2("InvalidAttachment.NotFound",
          s"The volume '${volume.id}' is not attached to instance '${request.instanceId}' at ${request.device}")
        case None => throw AwsErrors.ec2("IncorrectState", s"Volume '${volume.id}' is in the 'available' state.")
      }
      volume.id
    }

  override def deleteEbsVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[String] =
    inRegion(credentials, region) { state =>
      val volume = state.volume(volumeId)
      volume.attachment.foreach(a => throw AwsErrors.ec2("VolumeInUse", s"Volume $volumeId is currently attached to ${a.instanceId}"))
      state.volumes -= volumeId
      volumeId
    }

  override def modifyVolumeAutoEnableIO(credentials: AwsCredentials, region: String, request: ModifyVolumeAutoEnableIORequest): Future[String] =
    inRegion(credentials, region) { state =>
      state.volume(request.volumeId).autoEnableIO = request.autoEnableIO
      request.volumeId
    }

  override def modifyVolumeDeletionPolicy(credentials: AwsCredentials, region: String, request: ModifyVolumeDeletionPolicyRequest): Future[String] =
    inRegion(credentials, region) { state =>
      val instance = state.instance(request.instanceId)
      val volume = state.volumes.values.find(_.attachment.exists(a => a.instanceId == instance.id && a.device == request.device))
        .filter(_.id == request.volumeId)
        .getOrElse(throw AwsErrors.ec2("InvalidInstanceAttributeValue", s"No device is currently mapped at ${request.device}"))
      volume.attachment = volume.attachment.map(_.copy(deleteOnTermination = request.deleteOnTermination))
      volume.id
    }

  // EBS snapshots

  override def describeSnapshots(credentials: AwsCredentials, region: String, accountId: String): Future[Seq[Messages.Snapshot]] =
    inRegion(credentials, region)(_.snapshots.values.filter(_.ownerId == accountId).map(snapshotMessage).toList)

  override def describeSnapshotsByVolume(credentials: AwsCredentials, region: String, volumeId: String): Future[Seq[Messages.Snapshot]] =
    inRegion(credentials, region)(_.snapshots.values.filter(_.volumeId == volumeId).map(snapshotMessage).toList)

  override def createSnapshot(credentials: AwsCredentials, region: String, volumeId: String): Future[String] =
    inRegion(credentials, region) { state =>
      val volume = state.volume(volumeId)
      // A snapshot exists in full the moment it is created, and snapshotMessage always reports it
      // as completed; EBS starts a snapshot as pending and completes it later.
      val snapshot = new Snapshot(Ids.ec2("snap"), volume.id, state.accountId, volume.sizeGiB, System.currentTimeMillis)
      state.snapshots(snapshot.id) = snapshot
      snapshot.id
    }

  override def deleteSnapshot(credentials: AwsCredentials, region: String, snapshotId: String): Future[String] =
    inRegion(credentials, region) { state =>
      state.snapshots -= state.snapshot(snapshotId).id
      snapshotId
    }

  // VPC, subnets, security groups, routing

  override def describeVpcs(credentials: AwsCredentials, region: String): Future[Seq[Messages.Vpc]] =
    inRegion(credentials, region)(_.vpcs.values.map(vpcMessage).toList)

  override def describeVpcById(credentials: AwsCredentials, region: String, vpcId: String): Future[Option[Messages.Vpc]] =
    inRegion(credentials, region)(_.vpcs.get(vpcId).map(vpcMessage))

  override def describeRouteTablesByVpc(credentials: AwsCredentials, region: String, vpcId: String): Future[Seq[Messages.RouteTable]] =
    inRegion(credentials, region)(_.routeTables.values.filter(_.vpcId == vpcId).map { t =>
      Messages.RouteTable(t.id, t.vpcId, t.main, t.associations.toList, t.routes.map(r => Route(Some(r.destination), r.instanceId)).toList, t.tags)
    }.toList)

  override def describeSubnets(credentials: AwsCredentials, region: String): Future[Seq[Messages.Subnet]] =
    inRegion(credentials, region)(state => state.subnets.values.map(subnetMessage(state)).toList)

  override def describeSubnet(credentials: AwsCredentials, region: String, subnetId: String): Future[Option[Messages.Subnet]] =
    inRegion(credentials, region)(state => state.subnets.get(subnetId).map(subnetMessage(state)))

  override def describeSecurityGroups(credentials: AwsCredentials, region: String): Future[Seq[Messages.SecurityGroup]] =
    inRegion(credentials, region)(_.securityGroups.values.map(groupMessage).toList)

  override def describeSecurityGroupsWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Messages.SecurityGroup]] =
    inRegion(credentials, region)(_.securityGroups.values.filter(Filters.matches(filter, _)).map(groupMessage).toList)

  override def createSecurityGroup(credentials: AwsCredentials, region: String, request: CreateSecurityGroupRequest): Future[String] =
    inRegion(credentials, region) { state =>
      state.vpc(request.vpcId)
      if (request.name == "default") throw AwsErrors.ec2("InvalidParameterValue", "Cannot use reserved security group name: default")
      if (state.securityGroups.values.exists(g => g.vpcId == request.vpcId && g.name == request.name))
        throw AwsErrors.ec2("InvalidGroup.Duplicate", s"The security group '${request.name}' already exists for VPC '${request.vpcId}'")
      val group = new SecurityGroup(Ids.ec2("sg"), request.name, request.description, request.vpcId)
      state.securityGroups(group.id) = group
      group.id
    }

  override def deleteSecurityGroup(credentials: AwsCredentials, region: String, securityGroupId: String): Future[String] =
    inRegion(credentials, region) { state =>
      state.deleteSecurityGroup(state.securityGroup(securityGroupId))
      securityGroupId
    }

  private def requestedRules(state: RegionState, request: AuthorizeSecurityGroupRequest): Seq[SgRule] =
    request.ipPermissions.flatMap { p =>
      p.groupIds.foreach(state.securityGroup)
      (p.ipRanges ++ p.groupIds).map(SgRule.normalized(p.ipProtocol, p.fromPort, p.toPort, _))
    }

  private def authorize(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest, ingress: Boolean): Future[String] =
    inRegion(credentials, region) { state =>
      val group = state.securityGroup(request.securityGroupId)
      val rules = if (ingress) group.ingress else group.egress
      val added = requestedRules(state, request)
      added.find(rules).foreach { rule =>
        throw rule.duplicate(ingress)
      }
      rules ++= added
      group.id
    }

  override def authorizeSecurityGroupIngress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String] =
    authorize(credentials, region, request, ingress = true)

  override def authorizeSecurityGroupEgress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String] =
    authorize(credentials, region, request, ingress = false)

  override def deleteSecurityGroupEgress(credentials: AwsCredentials, region: String, request: AuthorizeSecurityGroupRequest): Future[String] =
    inRegion(credentials, region) { state =>
      val group = state.securityGroup(request.securityGroupId)
      val revoked = requestedRules(state, request)
      if (!revoked.forall(group.egress)) throw AwsErrors.ec2("InvalidPermission.NotFound", "The specified rule does not exist in this security group.")
      group.egress --= revoked
      group.id
    }

  override def describeNetworkInterfacesWithFilter(credentials: AwsCredentials, region: String, filter: Filter): Future[Seq[Messages.NetworkInterface]] =
    inRegion(credentials, region)(_.networkInterfaces.values.filter(Filters.matches(filter, _)).map(interfaceMessage).toList)

  override def describeDhcpOptions(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Option[DhcpOptions]] =
    inRegion(credentials, region)(_.dhcpOptions.get(dhcpOptionsId).map(DhcpOptions(dhcpOptionsId, _)))

  override def describeKeyPairs(credentials: AwsCredentials, region: String): Future[Seq[KeyPair]] =
    inRegion(credentials, region)(_.keyPairs.toList.map(KeyPair))

  override def describeRegions(credentials: AwsCredentials): Future[Seq[String]] =
    locked { authenticate(credentials, "AmazonEC2"); world.standardRegions }

  // account, IAM, KMS

  override def describeAccountId(credentials: AwsCredentials): Future[String] =
    locked(authenticate(credentials, "AWSSecurityTokenService"))

  override def describeIamRoles(credentials: AwsCredentials): Future[Seq[String]] =
    locked(world.account(authenticate(credentials, "AmazonIdentityManagement")).roles.keys.toList)

  override def describeEncryptionKeys(credentials: AwsCredentials, region: String): Future[Seq[EncryptionKey]] =
    inRegion(credentials, region, "AWSKMS")(_.kmsKeys.values.map(k => EncryptionKey(k.id, k.alias, EncryptionKeyState.Enabled, None, k.origin)).toList)

  // the host's instance metadata

  override def describeIdentityData(): Future[Option[IdentityData]] = locked(Some(hostIdentity))

  override def describeOccmNetworkData(): Future[Option[Seq[OccmNetworkData]]] =
    locked(Some(Seq(OccmNetworkData(host.subnet.vpcId, host.subnet.id, host.keyName))))

  override def describePlacementRole(): Future[Option[String]] = Future.successful(Some(hostProfileArn))

  // S3, handed on to the S3 server

  private lazy val s3: AmazonS3 = AmazonS3ClientBuilder.standard()
    .withEndpointConfiguration(new EndpointConfiguration(
      settings.s3Endpoint.getOrElse(throw SimplicatorException("No S3 endpoint is set (aws.standin.s3.endpoint)")), "us-east-1"))
    .withPathStyleAccessEnabled(true)
    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(settings.s3AccessKey, settings.s3SecretKey)))
    .build()

  private def onS3[T](credentials: AwsCredentials)(f: AmazonS3 => T): Future[T] = Future {
    // The caller's keys are only checked against the in-memory accounts here; the request that
    // reaches the S3 server is signed with the fixed s3AccessKey/s3SecretKey from the settings,
    // whereas S3 itself authorizes each request with the caller's own keys.
    world.synchronized(authenticate(credentials, "Amazon S3"))
    try f(s3) catch {
      case e: AmazonS3Exception => throw AwsErrors("Amazon S3", e.getStatusCode, e.getErrorCode, e.getErrorMessage)
    }
  }

  /** A template URL names an S3 object (https://s3.amazonaws.com/bucket/key and the other S3 forms). */
  private def readS3Url(url: String): String = {
    val location = Try(new AmazonS3URI(url)).getOrElse(throw AwsErrors.cloudFormation("TemplateURL must be an Amazon S3 URL."))
    Try(s3.getObjectAsString(location.getBucket, location.getKey))
      .getOrElse(throw AwsErrors.cloudFormation(s"Template file referenced by $url does not exist."))
  }

  override def describeS3Buckets(credentials: AwsCredentials): Future[Seq[S3BucketInfo]] =
    onS3(credentials)(_.listBuckets().asScala.map(b => S3BucketInfo(b.getName)).toList)

  override def describeS3ObjectsWithPrefix(credentials: AwsCredentials, request: S3BucketWithPrefix): Future[Seq[S3ObjectInfo]] =
    onS3(credentials) { s3 =>
      val first = s3.listObjects(request.bucket, request.prefix)
      val listings = Iterator.iterate(first)(previous => if (previous.isTruncated) s3.listNextBatchOfObjects(previous) else null)
        .takeWhile(_ != null)
      listings.flatMap(_.getObjectSummaries.asScala).map(o => S3ObjectInfo(o.getKey, o.getLastModified.getTime)).toList
    }

  override def downloadS3Object(credentials: AwsCredentials, `object`: S3Object): Future[File] =
    onS3(credentials) { s3 =>
      val directory = Files.createTempDirectory("s3-object-").toFile
      val file = new File(directory, `object`.key.substring(`object`.key.lastIndexOf('/') + 1))
      directory.deleteOnExit()
      file.deleteOnExit()
      val content = s3.getObject(`object`.bucket, `object`.key).getObjectContent
      try Files.copy(content, file.toPath) finally content.close()
      file
    }

  override def deleteS3Object(credentials: AwsCredentials, `object`: S3Object): Future[String] =
    onS3(credentials) { s3 =>
      s3.deleteObject(`object`.bucket, `object`.key)
      Success()
    }

  // Kinesis, handed on to the Kinesis server

  override def sendRecord(credentials: AwsCredentials, region: String, record: KinesisRecordRequest): Future[String] =
    locked(world.region(authenticate(credentials, "AmazonKinesis"), region)).flatMap { _ =>
      val signing = credentials.sessionId.fold[com.amazonaws.auth.AWSCredentials](new BasicAWSCredentials(credentials.accessKey, credentials.secretKey))(
        token => new BasicSessionCredentials(credentials.accessKey, credentials.secretKey, token))
      new KinesisClient(signing, region, ProxySettings()).sendRecord(RecordPayload(record.stream, record.data, java.util.UUID.randomUUID.toString))
    }

  // Cognito

  override def newCognitoIdentity(request: CognitoIdentityRequest): Future[CognitoIdentityResponse] = locked {
    if (!request.poolId.matches("[\\w-]+:[0-9a-f-]+")) throw AwsErrors("AmazonCognitoIdentity", 400, "ValidationException",
      s"1 validation error detected: Value '${request.poolId}' at 'identityPoolId' failed to satisfy constraint: Member must satisfy regular expression pattern: [\\w-]+:[0-9a-f-]+")
    if (!request.accountId.matches("\\d{12}")) throw AwsErrors("AmazonCognitoIdentity", 400, "ValidationException",
      s"1 validation error detected: Value '${request.accountId}' at 'accountId' failed to satisfy constraint: Member must satisfy regular expression pattern: \\d+")
    val identity = new CognitoIdentity(s"${request.poolId.takeWhile(_ != ':')}:${java.util.UUID.randomUUID}", request.poolId, request.accountId)
    world.identities(identity.id) = identity
    identitiesFile.foreach(file => Files.write(file.toPath, s"${identity.id} ${identity.poolId} ${identity.accountId}\n".getBytes,
      java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND))
    CognitoIdentityResponse(identity.id)
  }

  /**
   * Temporary keys for the identity through the role, valid for an hour; the role must belong to
   * the account of the identity's pool.
   */
  override def createTemporaryCredentials(request: CognitoCredentialsRequest): Future[AwsCredentials] = locked {
    val identity = world.identities.getOrElse(request.cognitoIdentity,
      throw AwsErrors("AmazonCognitoIdentity", 400, "ResourceNotFoundException", s"IdentityId '${request.cognitoIdentity}' not found."))
    val roleAccount = "arn:aws:iam::(\\d{12}):role/.+".r.unapplySeq(request.roleArn).map(_.head)
      .getOrElse(throw AwsErrors("AWSSecurityTokenService", 400, "ValidationError", s"${request.roleArn} is invalid"))
    if (roleAccount != identity.accountId) throw AwsErrors("AWSSecurityTokenService", 403, "AccessDenied",
      "Not authorized to perform sts:AssumeRoleWithWebIdentity")
    val session = Session("ASIA" + Ids.upper(16), Ids.secret(40), Ids.secret(356), identity.accountId, identity.id,
      System.currentTimeMillis + 3600 * 1000L)
    world.sessions(session.accessKey) = session
    AwsCredentials(session.accessKey, session.secretKey, Some(session.token), Some(identity.id))
  }

  override def sendIdentityData(credentials: AwsCredentials, request: SendIdentityDataRequest): Future[String] = locked {
    authenticate(credentials, "AmazonCognitoSync")
    val identity = world.sessions.get(credentials.accessKey).flatMap(s => world.identities.get(s.identity))
      .getOrElse(throw AwsErrors("AmazonCognitoSync", 403, "NotAuthorizedException", "Access to Identity is forbidden"))
    identity.records ++= request.records
    Success()
  }
}
