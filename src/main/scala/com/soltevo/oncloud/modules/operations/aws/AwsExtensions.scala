/*
 * Wraps an AwsProtocol client with lookups and actions that the operations layer needs for Cloud
 * Volumes ONTAP deployments: finding instances, volumes, security groups, network interfaces and
 * CloudFormation stacks by filter, polling a stack until it settles, saving console logs and
 * snapshotting attached volumes. The companion object's implicit conversion lets any AwsProtocol
 * in scope call these methods directly, given an implicit ExecutionContext. Every method is
 * stateless: each builds a Filter or request, calls the client once or a few times, and reshapes
 * the returned Future. Lookups that must find something fail their Future with
 * ResourceNotFoundException or BadRequestException instead of returning empty.
 */
package com.soltevo.oncloud.modules.operations.aws

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations.resourceTags
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow.monitor
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState._
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceStatus.ok
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.{readFile, saveConsoleLog}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.ON
import com.soltevo.oncloud.workingenvironment.model._
import org.apache.commons.lang.StringUtils.isEmpty

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object AwsExtensions {

  import scala.language.implicitConversions

  /**
   * Builds a fresh AwsExtensions around the client on every implicit use, binding the
   * ExecutionContext found at the call site.
   */
  implicit def toAwsInstanceHelper(awsClient: AwsProtocol)(implicit ec: ExecutionContext): AwsExtensions = new AwsExtensions(awsClient)(ec)

  /**
   * instanceIds come from stack outputs rather than from EC2, and platformLicenseExists is the
   * isBYOL result for the same stack.
   */
  case class InstanceInformation(instanceType: String, instanceIds: Seq[String], platformLicenseExists: Boolean) {
    /** The instance of a single-node stack. */
    def instanceId: String = instanceIds.headOption.getOrElse(throw new ResourceNotFoundException(s"No instance in stack of instance type $instanceType"))
  }

  /**
   * Yields the stack only once it has reached a terminal state, so callers polling through
   * waitForStack stop on failure and rollback as well as on success and must check the status
   * themselves; a missing stack or one still in progress gives None.
   */
  def isStackReady(stack: Option[Stack]): Option[Stack] = {
    stack match {
      case Some(stack: Stack) =>
        if (stack.status == StackStatus.CREATE_COMPLETE ||
          stack.status == StackStatus.CREATE_FAILED ||
          stack.status == StackStatus.ROLLBACK_COMPLETE ||
          stack.status == StackStatus.ROLLBACK_FAILED) Some(stack)
        else None
      case other => None
    }
  }

  // Tags
  val CLOUD_ONTAP_SERIAL_NUMBER_TAG = "CloudONTAP.serial-number"
  val CLOUD_ONTAP_PARTNER_SERIAL_NUMBER_TAG = "CloudONTAP.partner-serial-number"
  val CLOUD_ONTAP_ENCRYPTION = "CloudONTAP.encryption"
  val ONTAP_ENCRYPTION = "ONTAP"
  val CLOUD_ONTAP_HA_FAILOVER_MODE = "CloudONTAP.failover-mode"
}

/**
 * Holds no state beyond the client, so one instance may serve concurrent calls.
 */
class AwsExtensions(awsClient: AwsProtocol)(implicit val ec: ExecutionContext) extends Loggable {

  import AwsExtensions._

  def vsaStack(credentials: AwsCredentials, region: String, stackId: String): Future[Stack] = {
    // The throw inside map turns an absent stack into a failed Future rather than a thrown
    // exception at the call site.
    awsClient.describeCloudFormationStack(credentials, region, stackId).map(_ getOrElse (throw new ResourceNotFoundException(s"Stack with id $stackId not found")))
  }

  def instanceByInstanceId(credentials: AwsCredentials, region: String, instanceId: String): Future[Option[Instance]] = {
    // If the filter ever matched several instances, only the first would be kept.
    awsClient.describeInstancesWithFilter(credentials, region, Filter("instance-id", instanceId)).map(_.headOption)
  }

  def instancesByVpcId(credentials: AwsCredentials, region: String, vpcId: String): Future[Seq[Instance]] = {
    awsClient.describeInstancesWithFilter(credentials, region, Filter("vpc-id", vpcId))
  }

  def instancesByStackId(credentials: AwsCredentials, region: String, stackId: String, throwErrorIfNoInstanceFound: Boolean = true): Future[Seq[Instance]] = {
    instancesByStackInfo(credentials, region, "id", stackId, throwErrorIfNoInstanceFound)
  }

  def instancesByStackName(credentials: AwsCredentials, region: String, name: String, throwErrorIfNoInstanceFound: Boolean = true): Future[Seq[Instance]] = {
    // Stack names cannot contain underscores, so a name like "my_vsa" is searched as "my-vsa".
    instancesByStackInfo(credentials, region, "name", name.replaceAll("_", "-"), throwErrorIfNoInstanceFound)
  }

  def instancesByStackInfo(credentials: AwsCredentials, region: String, stackCriteria: String, stackInfo: String, throwErrorIfNoInstanceFound: Boolean = true): Future[Seq[Instance]] = {
    // isEmpty treats both null and "" as empty; the error is returned as a failed Future so
    // callers handle it like any other lookup failure.
    if (!isEmpty(stackInfo)) {
      // The criteria forms the tag filter key: "id" gives tag:aws:cloudformation:stack-id, "name"
      // gives tag:aws:cloudformation:stack-name.
      awsClient.describeInstancesWithFilter(credentials, region, Filter(s"tag:aws:cloudformation:stack-$stackCriteria", stackInfo)).map(instances => {
        // With the flag false an empty result is passed through as an empty Seq.
        if (throwErrorIfNoInstanceFound && instances.isEmpty) {
          throw new ResourceNotFoundException(s"No instances found for Stack $stackInfo in Region $region")
        } else {
          instances
        }
      })
    } else {
      Future.failed(new BadRequestException(s"Cannot find instances for a stack with an empty stack $stackCriteria"))
    }
  }

  def instancesBySecurityGroup(credentials: AwsCredentials, region: String, securityGroupId: String): Future[Seq[Instance]] = {
    awsClient.describeInstancesWithFilter(credentials, region, Filter("instance.group-id", securityGroupId))
  }

  def instancesWithTagOfWorkingEnvironmentId(credentials: AwsCredentials, region: String): Future[Seq[Instance]] = {
    // A tag-key filter matches every instance carrying the WorkingEnvironmentId key, whatever its
    // value.
    awsClient.describeInstancesWithFilter(credentials, region, Filter("tag-key", "WorkingEnvironmentId"))
  }

  def vsaInstances(vsa: VsaWorkingEnvironment, credentials: AwsCredentials): Future[Seq[String]] = {
    // Fails with ResourceNotFoundException when the stack has no instances, since the default flag
    // is used.
    instancesByStackId(credentials, vsa.region, vsa.vsa.stackId).map(_.map(_.instanceId))
  }

  def saveInstanceConsoleLogByInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[java.io.File] = {
    awsClient.describeInstanceConsoleLog(credentials, region, instanceId).map { log =>
      // The log returned by the client is read and written under the configured log directory,
      // named by instance id.
      saveConsoleLog(OCCMProperties.logDirectory, instanceId, readFile(log))
    }
  }

  def isInstanceRunning(credentials: AwsCredentials, region: String, instanceId: String): Future[(Boolean, InstanceState.Value)] = {
    awsClient.describeInstanceStatus(credentials, region, instanceId).map {
      // Counts as running only when the state is running and both status checks are ok; for
      // example running with one impaired check gives (false, running).
      case InstanceStatusResponse(`running`, `ok`, `ok`) => (true, running)
      case other => (false, other.status)
    }
  }

  def instanceCountByVpcId(credentials: AwsCredentials, status: WorkingEnvironmentStatus.WorkingEnvironmentStatus, region: String, vpcId: String, creatorUser: com.soltevo.oncloud.security.model.User): Future[Int] = {
    // AWS is only queried for working environments that are ON; a BadRequestException is logged
    // and counted as zero, while any other failure still fails the Future.
    val instancesF = if (ON == status) instancesByVpcId(credentials, region, vpcId) recover {
      case e2: BadRequestException =>
        logger.error(s"Failed getting aws credentials from user $creatorUser. Exception msg: ${e2.getMessage}")
        Seq.empty[Instance]
    }
    else Future.successful(Seq.empty[Instance])

    instancesF.map(_.size)
  }

  /**
   * Matches output keys case-insensitively by suffix, so "InstanceId" and "NodeBInstanceId" are
   * both kept, mapped to their values.
   */
  def stackEc2InstanceIds(stack: Stack) = stack.outputs.filterKeys((key: String) => key.toLowerCase.endsWith("instanceid"))

  def securityGroupByStackId(credentials: AwsCredentials, region: String, stackId: String): Future[Option[SecurityGroup]] = {
    awsClient.describeSecurityGroupsWithFilter(credentials, region,
      Filter("tag:aws:cloudformation:stack-id", stackId)).map(_.headOption)
  }

  def stackForInstance(awsCredentials: AwsCredentials, region: String)(instance: Instance)(implicit actorSystem: ActorSystem) = {
    // An instance without the stack-id tag yields a successful None without calling AWS.
    instance.tags.get("aws:cloudformation:stack-id").fold(Future.successful(None: Option[Stack]))(stackId =>
      awsClient.describeCloudFormationStack(awsCredentials, region, stackId)
    )
  }

  def waitForStack(credentials: AwsCredentials, region: String, stack: Stack)(implicit as: ActorSystem): Future[Stack] = {
    // monitor is handed a call that re-describes the stack on each call and returns Some only
    // in a terminal state.
    monitor(
      awsClient.describeCloudFormationStack(credentials, region, stack.id).map(isStackReady)
    )
  }

  def stackEvents(credentials: AwsCredentials, region: String, stackName: String): Future[Seq[StackEvent]] = {
    awsClient.describeCloudFormationStackEvents(credentials, region, stackName)
  }

  def volumeByVolumeId(credentials: AwsCredentials, region: String, volumeId: String): Future[Option[Volume]] = {
    awsClient.describeEbsVolumesWithFilter(credentials, region, Filter("volume-id", volumeId)).map(_.headOption)
  }

  def volumesByInstanceId(credentials: AwsCredentials, region: String, instanceId: String): Future[Seq[Volume]] = {
    awsClient.describeEbsVolumesWithFilter(credentials, region,
      Filter("attachment.instance-id", instanceId))
  }

  def volumesByInstanceIdAndTag(credentials: AwsCredentials, region: String, instanceId: String, tag: (String, String)): Future[Seq[Volume]] = {
    // Keeps volumes whose tags contain the exact key and value pair; a matching key with a
    // different value is dropped.
    volumesByInstanceId(credentials, region, instanceId).map(_.filter(_.tags.exists(_ == tag)))
  }

  def instancesUsingStackSecurityGroup(credentials: AwsCredentials, region: String, stackId: String): Future[Seq[Instance]] = {
    securityGroupByStackId(credentials, region, stackId).flatMap {
      // A stack without a tagged security group yields no instances rather than an error.
      case None => Future(Seq.empty)
      case Some(sg) => instancesBySecurityGroup(credentials, region, sg.securityGroupId)
    }
  }

  /** The stack's parameters of a working environment as its instance information. */
  def stackParameters(workingEnvironment: VsaWorkingEnvironment): Future[InstanceInformation] = instanceInformation(workingEnvironment)

  def instanceInformation(workingEnvironment: VsaWorkingEnvironment): Future[InstanceInformation] = {

    def getStackParameter(parameterName: String, parameters: Map[String, String]): String = {
      // Throwing here inside the map below fails the returned Future when the parameter is absent.
      parameters.getOrElse(parameterName,
        throw new ResourceNotFoundException(s"Unable to retrieve $parameterName from stack of VSA Working " +
          s"environment with public id: ${workingEnvironment.publicId}"))
    }

    awsClient.describeCloudFormationStack(workingEnvironment.awsCredentials, workingEnvironment.region, workingEnvironment.stackId).map {
      case None => throw new ResourceNotFoundException(s"Unable to find stack for VSA Working environment with public id: ${workingEnvironment.publicId}")
      case Some(stack) => InstanceInformation(instanceType = getStackParameter(AwsModule.INSTANCE_TYPE, stack.parameters),
        instanceIds = stackEc2InstanceIds(stack).values.toSeq, platformLicenseExists = isBYOL(stack))
    }
  }

  def isBYOL(stack: com.soltevo.oncloud.simplicator.client.aws.Messages.Stack): Boolean =
    // True when either the platform license or the platform serial number parameter is present
    // with a non-empty value.
    stack.parameters.exists { case (key, value) =>
      key == AwsModule.PLATFORM_LICENSE && !value.isEmpty ||
        key == AwsModule.PLATFORM_SERIAL_NUMBER && !value.isEmpty
    }

  def networkInterfacesByInstanceId(credentials: AwsCredentials, region: String, instanceId: String): Future[Seq[NetworkInterface]] = {
    awsClient.describeNetworkInterfacesWithFilter(credentials, region, Filter("attachment.instance-id", instanceId))
  }

  def networkInterfacesByTag(interfaces: Seq[NetworkInterface], mainFilter: Filter, secondFilterDeviceIndexValue: Int): NetworkInterface = {
    // Prefers the interface whose tag matches the filter exactly; only when none does is the
    // device index tried, e.g. no tagged interface and index 1 picks the interface attached as
    // device 1, and if neither matches the call throws.
    val interfaceTagO = interfaces.find(netInterface => netInterface.tags.isDefinedAt(mainFilter.key) && netInterface.tags(mainFilter.key) == mainFilter.value)
    val interfaceIndexO = interfaceTagO.fold(interfaces.find(netInterface => netInterface.deviceNumber.isDefined && netInterface.deviceNumber.get == secondFilterDeviceIndexValue))(Some(_))
    interfaceIndexO.getOrElse(throw new AwsInstanceOperations.InstanceInitializationFailureException(s"None of network interfaces have tag (${mainFilter.key},${mainFilter.value}) nor deviceIndex $secondFilterDeviceIndexValue"))
  }

  def dhcpDomainNames(credentials: AwsCredentials, region: String, dhcpOptionsId: String): Future[Seq[String]] = {

    val dhcpOptions: Future[DhcpOptions] = awsClient.describeDhcpOptions(credentials, region, dhcpOptionsId).map(_ getOrElse {
      throw new IllegalArgumentException(s"DHCP options with id $dhcpOptionsId does not exist.")
    })

    // Falls back only when the options lack a domain-name entry, e.g. region "us-east-1" gives
    // "us-east-1.compute.internal".
    dhcpOptions.map(_.configurations.getOrElse("domain-name", Seq(s"$region.compute.internal")))
  }

  def disableInstanceTerminationProtection(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    // Any non-fatal failure is logged and replaced by the value of Success(), so callers continue
    // regardless.
    awsClient.modifyInstanceTerminationPolicy(credentials, region, InstanceTerminationPolicy(instanceId, disableApiTermination = false)).recover {
      case NonFatal(e) => logger.warn(s"Failed to disable Instance Termination Protection for instance '$instanceId'"); Success()
    }
  }

  def takeSnapshotForInstance(instanceId: String, vsa: VsaWorkingEnvironment): Future[String] = {

    def createSnapshots(volumes: Seq[Volume]): Future[Seq[String]] =
      // All snapshots start concurrently and each is tagged once created; a failure of any
      // snapshot or tagging call fails the whole sequence.
      Future.sequence(
        for (volume <- volumes) yield {
          awsClient.createSnapshot(vsa.awsCredentials, vsa.region, volume.volumeId).flatMap(snapshot =>
            awsClient.createTags(vsa.awsCredentials, vsa.region, CreateTagsRequest(Seq(snapshot), snapshotTags(volume, instanceId))))
        })

    def snapshotTags(volume: Volume, instanceId: String): Map[String, String] = {
      val device = VolumeUtils.volumeDevice(volume)
      // Later maps win on key clashes, so the fixed keys override same-named volume or resource
      // tags; aws: prefixed volume tags are dropped before merging.
      volume.tags.filterNot(_._1.startsWith("aws:")) ++ resourceTags(vsa) ++ Map(
        "Tool" -> "CloudManager",
        "Type" -> VolumeUtils.deviceType(device).toString,
        "InstanceId" -> instanceId,
        "Name" -> VolumeUtils.volumeNameTag(volume, vsa.name)
      )
    }

    // Only attached volumes whose device passes needsSnapshot are snapshotted.
    volumesByInstanceId(vsa.awsCredentials, vsa.region, instanceId)
      .map(_ filter { v => v.attachment.exists(attachment => VolumeUtils.needsSnapshot(attachment.device)) })
      .flatMap(createSnapshots)
      .flatMap(_ => FSuccess())
  }

  def tagsByResourceId(credentials: AwsCredentials, region: String, resourceId: String): Future[Map[String, String]] =
    awsClient.describeTagsWithFilter(credentials, region, Filter("resource-id", resourceId))
      .map(_.map(tagKey => (tagKey.key -> tagKey.values.headOption.getOrElse(""))).toMap)
}
