/*
 * Assembles the customer-facing view of a managed AWS working environment from AWS instance,
 * subnet and EBS volume data, ONTAP cluster and HA properties, and pending tasks.
 * instanceResponses gathers the cluster-wide data once. It then runs buildInstanceResponse for
 * every node instance and any mediator, and falls back to a single placeholder row if anything
 * fails. targetInstanceTypes lists the instance types the first stack instance could move to,
 * given its current data capacity. vsaActionsRequired and actionsRequiredF return the required
 * actions, minus those hidden in the managed service or handled automatically, and none at all
 * while tasks are active.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.action.{ActionsRequiredOperations, ActionsRequiredOperationsImpl}
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.flow.executor.AwsDescribeFlowExecutor
import com.soltevo.oncloud.flow.executor.awsha.AwsHaDescribeFlowExecutor
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManager
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.{VsaWithStatus, onStatuses}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.volumeView.{ActionRequiredResponse, EbsVolumeDetails, InstanceTypeResponse, ManagedInstanceResponse}
import com.soltevo.oncloud.rest.vsa.{HaProperties, OntapNodeProperties}
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, InstanceState}
import com.soltevo.oncloud.simplicator.client.mediator.MediatorStatusCode
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{DEGRADED, ON, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import scala.util.control.NonFatal

class ManagedInstanceRetriever extends AwsClient {

  /**
   * Each collaborator is created on first use, so building a retriever allocates nothing until a
   * method needs that dependency.
   */
  lazy val configDao = new ConfigDao(actorSystem)
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val vsaVolumeOperations = new VsaVolumeOperations
  lazy val actionsRequiredOperations: ActionsRequiredOperations = new ActionsRequiredOperationsImpl
  lazy val mediatorOperations = new MediatorOperations
  lazy val taskRegistry = new TaskRegistry

  /**
   * HA environments get the HA executor; each call builds a new executor instance.
   */
  def describeFlowExecutor(vsa: VsaWorkingEnvironment) = if (vsa.isAwsHa) new AwsHaDescribeFlowExecutor(vsa) else new AwsDescribeFlowExecutor(vsa)

  /**
   * Combines one instance's AWS data with cluster-wide inputs; tags whose key starts with "aws:"
   * are dropped and a missing name becomes an empty string.
   */
  def buildInstanceResponse(we: VsaWorkingEnvironment, instance: Instance, nodes: Seq[OntapNodeProperties], volumeNames: Seq[String], vsaStatus: WorkingEnvironmentStatus, haProperties: HaProperties): Future[ManagedInstanceResponse] = {
    for {
      ebsVolumes <- awsClient.volumesByInstanceId(we.awsCredentials, we.region, instance.instanceId)
      // Volumes are counted per distinct size and type, e.g. three 500 GiB gp2 volumes plus one 1
      // TiB st1 volume yield two entries with counts 3 and 1.
      ebsVolumesDetails = ebsVolumes.groupBy(vol => (vol.size, vol.volumeType)).map {
        case ((size, volType), volumes) =>
          EbsVolumeDetails(volumes.size, size.prettifyUpToTB, volType.toString)
      }.toSeq
      subnetO <- awsClient.describeSubnet(we.awsCredentials, we.region, instance.subnetId)
      // Throwing inside this binding fails the returned Future rather than escaping to the caller.
      subnetCidr = subnetO.map(_.cidrBlock).getOrElse(throw new RuntimeException(s"Subnet ${instance.subnetId} does not exist"))
      // Only an instance matching an ONTAP node by cloud provider id later receives the volume
      // names; the mediator and unmatched instances get an empty list.
      nodeO = nodes.find(_.cloudProviderId == instance.instanceId)
      // An instance counts as the mediator only when its name equals the name derived from the
      // working environment name; an unnamed instance never does.
      isMediator = instance.name.fold(false)(name => name == MediatorOperations.mediatorName(we.name))

      // a degraded working environment reports a per-instance status
      status = (vsaStatus, isMediator) match {
        case (DEGRADED, true) =>
          // Lazy, so mediator status is read only when the mediator instance is running.
          lazy val reallyDegraded = haProperties.mediatorStatus.statusCode == MediatorStatusCode.SYSTEM_UP
          if (instance.state == InstanceState.running) {
            if (reallyDegraded) DegradedInstanceStatus.DEGRADED_ON else DegradedInstanceStatus.DEGRADED_FAILED
          } else {
            DegradedInstanceStatus.DEGRADED_OFF
          }
        // Case order matters: takeover is tested before plain health, otherwise a healthy node in
        // takeover would report DEGRADED_ON. An unhealthy node that is not running, or an instance
        // without a node, falls to DEGRADED_OFF.
        case (DEGRADED, false) =>
          nodeO match {
            case Some(node) if node.healthy && node.inTakeover => DegradedInstanceStatus.DEGRADED_IN_TAKEOVER
            case Some(node) if node.healthy => DegradedInstanceStatus.DEGRADED_ON
            case Some(node) if !node.healthy && instance.state == InstanceState.running => DegradedInstanceStatus.DEGRADED_FAILED
            case _ => DegradedInstanceStatus.DEGRADED_OFF
          }
        // Any status other than DEGRADED is passed through unchanged for every instance.
        case _ => vsaStatus
      }
    } yield ManagedInstanceResponse(
      workingEnvironmentId = we.publicId,
      instanceId = instance.instanceId,
      name = instance.name.getOrElse(""),
      instanceType = instance.instanceType,
      status = status.toString,
      region = we.region,
      availabilityZone = instance.availabilityZone,
      subnetCidr = subnetCidr,
      ebsVolumes = ebsVolumesDetails,
      volumes = nodeO.fold(Seq.empty[String])(_ => volumeNames),
      awsTags = instance.tags.filterNot({ case (k, _) => k.startsWith("aws:") }),
      isMediator = isMediator
    )
  }

  /**
   * Steps run in sequence: instances, optional mediator, aggregates, cluster properties, HA
   * properties, then per-instance responses.
   */
  def instanceResponses(vsaWithStatus: VsaWithStatus): Future[Seq[ManagedInstanceResponse]] = {
    val we = vsaWithStatus.vsa

    val fullResponse = for {
      nodeInstances <- awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId)
      mediatorInstance <- if (we.isAwsHa) mediatorOperations.mediatorInstance(we).map(Some(_)) else Future.successful(Option.empty[Instance])
      // Aggregates are fetched only for statuses in onStatuses; otherwise no volume names are
      // shown.
      aggregates <- if (onStatuses.contains(vsaWithStatus.status.status)) aggregateFlowDelegator.aggregatesFlow(we) else Future.successful(Seq.empty)
      // Root aggregates are skipped entirely, then root volumes inside the remaining aggregates,
      // leaving only user volume names.
      volumeNames = aggregates.filterNot(_.isRoot).flatMap(aggr => aggr.volumes).filterNot(_.rootVolume).map(_.name)
      clusterProps <- describeFlowExecutor(we).ontapClusterProperties(Seq(), vsaWithStatus.statusF)
      haProps <- describeFlowExecutor(we).haProperties(vsaWithStatus.statusF)
      // Responses are built concurrently and keep input order with the mediator last; one failure
      // fails the whole sequence.
      instances <- Future.traverse(nodeInstances ++ mediatorInstance) { instance =>

        buildInstanceResponse(we, instance, clusterProps.nodes, volumeNames, vsaWithStatus.status.status, haProps)
      }
    } yield instances

    // Any non-fatal failure in the chain becomes a single placeholder row, so callers get a result
    // rather than an error; fatal errors still propagate.
    fullResponse recoverWith {
      case NonFatal(_) => partialInstanceResponse(vsaWithStatus)
    }
  }

  /**
   * Carries only the environment id, region and overall status; every instance-specific field is
   * "N/A" or empty.
   */
  def partialInstanceResponse(vsaWithStatus: VsaWithStatus): Future[Seq[ManagedInstanceResponse]] = {
    Future.successful {
      Seq(
        ManagedInstanceResponse(
          workingEnvironmentId = vsaWithStatus.vsa.publicId,
          instanceId = "N/A",
          name = "N/A",
          instanceType = "N/A",
          status = vsaWithStatus.status.status.toString,
          region = vsaWithStatus.vsa.region,
          availabilityZone = "N/A",
          subnetCidr = "N/A",
          ebsVolumes = Seq.empty,
          volumes = Seq.empty,
          awsTags = Map.empty,
          isMediator = false
        )
      )
    }
  }

  def targetInstanceTypes(we: VsaWorkingEnvironment): Future[Seq[InstanceTypeResponse]] = {
    for {
      // An empty instance list makes head throw, which fails the returned Future.
      instance <- awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId).map(_.head)

      dataEbsVolumes <- awsClient.volumesByInstanceIdAndTag(we.awsCredentials, we.region, instance.instanceId, "Name" -> s"data::${we.name}")
      // Sums the sizes of EBS volumes tagged as this environment's data volumes.
      currentCapacity = dataEbsVolumes.foldLeft(com.soltevo.oncloud.common.storage.Capacity.empty)((sum, vol) => sum + vol.size)

      licAndInstTypes <- vsaWorkingEnvironmentOperations.licenseAndInstanceTypes(we)
      // Keeps license entries whose capacity limit is at least current capacity; with 3 TB in use,
      // a 2 TB entry is dropped and a 10 TB entry kept.
      instanceTypeInfos = licAndInstTypes.filterNot(_.capacityLimit < currentCapacity).flatMap(_.instanceTypes)
      // Excludes the current type, then removes duplicates shared across licenses and sorts by
      // name.
      instanceTypes = instanceTypeInfos.map(_.instanceType).filterNot(_ == instance.instanceType).distinct.sorted
    } yield instanceTypes.map(InstanceTypeResponse)
  }

  protected def actionsRequiredF(vsaWithStatus: VsaWithStatus): Future[Seq[ActionRequired]] = {

    def actionsRequiredFilterOut(actionsRequired: Seq[ActionRequired]): Seq[ActionRequired] = {

      val notSupportedActionTypes =
        Seq(
          ActionRequiredType.CloudSyncTrialExpired,      //no support for sync in managed service
          ActionRequiredType.CloudSyncTrialWarning,      //no support for sync in managed service
          ActionRequiredType.CloudSyncTrialReminder,     //no support for sync in managed service
          ActionRequiredType.CloudSyncLicenseReminder,   //no support for sync in managed service
          ActionRequiredType.CloudSyncLicenseWarning,    //no support for sync in managed service
          ActionRequiredType.CloudSyncLicenseExpired     //no support for sync in managed service
        )

      //we do not show to customers action requirement that are to be auto-handled
      val actionsFilteredAutoManaged = AutoVsaCapacityManager.filterOutAutoManagedActionsRequired(actionsRequired, autoVsaCapacityManagementEnabled = true)

      // Matching is by string because actionType is compared with each enum value's toString.
      actionsFilteredAutoManaged.filterNot(ar => notSupportedActionTypes.map(_.toString).contains(ar.actionType))
    }

    for {
      activeActions <- taskRegistry.tasksForWorkingEnvironment(requestContext, vsaWithStatus.vsa.publicId)
      // While any task is registered for the environment, required actions are not fetched at all
      // and the result is empty.
      actionsRequired <- if(activeActions.nonEmpty) Future.successful(Seq.empty) else actionsRequiredOperations.actionsRequired(vsaWithStatus.vsa, vsaWithStatus.statusF)
    } yield actionsRequiredFilterOut(actionsRequired)

  }

  def vsaActionsRequired(vsaWithStatus: VsaWithStatus): Future[Seq[ActionRequiredResponse]] = {
    // A null status, or any status other than ON or DEGRADED, takes the else branch, which skips
    // volume lookup and per-type deduplication.
    if (vsaWithStatus.status != null && (vsaWithStatus.status.status == ON || vsaWithStatus.status.status == DEGRADED)) {
      for {
        volumes <- vsaVolumeOperations.allVolumes(vsaWithStatus.vsa)
        volumeNames = volumes.filter(!_.rootVolume).map(_.name)
        actions <- actionsRequiredF(vsaWithStatus)
        // Keeps the first action of each type; two actions of one type become one. The result
        // order follows the grouped Map, not the input order.
        distinctActions = actions.groupBy(_.actionType).map(_._2.head).toSeq
      } yield distinctActions map { a => new ActionRequiredResponse(a, volumeNames) }
    } else {
      actionsRequiredF(vsaWithStatus) map { _ map { a => new ActionRequiredResponse(a, Seq.empty) } }
    }
  }

}

/**
 * Per-instance statuses used only when the environment is DEGRADED; their names become the status
 * string in responses.
 */
object DegradedInstanceStatus extends Enumeration {
  type DegradedInstanceStatus = Value

  val DEGRADED_ON = Value
  val DEGRADED_OFF = Value
  val DEGRADED_FAILED = Value
  val DEGRADED_IN_TAKEOVER = Value
}
