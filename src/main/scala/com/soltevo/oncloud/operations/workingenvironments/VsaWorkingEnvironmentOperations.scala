/*
 * Builds AWS tags for a VSA working environment's volumes and snapshots. snapshotTags merges the
 * volume's own tags with environment tags, then adds fixed tool, device-type, instance and name
 * tags; volumeDevice supplies the attachment device. The class holds the operations on the cloud
 * (VSA) working environments the current user sees.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.flow.executor.AwsDescribeFlowExecutor
import com.soltevo.oncloud.flow.executor.awsha.AwsHaDescribeFlowExecutor
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.LicenseAndInstanceType
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.vsa.{AwsProperties, AwsTag, EncryptionProperties, OntapClusterProperties, VsaWorkingEnvironmentResponse, WritingSpeedRequest, WritingSpeedState}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{AsupModifyProxyUrlRequest, ModifyBroadcastDomainRequest, SendAsup, SystemCliRequest}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.common.utils.CloudResourceTag
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.flow.executor.AwsCreateVsaValidatorExecutor
import com.soltevo.oncloud.rest.validation.PatternValidators.{AmazonTagKey, AmazonTagValue, SvmName}
import com.soltevo.oncloud.rest.vsa.ProviderVolumeTypeResponse
import com.soltevo.oncloud.flow.executor.BaseCreateVsaValidatorExecutor
import com.soltevo.oncloud.zapi.ZapiOperations._
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.execution.vsa.DeviceTypes
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future

object VsaWorkingEnvironmentOperations {

  /**
   * The user's tags of a create request as a tag map; a tag without a value gets an empty one.
   */
  def toTagsMap(awsTags: Option[Seq[AwsTag]]): Map[String, String] =
    awsTags.getOrElse(Seq.empty).map(tag => tag.tagKey._1 -> tag.tagValue.fold("")(_._1)).toMap

  def resourceTags(workingEnvironment: VsaWorkingEnvironment): Map[String, String] = {
    Map("WorkingEnvironment" -> workingEnvironment.name, "WorkingEnvironmentId" -> workingEnvironment.publicId)
  }

  def volumeNameTag(volume: Messages.Volume, weName: String): String = {
    s"${DeviceTypes.read(volumeDevice(volume))}::$weName"
  }

  def snapshotTags(workingEnvironment: VsaWorkingEnvironment, volume: Messages.Volume, instanceId: String): Map[String, String] = {
    val result: Map[String, String] = resourceTags(workingEnvironment)
    val device = volumeDevice(volume)
    // On duplicate keys the right-hand map wins, so the environment and fixed tags replace volume
    // tags; volume tags starting with aws: are dropped.
    volume.tags.filterNot(_._1.startsWith("aws:")) ++ result ++ Map(
      "Tool" -> "CloudManager", "Type" -> DeviceTypes.read(device).toString, "InstanceId" -> instanceId, "Name" -> volumeNameTag(volume, workingEnvironment.name)
    )
  }

  def volumeDevice(volume: Messages.Volume): String = {
    // An unattached volume throws ResourceNotFoundException, so volumeNameTag and snapshotTags
    // fail too.
    val map = volume.attachment.fold(throw new ResourceNotFoundException(s"No attachment to volume: ${volume.volumeId}")) {
      (attachment) => attachment.device
    }
    map
  }
}

/**
 * Operations on the cloud (VSA) working environments the current user sees: their describe
 * responses, their instances and tags, start and stop, and the checks made before a deletion.
 */
class VsaWorkingEnvironmentOperations extends GeneralWorkingEnvironmentOperations with VsaWorkingEnvironmentGeneral with AwsClient {

  def info(we: VsaWorkingEnvironment, fields: Seq[Expand]): Future[VsaWorkingEnvironmentResponse] =
    VsaFlowFactory.vsaDescriber(we).info(fields).map(_.asInstanceOf[VsaWorkingEnvironmentResponse])

  /**
   * The AWS working environments (single node and HA) the user sees, of one tenant when given.
   */
  def infos(tenantId: Option[String], fields: Seq[Expand]): Future[Seq[VsaWorkingEnvironmentResponse]] =
    Future.traverse(vsaWorkingEnvironmentsOfSpecificUser(tenantId, requestContext.currentUser).filterNot(_.isAzure))(info(_, fields))

  def allInfos(fields: Seq[Expand]): Future[Seq[VsaWorkingEnvironmentResponse]] =
    Future.traverse(makeVsaWorkingEnvironmentDao().getAll().filterNot(_.isAzure))(info(_, fields))

  def existsByName(name: String): Boolean = makeVsaWorkingEnvironmentDao().workingEnvironmentByName(name).isDefined

  def instanceIds(we: VsaWorkingEnvironment): Future[Seq[String]] =
    awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId).map(_.map(_.instanceId))

  private def awsDescriber(we: VsaWorkingEnvironment): AwsDescribeFlowExecutor =
    if (we.isAwsHa) new AwsHaDescribeFlowExecutor(we) else new AwsDescribeFlowExecutor(we)

  def awsProperties(we: VsaWorkingEnvironment, statusF: Future[WorkingEnvironmentStatusExtended]): Future[AwsProperties] =
    awsDescriber(we).cloudProviderProperties(statusF)

  def encryptionProperties(we: VsaWorkingEnvironment, statusF: Future[WorkingEnvironmentStatusExtended]): Future[EncryptionProperties] =
    awsDescriber(we).encryptionProperties(statusF)

  def ontapClusterProperties(fields: Seq[Expand], we: VsaWorkingEnvironment): Future[OntapClusterProperties] =
    awsDescriber(we).ontapClusterProperties(fields, calculateStatus(we))

  def reservedSize(we: VsaWorkingEnvironment, statusF: Future[WorkingEnvironmentStatusExtended]): Future[Capacity] =
    reservedSize(we.zapiCredentials, statusF)

  def licenseAndInstanceTypes(we: VsaWorkingEnvironment): Future[Seq[LicenseAndInstanceType]] =
    ConfigService(we).licenseAndInstanceTypesForVsa()

  def start(we: VsaWorkingEnvironment): Future[String] = VsaFlowFactory.vsaStarter(we).startFlow()

  def stop(we: VsaWorkingEnvironment, takeSnapshots: Boolean): Future[String] = VsaFlowFactory.vsaStopper(we).startFlow(takeSnapshots)

  /**
   * The tags users may edit: those of the first node instance on AWS, of the resource group on
   * Azure, without the cloud's own and the program's tags.
   */
  def userTags(we: VsaWorkingEnvironment): Future[Map[String, String]] = {
    val tagsF =
      if (we.isAzure) AzureVsaWorkingEnvironmentOperations.resourceGroupForVsa(we).map(_.tags)
      else awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId).map(_.headOption.fold(Map.empty[String, String])(_.tags))
    tagsF.map(TagUtils.filterOutAwsAndOccmTags)
  }

  /**
   * A working environment that takes part in SnapMirror replication, as source or destination,
   * cannot be deleted from the cloud while it is ON; a local delete only forgets it.
   */
  def validateSnapmirrorExistance(we: VsaWorkingEnvironment, status: WorkingEnvironmentStatus.WorkingEnvironmentStatus, localDelete: Boolean): Future[String] =
    if (localDelete || status != WorkingEnvironmentStatus.ON) FSuccess[String]()
    else for {
      destinations <- zapiClient.describeSnapMirrors(we.zapiCredentials)
      sources <- zapiClient.describeSnapMirrorDestinations(we.zapiCredentials)
    } yield {
      if (destinations.nonEmpty || sources.nonEmpty)
        throw new BadRequestException(s"Working environment ${we.name} has SnapMirror relationships. Delete them before deleting the working environment")
      Success()
    }

  /**
   * The writing speed asked for, once it is known to differ from the current one.
   */
  def validateModifyLowDurabilityRequest(we: VsaWorkingEnvironment, request: WritingSpeedRequest): Future[WritingSpeedState.Value] = {
    val requested = WritingSpeedState.values.find(_.toString == request.writingSpeedState._1)
      .getOrElse(throw new BadRequestException(s"Writing speed ${request.writingSpeedState._1} is not one of ${WritingSpeedState.values.mkString(", ")}"))
    writingSpeedState(we.zapiCredentials, calculateStatus(we), we.name) map { current =>
      if (current.contains(requested.toString))
        throw new BadRequestException(s"Writing speed of working environment ${we.name} is already $requested")
      requested
    }
  }

  /**
   * Has every node of each ONTAP Cloud working environment that is ON send its AutoSupport to
   * support; one result per working environment, those not ON are left out.
   */
  def sendAllCotAsups(): Future[Seq[String]] =
    onWorkingEnvironments(makeVsaWorkingEnvironmentDao().getAll()) { we =>
      zapiClient.describeNodes(we.zapiCredentials)
        .flatMap(nodes => Future.traverse(nodes)(node => zapiClient.sendOntapCloudAsup(we.zapiCredentials, SendAsup(node.nodeName))))
        .map(_ => Success())
    }

  /**
   * Points the AutoSupport of every node of the given working environments that are ON at the proxy
   * (an empty proxy removes it).
   */
  def setAutoSupportProxy(wes: Seq[VsaWorkingEnvironment], proxyUrl: String): Future[String] =
    onWorkingEnvironments(wes) { we =>
      zapiClient.describeNodes(we.zapiCredentials)
        .flatMap(nodes => Future.traverse(nodes)(node => zapiClient.setAutoSupportProxy(we.zapiCredentials, AsupModifyProxyUrlRequest(node.nodeName, proxyUrl))))
        .map(_ => Success())
    }.map(_ => Success())

  private def onWorkingEnvironments(wes: Seq[VsaWorkingEnvironment])(action: VsaWorkingEnvironment => Future[String]): Future[Seq[String]] =
    Future.traverse(wes) { we =>
      calculateStatus(we).flatMap { status =>
        if (status.status == WorkingEnvironmentStatus.ON) action(we).map(Option(_))
        else {
          logger.info(s"Working environment ${we.name} is ${status.status}; its nodes are not reached")
          Future.successful(None)
        }
      }
    }.map(_.flatten)

  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()

  /**
   * The disk sizes a new aggregate may take: those the describe offers for the working environment's
   * current capacity and license limit.
   */
  def supportedDiskSizesByCapacityAndLimit(we: VsaWorkingEnvironment): Future[Seq[ProviderVolumeTypeResponse]] =
    VsaFlowFactory.vsaDescriber(we).capacityFeatures.map(_.providerVolumesType)

  /**
   * A new name for the main SVM may not be taken by any SVM of the cluster; the current main SVM
   * name is the result.
   */
  def svmNameModificationValidation(we: VsaWorkingEnvironment, svmName: SvmName): Future[String] =
    for {
      svms <- zapiClient.describeSvms(we.zapiCredentials)
      mainSvmName <- zapiClient.mainSvmName(we.zapiCredentials)
    } yield {
      if (svms.exists(_.svmName == svmName._1))
        throw new BadRequestException(s"SVM ${svmName._1} already exists in working environment ${we.name}")
      mainSvmName
    }

  def svmNameModification(we: VsaWorkingEnvironment, svmName: SvmName, existSvmName: String): Future[String] =
    zapiClient.systemCli(we.zapiCredentials, SystemCliRequest(s"vserver rename -vserver $existSvmName -newname ${svmName._1}", collectOutput = false))
      .map(_ => Success())

  /**
   * Optimized network utilization is MTU 9000 on the default broadcast domain (as a new working
   * environment gets it when asked for), else MTU 1500.
   */
  def modifyNetworkOptimazationLevel(we: VsaWorkingEnvironment, optimize: Boolean): Future[String] =
    zapiClient.modifyBroadcastDomain(we.zapiCredentials, ModifyBroadcastDomainRequest("Default", "Default", if (optimize) 9000 else 1500))

  /**
   * The parameters of the request that created the working environment, as its creation audit
   * group holds them; none when no such group or parameters exist.
   */
  def createRequestActionParams(we: VsaWorkingEnvironment): Future[Option[Map[String, Any]]] =
    auditGroupFacade.creationAuditGroupByPublicId(we.publicId)
      .map(_.flatMap(_.actionParameters).map(json => JsonSupport.fromJson(json, classOf[Map[String, Any]])))

  /**
   * The requested user tags follow the rules of a create request (on Azure: count and unique keys;
   * on AWS also no key of the program's own). The result is the cloud resources that carry the user
   * tags (on AWS the instances with their volumes and network interfaces, and the HA mediator's
   * resources; on Azure the resource group) and the user tags they have now.
   */
  def modifyUserTagsValidation(we: VsaWorkingEnvironment, tags: Seq[CloudResourceTag]): Future[(Seq[String], Map[String, String])] = {
    val validation =
      if (we.isAzure) AzureVsaWorkingEnvironmentOperations.validateAzureTags(tags, BaseCreateVsaValidatorExecutor.MAX_USER_TAGS)
      else AwsCreateVsaValidatorExecutor.validateAwsTags(tags.map(tag => AwsTag(AmazonTagKey(tag.tagKey), tag.tagValue.map(AmazonTagValue(_)))))
    for {
      _ <- tryToFuture(validation)
      resourceIds <- if (we.isAzure) Future.successful(Seq(AzureHelperMethods.toResourceGroupName(we.name))) else awsResourceIdsToTag(we)
      oldTags <- userTags(we)
    } yield (resourceIds, oldTags)
  }

  /**
   * User tags that are no longer asked for are removed and the requested ones set; the other tags
   * of the resources stay.
   */
  def modifyUserTags(we: VsaWorkingEnvironment, tags: Seq[CloudResourceTag], resourceIds: Seq[String], oldTags: Map[String, String]): Future[String] = {
    val newTags = tags.map(tag => tag.tagKey -> tag.tagValue.getOrElse("")).toMap
    val removedKeys = (oldTags.keySet -- newTags.keySet).toSeq
    if (we.isAzure)
      AzureVsaWorkingEnvironmentOperations.resourceGroupForVsa(we).flatMap { resourceGroup =>
        val kept = (resourceGroup.tags -- oldTags.keys).map { case (key, value) => CloudResourceTag(key, Option(value)) }.toSeq
        AzureVsaWorkingEnvironmentOperations.modifyAzureTags(we, kept ++ tags)
      }.map(_ => Success())
    else for {
      _ <- if (removedKeys.isEmpty) FSuccess[String]() else awsClient.deleteTags(we.awsCredentials, we.region, Messages.DeleteTagsRequest(resourceIds, removedKeys))
      _ <- if (newTags.isEmpty) FSuccess[String]() else awsClient.createTags(we.awsCredentials, we.region, Messages.CreateTagsRequest(resourceIds, newTags))
    } yield Success()
  }

  private def awsResourceIdsToTag(we: VsaWorkingEnvironment): Future[Seq[String]] =
    for {
      instances <- awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId)
      instanceResources <- Future.traverse(instances) { instance =>
        for {
          nics <- awsClient.networkInterfacesByInstanceId(we.awsCredentials, we.region, instance.instanceId)
          volumes <- awsClient.volumesByInstanceId(we.awsCredentials, we.region, instance.instanceId)
        } yield instance.instanceId +: (nics.map(_.networkInterfaceId) ++ volumes.map(_.volumeId))
      }
      haResources <- if (we.isAwsHa) new AwsHaWorkingEnvironmentOperations().haResourceIdsToTag(we).map(_.map(_._1)) else Future.successful(Seq.empty)
    } yield (instanceResources.flatten ++ haResources).distinct

  /**
   * The low durability state takes effect when ONTAP boots, so the working environment is stopped
   * (without snapshots) and started again after the change.
   */
  def modifyLowDurabilityAndRestart(we: VsaWorkingEnvironment, writingSpeedState: WritingSpeedState.Value): Future[String] =
    for {
      _ <- zapiClient.modifyLowDurability(we.zapiCredentials, com.soltevo.oncloud.simplicator.client.zapi.Messages.ModifyLowDurabilityRequest(writingSpeedState))
      _ <- VsaFlowFactory.vsaStopper(we).startFlow(takeSnapshots = false)
      _ <- VsaFlowFactory.vsaStarter(we).startFlow()
    } yield Success()
}
