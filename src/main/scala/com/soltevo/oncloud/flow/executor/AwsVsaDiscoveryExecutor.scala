/*
 * Finds AWS single-node and HA working environments that exist in a region but are not yet
 * registered, so they can be recovered. The shared base lists tagged instances, looks up their
 * stacks in small throttled chunks, and turns a chosen discovery into a Vsa. Each subclass decides
 * how instances form one working environment (one instance or a pair), which stacks qualify, and
 * how a response is built from instance, stack, VPC and subnet data. The validator executors then
 * pick the response whose stackId matches the RecoverVsaRequest, and reject the request when none
 * does.
 */
package com.soltevo.oncloud.flow.executor

import scala.concurrent._
import scala.collection._
import scala.concurrent.duration._

import com.soltevo.oncloud.common._
import com.soltevo.oncloud.rs.common.exception._
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.workingenvironment.execution.vsa._
import com.soltevo.oncloud.futures.serializeFutures
import com.soltevo.oncloud.simplicator.client.aws._
import com.soltevo.oncloud.modules.operations.aws._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.nps.model._
import com.soltevo.oncloud.rest.ha._
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.aws.Messages.Stack
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.simplicator.client.aws.Messages.StackStatus
import com.soltevo.oncloud.simplicator.client.Workflow

/**
 * Carries one discovered environment into recovery; tenantPublicId and clusterCredentials come
 * from the caller, not from AWS.
 */
case class DiscoveredWorkingEnvironmentRequest(
  name:              String,
  publicId:          String,
  tenantPublicId:    String,
  region:            String,
  vpcId:             String,
  stackId:           String,
  clusterAddress:    String,
  clusterCredentials: ClusterCredentials
)

object DiscoveredWorkingEnvironmentRequest {
  /**
   * Both overloads copy the same fields from either response type, so single-node and HA
   * validation yield one request shape.
   */
  def apply(response: DiscoveredVsaResponse, tenantId: String, clusterCredentials: ClusterCredentials): DiscoveredWorkingEnvironmentRequest = {
    import response._
    new DiscoveredWorkingEnvironmentRequest(name, publicId, tenantId, region, vpcId, stackId, clusterAddress, clusterCredentials)
  }

  def apply(response: DiscoveredAwsHaResponse, tenantId: String, clusterCredentials: ClusterCredentials): DiscoveredWorkingEnvironmentRequest = {
    import response._
    new DiscoveredWorkingEnvironmentRequest(name, publicId, tenantId, region, vpcId, stackId, clusterAddress, clusterCredentials)
  }
}

/**
 * T is the discovered-response type that the subclass builds for its environment kind.
 */
abstract class AwsDiscoveryExecutor[T](region: String) extends VsaDiscoveryExecutor[T, DiscoveredWorkingEnvironmentRequest](region) with AwsClient {

  /**
   * Lazy, so the current user's credentials are read from requestContext only on first AWS call.
   */
  lazy val awsCredentials = requestContext.currentUser.awsCredentials

  /**
   * Applied to every fetched stack, so only stacks whose outputs fit the subclass's layout
   * survive.
   */
  def filterStack(stack: Stack): Boolean

  /**
   * Feeds the recoverable flag of each response; a stack in any status outside validStackStatuses
   * is still listed, just marked not recoverable.
   */
  def isStackStatusValid(status: StackStatus.StackStatus) = StackStatus.validStackStatuses.contains(status)

  // => Future[Seq[Instance]]
  def instancesOfWorkingEnvironment() = {
    // Keeps tagged instances except those whose working-environment id filterInstanceAlreadyExist
    // reports, and those carrying a DataBrokerId tag.
    awsClient.instancesWithTagOfWorkingEnvironmentId(awsCredentials, region) map { instances =>
      instances filterNot {
        it => filterInstanceAlreadyExist(it.workingEnvironmentPublicId)
      } filterNot { _.tags.contains("DataBrokerId") }
    }
  }

  def stackInChunks(instances: Seq[Instance], credentials: AwsCredentials, region: String): Future[Seq[Stack]] = {
    // Chunks of two: for example, 5 instances give chunks of 2, 2 and 1, so the log reports 3.
    val chunkInstances = instances.grouped(2).toSeq
    logger.info(s"aws discover - number of chunks ${chunkInstances.length}")

    // each stack lookup is delayed to spread the AWS calls out
    def grabStackWithDelay(instance: Instance): Future[Option[Stack]] =
      Workflow.withDelay(1000 millis) {
        awsClient.stackForInstance(credentials, region)(instance)
      }

    def stacksFromInstances(instances: Seq[Instance]): Future[Seq[Stack]] =
      // Lookups inside one chunk run together, and instances that have no stack (None) are
      // dropped.
      Future.traverse(instances)(grabStackWithDelay) map { _.flatten }

    // Each chunk's future is produced through serializeFutures; the per-chunk results are then
    // flattened and filtered in one step.
    val serStacks = serializeFutures(chunkInstances) { is => stacksFromInstances(is) }
    serStacks map { _.flatten filter filterStack }
  }

  override protected def translateToVsa(request: DiscoveredWorkingEnvironmentRequest): com.soltevo.oncloud.nps.model.Vsa = {
    import request._
    // Only address, credentials and stack id reach the Vsa; name, region and tenant are not passed
    // on.
    new Vsa(clusterAddress, clusterCredentials, stackId)
  }

}

/**
 * Treats every remaining instance as its own working environment.
 */
class AwsVsaDiscoveryExecutor(region: String) extends AwsDiscoveryExecutor[DiscoveredVsaResponse](region) {

  val vsaType = VsaWorkingEnvironmentType.AWS

  override type VsaInstance = Instance

  case class VsaInstanceData(instance: Instance, stack: Stack, vpc: Messages.Vpc, subnet: Messages.Subnet)

  override type DiscoverInstanceData = VsaInstanceData

  def newWorkingEnvironments(): Future[Seq[VsaInstance]] = instancesOfWorkingEnvironment()

  /**
   * Missing tags or a missing management IP become empty strings rather than failing the response.
   */
  def toDiscoveredVsaResponse(data: DiscoverInstanceData): DiscoveredVsaResponse =
    new DiscoveredVsaResponse(
      name = data.instance.tags.getOrElse("WorkingEnvironment", ""),
      publicId = data.instance.tags.getOrElse("WorkingEnvironmentId", ""),
      region = region,
      vpcName = data.vpc.tags.getOrElse("Name", ""),
      vpcId = data.instance.vpcId,
      availabilityZone = data.subnet.availabilityZone,
      subnetId = data.subnet.subnetId,
      stackName = data.stack.name,
      stackId = data.stack.id,
      clusterAddress = data.stack.clusterMgmtIpAddress.getOrElse(""),
      recoverable = isStackStatusValid(data.stack.status)
    )

  /**
   * Curried so it can be handed straight to find over the fetched stacks.
   */
  def stackFor(instance: Instance) = { stack: Stack => stack.forInstance(instance.instanceId) }

  /**
   * Fetches all stacks first, then joins each instance with its stack, VPC and subnet.
   */
  def discoverInstancesData(instances: Seq[VsaInstance]): Future[Seq[DiscoverInstanceData]] = {
    val stacks = stackInChunks(instances, awsCredentials, region)
    stacks.flatMap { stackSeq =>
      def toInstanceData(instance: Instance): SuperCool.FutureOpt[DiscoverInstanceData] = {
        for {
          // If no stack, VPC or subnet is found, this instance yields no data and is removed by
          // the flatten below.
          instanceStack <- SuperCool.FutureOpt(stackSeq find stackFor(instance))
          vpc <- SuperCool.FutureOpt(awsClient.describeVpcById(awsCredentials, region, instance.vpcId))
          subnet <- SuperCool.FutureOpt(awsClient.describeSubnet(awsCredentials, region, instance.subnetId))
        } yield VsaInstanceData(instance, instanceStack, vpc, subnet)
      }
      // All instances are resolved at once; the result order follows the input order.
      Future.traverse(instances)(toInstanceData(_).future)
    } map { _.flatten }
  }

  /**
   * Single-node stacks are recognised by an InstanceId output.
   */
  def filterStack(stack: Messages.Stack): Boolean = stack.outputs.contains("InstanceId")

}

class AwsHaDiscoveryExecutor(region: String) extends AwsDiscoveryExecutor[DiscoveredAwsHaResponse](region) {

  val vsaType = VsaWorkingEnvironmentType.AWSHA

  /**
   * One HA environment is a pair of node instances.
   */
  override type VsaInstance = (Instance, Instance)

  case class HaInstanceData(
    instances:                 Seq[Instance],
    stack:                     Stack,
    vpc:                       Messages.Vpc,
    subnets:                   Seq[Messages.Subnet]
  )
  override type DiscoverInstanceData = HaInstanceData
  override def newWorkingEnvironments(): Future[Seq[VsaInstance]] =
    instancesOfWorkingEnvironment() map {
      // Groups by the stack-id tag and keeps the first and last of each group: two instances give
      // (a, b), a lone instance gives (a, a), and three give first and third.
      _.groupBy(_.tags.get("aws:cloudformation:stack-id")).mapValues(xs => (xs.head, xs.last)).values.toSeq
    }

  def toDiscoveredVsaResponse(data: DiscoverInstanceData): DiscoveredAwsHaResponse =
    new DiscoveredAwsHaResponse(
      name = data.instances.head.tags.getOrElse("WorkingEnvironment", ""),
      publicId = data.instances.head.tags.getOrElse("WorkingEnvironmentId", ""),
      region = region,
      vpcName = data.vpc.tags.getOrElse("Name", ""),
      vpcId = data.instances.head.vpcId,
      availabilityZones = data.subnets map { _.availabilityZone },
      subnetIds = data.subnets map { _.subnetId },
      stackName = data.stack.name,
      stackId = data.stack.id,
      clusterAddress = s"${data.stack.outputs.getOrElse("Node1NodeMgmtNetworkPrimaryIPAddress", "")},${data.stack.outputs.getOrElse("Node2NodeMgmtPrimaryIPAddress", "")}",
      recoverable = isStackStatusValid(data.stack.status)
    )

  /**
   * A stack matches when either node output names this instance.
   */
  def stackFor(instance: Instance): Stack => Boolean = {
    stack =>
      stack.outputs.get("Node1InstanceID").contains(instance.instanceId) ||
        stack.outputs.get("Node2InstanceID").contains(instance.instanceId)
  }

  def discoverInstancesData(instances: Seq[VsaInstance]): Future[Seq[DiscoverInstanceData]] = {
    // Only the first node of each pair is used for stack lookup, halving the throttled AWS calls.
    val stacks = stackInChunks(instances map { _._1 }, awsCredentials, region)
    stacks.flatMap { stackSeq =>
      def toInstaceData(instances: (Instance, Instance)): SuperCool.FutureOpt[DiscoverInstanceData] = {

        for {
          // The stack is found via the first node, while the subnets come from both nodes, which
          // may sit in different zones.
          instanceStack <- SuperCool.FutureOpt(stackSeq find stackFor(instances._1))
          vpc <- SuperCool.FutureOpt(awsClient.describeVpcById(awsCredentials, region, instances._1.vpcId))
          subnet1 <- SuperCool.FutureOpt(awsClient.describeSubnet(awsCredentials, region, instances._1.subnetId))
          subnet2 <- SuperCool.FutureOpt(awsClient.describeSubnet(awsCredentials, region, instances._2.subnetId))
        } yield HaInstanceData(Seq(instances._1, instances._2), instanceStack, vpc, Seq(subnet1, subnet2))
      }
      Future.traverse(instances)(toInstaceData(_).future)
    } map { _.flatten }
  }

  /**
   * HA stacks are recognised by a Node1InstanceID output.
   */
  def filterStack(stack: Messages.Stack): Boolean = stack.outputs.contains("Node1InstanceID")

  /**
   * Created on first use, only when a recovery reaches the post-recover step.
   */
  lazy val mediatorOperations = new MediatorOperations()
  /**
   * After recovery, the mediator of the HA pair is backed up.
   */
  override def handlePostRecoverActions(vsaWorkingEnvironment: VsaWorkingEnvironment) = {
    mediatorOperations.backupMediator(vsaWorkingEnvironment)
  }

}

class AwsVsaDiscoverValidatorExecutor(request: RecoverVsaRequest) extends VsaDiscoverValidatorExecutor[DiscoveredVsaResponse, DiscoveredWorkingEnvironmentRequest] {
  /**
   * The first response with the requested stackId wins; with no match the request fails as a
   * BadRequestException.
   */
  override def validate(response: Seq[DiscoveredVsaResponse]): DiscoveredWorkingEnvironmentRequest =
    response find { _.stackId == request.stackId } map { DiscoveredWorkingEnvironmentRequest(_, request.tenantId, request.clusterCredentials) } getOrElse {
      throw new BadRequestException("Could not find VSA with requested stackId in region")
    }
}

class AwsHaDiscoverValidatorExecutor(request: RecoverVsaRequest) extends VsaDiscoverValidatorExecutor[DiscoveredAwsHaResponse, DiscoveredWorkingEnvironmentRequest] {
  /**
   * Same matching as the single-node validator, applied to HA responses.
   */
  override def validate(response: Seq[DiscoveredAwsHaResponse]): DiscoveredWorkingEnvironmentRequest =
    response find { _.stackId == request.stackId } map { DiscoveredWorkingEnvironmentRequest(_, request.tenantId, request.clusterCredentials) } getOrElse {
      throw new BadRequestException("Could not find VSA with requested stackId in region")
    }
}
