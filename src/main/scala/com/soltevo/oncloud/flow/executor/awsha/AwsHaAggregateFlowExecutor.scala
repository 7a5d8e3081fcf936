/*
 * Supplies the per-node steps of the AWS aggregate create-or-extend flow for a two-node HA pair.
 * Each step runs on both nodes. Instances are found from the stack outputs, and one set of device
 * names is reused on both nodes. EBS volumes are then created, tagged, attached and, on failure,
 * rolled back per node. Per-node values travel between steps in the companion case classes, with
 * node 1 in the first field.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, status2String, AuditActionStatus => aas}
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.CapacityUnits._
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.flow.executor.BasicAwsVsaAggregateFlowExecutor
import com.soltevo.oncloud.flow.executor.BasicAwsVsaAggregateFlowExecutor._
import com.soltevo.oncloud.flow.executor.awsha.AwsHaAggregateFlowExecutor.{AwsHaDiskNames, AwsHaInstanceData, AwsHaVolumeInfos, AwsHaVolumeInfosOptional}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import scala.concurrent.Future

class AwsHaAggregateFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends BasicAwsVsaAggregateFlowExecutor(
  workingEnvironment
) with ZapiClient {

  override type ProviderNodeData = AwsHaInstanceData

  override type ProviderVolumeInfosOptional = AwsHaVolumeInfosOptional

  override type ProviderVolumeInfos = AwsHaVolumeInfos

  override type DiskNames = AwsHaDiskNames

  override val nodeCount = 2
  val nodeOperations = new NodeOperations()

  /**
   * numberOfDisks counts per node, so a request for 3 disks is recorded as 6 AWS disks with 3 in
   * each node.
   */
  override def addAuditRecordForAddDisks(numberOfDisks: Int, diskSize: Capacity): Future[String] = auditGroupFacade.addRecord(
    AddAuditGroupRecordRequest(requestId = requestContext.requestId, actionName = s"User has approved purchasing ${numberOfDisks * 2} AWS disks of " +
      s"${diskSize.convertTo(GB)} (${numberOfDisks} disks in each node)", status = aas.Success))

  override def maxNumberOfDisksPerAggregateExceptionMessage(aggregateName: String): String = {
    s"Aggregate ${aggregateName} cannot have more than ${CapacityConstants.maxDisksPerAggregate} disks per node"
  }

  override def maxAllowedDisksExceptionMessage(maxAllowedDisks: Int): String = {
    s"VSA Limit of ${maxAllowedDisks} EBS volumes per node was reached"
  }

  /**
   * If either output key is missing, the future fails with a RuntimeException. An id with no
   * matching instance is dropped by flatten, so the result, node 1 then node 2, can hold fewer
   * than two instances.
   */
  override def instances(): Future[Seq[Instance]] = {
    for {
      stack <- vsaStack
      instances <- AwsExtensions.toAwsInstanceHelper(awsClient).instancesByStackId(awsCredentials, region, workingEnvironment.vsa.stackId)
      instanceId1 = stack.outputs.getOrElse("Node1InstanceID", throw new RuntimeException(s"Node1InstanceID output parameter not found in stack with id " +
        s"${workingEnvironment.vsa.stackId}"))
      instanceId2 = stack.outputs.getOrElse("Node2InstanceID", throw new RuntimeException(s"Node2InstanceID output parameter not found in stack with id " +
        s"${workingEnvironment.vsa.stackId}"))
      instance1 = instances.find(_.instanceId == instanceId1)
      instance2 = instances.find(_.instanceId == instanceId2)
    }
      yield Seq(instance1, instance2).flatten
  }

  /**
   * Element 0 becomes instance1 and element 1 becomes instance2, following the order that
   * instances() yields.
   */
  override def providerNodes(): Future[ProviderNodeData] = instances() map { instances =>
    AwsHaInstanceData(instances.head, instances(1))
  }

  /**
   * The names come from node 1 alone and are reused on node 2, so both nodes' volumes share the
   * same device names.
   */
  override def calculateDeviceNames(providerNodeData: ProviderNodeData, numberOfDisks: Int): Future[Set[String]] = calculateDeviceNamesBase(providerNodeData.instance1, numberOfDisks)

  override def createProviderVolumes(deviceNames: Set[String], providerNodeData: ProviderNodeData, diskSize: Capacity, diskType: String): Future[ProviderVolumeInfosOptional] = {
    // Both nodes' volumes are created concurrently, and Future.traverse keeps input order, so
    // result 0 is node 1's list.
    Future.traverse(Seq(providerNodeData.instance1, providerNodeData.instance2))(
      createEbsVolumes(deviceNames, _, diskSize, diskType)) map { providerVolumesList: Seq[Seq[AwsVolumeAttachmentInfoOptional]] =>
      AwsHaVolumeInfosOptional(providerVolumesList.head, providerVolumesList(1))
    }
  }

  override def postOperationOnProviderVolumes(providerVolumeInfos: ProviderVolumeInfos): Future[String] = {
    // Completes with Success only after tagging finishes on both nodes; a failure on either node
    // fails the future.
    Future.traverse(Seq(providerVolumeInfos.node1VolumeList, providerVolumeInfos.node2VolumeList))(
      tagEbsVolumes(_)) map (_ => Success)

  }

  override def attachProviderVolumes(providerVolumeInfos: ProviderVolumeInfos, providerNodeData: ProviderNodeData, homeNode: Option[String] = None): Future[DiskNames] = {

    // (volumes, instance, pool): the home node's own volumes go to pool 0, its partner's to pool 1
    val defaultList = Seq((providerVolumeInfos.node2VolumeList, providerNodeData.instance2.instanceId, Some(1)), (providerVolumeInfos.node1VolumeList, providerNodeData.instance1.instanceId, Some(0)))
    // In both lists the first entry uses pool 1 and the second uses pool 0. The returned
    // AwsHaDiskNames therefore holds pool 1 disks first and pool 0 disks second, whichever node is
    // home.
    val oppositeList = Seq((providerVolumeInfos.node1VolumeList, providerNodeData.instance1.instanceId, Some(1)), (providerVolumeInfos.node2VolumeList, providerNodeData.instance2.instanceId, Some(0)))

    for {
      (node1Name, _) <- {
        nodeOperations.haNodeNames(workingEnvironment.zapiCredentials, awsCredentials,
          region, workingEnvironment.stackId)
      }

      // None or node 1's name picks defaultList, and any other name picks oppositeList, so with
      // home on node 2 its own volumes join pool 0.
      list = homeNode.fold(defaultList) { n =>
        if (n == node1Name) defaultList else oppositeList
      }

      // Groups go to serializeFutures in list order, while the volumes within one group attach
      // concurrently. Every attachment names the home node, which defaults to node 1.
      attachProviderVolumesList <- serializeFutures(list) {
        case (nodeVolumeList, instanceId, pool) =>
          Future.traverse(nodeVolumeList) { providerVolumeInfo =>
            attachEbsVolume(providerVolumeInfo, instanceId, homeNode.getOrElse(node1Name), pool)
          }
      }
    } yield AwsHaDiskNames(attachProviderVolumesList.head, attachProviderVolumesList(1))
  }

  override def addDisksToVsaAggregate(aggregateName: String, diskNames: DiskNames): Future[String] = {
    // The second slot (pool 0 disks) fills the Option argument and the first slot (pool 1 disks)
    // fills the second argument list; createVsaAggregate passes them the same way.
    addDisksToAggregate(aggregateName, Some(diskNames.node2DiskNames))(diskNames.node1DiskNames)
  }

  override def createVsaAggregate(aggregateName: String, ontapEncrypted: Boolean, diskNames: DiskNames): Future[String] = {
    createAggregate(aggregateName, ontapEncrypted, Some(diskNames.node2DiskNames))(diskNames.node1DiskNames)
  }

  /**
   * Each node's volumes are rolled back against that node's own instance, with both nodes handled
   * concurrently.
   */
  override def aggregateCreateOrExtendRollback(providerVolumeInfos: ProviderVolumeInfosOptional, providerNodeData: ProviderNodeData): Future[String] = {
    Future.traverse(Seq((providerVolumeInfos.node1VolumeList, providerNodeData.instance1),
      (providerVolumeInfos.node2VolumeList, providerNodeData.instance2)))({
      case (nodeVolumeList, instance) => aggregateCreateOrExtendRollbackBase(nodeVolumeList, instance)
    }) map (_ => Success)
  }

  override def validateProviderVolumesCreation(providerVolumeInfos: ProviderVolumeInfosOptional): ProviderVolumeInfos = {
    AwsHaVolumeInfos(validateEbsVolumesCreation(providerVolumeInfos.node1VolumeList),
      validateEbsVolumesCreation(providerVolumeInfos.node2VolumeList))
  }

  // volumes are split evenly between the two nodes
  def currentTotalDisksPerInstance(): Future[Int] = {
    // This uses integer division, so 7 volumes in total yields 3.
    providerVolumes() map (p => p.length / 2)
  }
}

/**
 * In an AwsHaDiskNames filled by attachProviderVolumes, the first field holds pool 1 disks and the
 * second holds pool 0 disks, not node 1 and node 2.
 */
object AwsHaAggregateFlowExecutor {

  case class AwsHaInstanceData(instance1: Instance, instance2: Instance)

  case class AwsHaDiskNames(node1DiskNames: Seq[String], node2DiskNames: Seq[String])

  case class AwsHaVolumeInfosOptional(node1VolumeList: Seq[AwsVolumeAttachmentInfoOptional], node2VolumeList: Seq[AwsVolumeAttachmentInfoOptional])

  case class AwsHaVolumeInfos(node1VolumeList: Seq[AwsVolumeAttachmentInfo], node2VolumeList: Seq[AwsVolumeAttachmentInfo])

}
