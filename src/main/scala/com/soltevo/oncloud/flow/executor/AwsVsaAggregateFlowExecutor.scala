/*
 * Adapts a generic VSA aggregate flow to AWS, where one instance is one node and the disks are EBS
 * volumes. The inherited flow calls these overrides with AWS wrapper types: node data from the
 * first instance, device names worked out for that instance, created volumes carried as optional
 * infos, validation turning them into confirmed infos, then tagging and attaching those volumes.
 * Attaching yields disk names, which are fed to ZAPI aggregate create or extend calls. Rollback
 * takes the unvalidated optional list together with the instance.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.status2String
import com.soltevo.oncloud.common.audit.model.AuditActionStatus._
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.CapacityUnits._
import com.soltevo.oncloud.flow.executor.AwsVsaAggregateFlowExecutor._
import com.soltevo.oncloud.flow.executor.BasicAwsVsaAggregateFlowExecutor._
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AwsVsaAggregateFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends BasicAwsVsaAggregateFlowExecutor(workingEnvironment) with ZapiClient {

  override type ProviderVolumeInfosOptional = AwsVolumeInfosOptional

  override type ProviderVolumeInfos = AwsVolumeInfos

  override type ProviderNodeData = AwsInstanceData

  override type DiskNames = AwsDiskNames

  /**
    * In AWS 1 instance reflects as 1 node
    */
  override val nodeCount = 1

  override def providerNodes(): Future[ProviderNodeData] = {
    // Only the head instance is used; if instances() returns an empty list, head throws inside map
    // and the future fails.
    instances().map(instances => AwsInstanceData(instances.head))
  }

  override def addAuditRecordForAddDisks(numberOfDisks: Int, diskSize: Capacity): Future[String] = {
    // Logged with Success status in the audit group keyed by the request id; the size is shown
    // converted to GB.
    auditGroupFacade.addRecord(
      AddAuditGroupRecordRequest(
        requestId = requestContext.requestId,
        actionName = s"User has approved purchasing $numberOfDisks AWS disks of ${diskSize.convertTo(GB)}",
        status = Success
      ))
  }

  override def calculateDeviceNames(providerNodeData: ProviderNodeData, numberOfDisks: Int): Future[Set[String]] = {
    calculateDeviceNamesBase(providerNodeData.instance, numberOfDisks)
  }

  override def createProviderVolumes(deviceNames: Set[String], providerNodeData: ProviderNodeData, diskSize: Capacity, diskType: String): Future[ProviderVolumeInfosOptional] = {
    createEbsVolumes(deviceNames, providerNodeData.instance, diskSize, diskType).map(AwsVolumeInfosOptional)
  }

  override def postOperationOnProviderVolumes(providerVolumeInfos: ProviderVolumeInfos): Future[String] = {
    tagEbsVolumes(providerVolumeInfos.volumeList)
  }

  override def addDisksToVsaAggregate(aggregateName: String, diskNames: DiskNames): Future[String] = {
    addDisksToAggregate(aggregateName)(diskNames.names)
  }

  override def createVsaAggregate(aggregateName: String, ontapEncrypted: Boolean, diskNames: DiskNames): Future[String] = {
    createAggregate(aggregateName, ontapEncrypted)(diskNames.names)
  }

  override def attachProviderVolumes(providerVolumeInfos: ProviderVolumeInfos, providerNodeData: ProviderNodeData, homeNode: Option[String] = None): Future[DiskNames] = {
    // Takes the first ZAPI node's name for every attachment and ignores homeNode. Future.traverse
    // attaches the volumes concurrently but keeps the volume list's order, and one failed attach
    // fails the whole result.
    zapiClient.describeNodes(workingEnvironment.zapiCredentials).map(_.head).flatMap { node =>
      Future.traverse(providerVolumeInfos.volumeList) { providerVolumeInfo =>
        attachEbsVolume(providerVolumeInfo, providerNodeData.instance.instanceId, node.nodeName)
      }.map(disks => AwsDiskNames(disks))
    }
  }

  override def aggregateCreateOrExtendRollback(providerVolumeInfos: ProviderVolumeInfosOptional, provideNodeData: ProviderNodeData): Future[String] = {
    aggregateCreateOrExtendRollbackBase(providerVolumeInfos.volumeList, provideNodeData.instance)
  }

  override def validateProviderVolumesCreation(providerVolumeInfos: ProviderVolumeInfosOptional): ProviderVolumeInfos = {
    // Runs synchronously, outside the Future chain, and unwraps the optional infos into confirmed
    // ones.
    AwsVolumeInfos(validateEbsVolumesCreation(providerVolumeInfos.volumeList))
  }

  override def currentTotalDisksPerInstance(): Future[Int] = {
    // Counts whatever providerVolumes() returns; with nodeCount fixed at 1, this count describes
    // the single instance.
    providerVolumes().map(_.length)
  }
}

/**
 * Case classes that bind the abstract type members; the Optional variant holds attachment infos
 * before validation.
 */
object AwsVsaAggregateFlowExecutor {

  case class AwsInstanceData(instance: Instance)

  case class AwsDiskNames(names: Seq[String])

  case class AwsVolumeInfosOptional(volumeList: Seq[AwsVolumeAttachmentInfoOptional])

  case class AwsVolumeInfos(volumeList: Seq[AwsVolumeAttachmentInfo])

}
