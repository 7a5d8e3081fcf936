/*
 * Manages ONTAP aggregates on an AWS-hosted working environment, combining ONTAP queries with the
 * EBS volumes that back each aggregate's disks. Listing merges aggregates, disks, volumes and
 * attached EBS volumes into response objects. Creating or extending first reserves names, capacity
 * and device names in a shared per-environment capacity state, then creates EBS volumes, tags and
 * attaches them, and turns them into ONTAP disks. Volumes created along the way are rolled back if
 * a later step fails. Deleting takes the aggregate offline, removes it, and then detaches and
 * deletes its EBS volumes.
 */
package com.soltevo.oncloud.operations.aggregates

import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupRecord, status2String}
import com.soltevo.oncloud.capacity._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsEbsVolumeOperations}
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse.EncryptionType
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, Disk, EbsVolume}
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.futures.FutureOps
import com.soltevo.oncloud.metadata.VsaMetadataFinder.ConcreteVsaMetadataFinder
import com.soltevo.oncloud.metadata.VsaMetadataReader
import com.soltevo.oncloud.rest.storage.model.Volume
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.CapacityUnits._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{AddSvmAggregatesRequest, Aggregate, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{INITIALIZING, ON}
import com.soltevo.oncloud.workingenvironment.model.status.VsaWorkingEnvironmentStatusOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import spray.json.{JsObject, JsString}

import scala.concurrent.Future
import scala.util.Success

/**
 * Combines the generic ONTAP aggregate calls it inherits with the AWS client to run aggregate work
 * on an EBS-backed instance; every long-running change goes through wrapWithAction under the
 * environment's public id.
 */
class VsaAggregateOperations extends GeneralAggregateOperations with AwsClient {

  import VsaAggregateOperations._

  lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl
  lazy val ebsVolumeUtils = new AwsEbsVolumeOperations(awsClient)
  /**
   * Shared reservation state keyed by working-environment public id; findAndReserve callers use it
   * to see earlier reservations, and clean releases them.
   */
  lazy val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl()
  lazy val encryptionModule = EncryptionModule()
  lazy val vsaMetadataFinder = new ConcreteVsaMetadataFinder
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  lazy val vsaStatusOperations = new VsaWorkingEnvironmentStatusOperations()

  /**
   * HA environments always get the constant default size; others derive it from their existing
   * aggregates.
   */
  def defaultEbsDiskSize(we: VsaWorkingEnvironment): Future[Capacity] = {
    if (we.ha)
      Future.successful(CapacityConstants.defaultEbsDiskSize prettifyUpToTB)
    else
      aggregates(we).map(_.map(AggregateInfo.fromVsaAggregateResponse)).map(defaultEbsDiskSizeFromExistingAggregates(_))
  }

  /**
   * Queries ONTAP only when the instance stack status is INITIALIZING or ON; any other status
   * yields an empty list instead of a failing call.
   */
  def aggregatesSafe(we: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] = {
    vsaStatusOperations.calculateInstanceStackOntapStatus(we).map(_.status).flatMap {
      case INITIALIZING | ON => aggregates(we)
      case _ => Future.successful(Seq())
    }
  }

  /**
   * All five futures are created before the for-comprehension so the ONTAP, AWS and encryption
   * lookups run concurrently; creating them inside it would run them one after another.
   */
  def aggregates(we: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] = {
    val aggregatesFuture = aggregates(we.zapiCredentials)
    val disksByAggregateFuture = disksByAggregate(we.zapiCredentials)
    val volumesByAggregateFuture = volumesByAggregate(we.zapiCredentials, we.svmName)
    val ebsVolumesFuture = ebsVolumes(we)
    val ontapEncryptedFuture = encryptionModule.ontapEncryptedByVsaWe(we)
    for {
      aggregates <- aggregatesFuture
      disksByAggregate <- disksByAggregateFuture
      volumesByAggregate <- volumesByAggregateFuture
      ebsVolumes <- ebsVolumesFuture
      ontapEncrypted <- ontapEncryptedFuture
    } yield toAggregatesListResponse(aggregates, disksByAggregate, volumesByAggregate, ebsVolumes, ontapEncrypted)
  }

  /**
   * A failed weStatusOn fails the whole check, though its success value is unused; the throws
   * inside map become a failed future.
   */
  def deleteValidation(we: VsaWorkingEnvironment, aggregateName: String, weStatusOn: Future[CaptainValidator.ValidationResult]): Future[AggregateResponse] = {
    weStatusOn flatMap { _ =>
      if (aggregateName == "aggr0") {
        Future.failed(new BadRequestException(s"Aggregate $aggregateName is in use and cannot be deleted"))
      } else {
        aggregates(we) map { aggs =>
          val aggregate = aggs.find(_.name == aggregateName)
            .getOrElse(throw new BadRequestException(s"Aggregate $aggregateName does not exist"))
          if (aggregate.volumes.nonEmpty)
            throw new BadRequestException(s"Aggregate $aggregateName has volumes and cannot be deleted")

          aggregate
        }
      }
    }
  }

  /**
   * Offline failures are logged and swallowed, so deletion is still attempted; the aggregate is
   * deleted in ONTAP before its EBS volumes are detached, and the key audit record comes last.
   */
  def deleteAction(we: VsaWorkingEnvironment, aggregate: AggregateResponse): Future[AggregateResponse] = {
    def auditKeysToBeDeleted(aggregate: AggregateResponse,
                             credentials: ZapiCredentials): Future[Any] = {
      // Only ONTAP-encrypted aggregates get an audit record listing their key id and the key
      // manager IPs, for manual key removal; others resolve at once.
      if (aggregate.encryptionType == EncryptionType.ontapEncrypted.toString) {
        for {
          ips <- zapiClient.describeKeyManagers(credentials) map (_ map (_.keyManagerIpAddress))
        } yield {
          auditGroupFacade.addRecord(
            requestContext.requestId,
            AuditGroupRecord("Manually delete encryption key id from the key managers",
              status2String(AuditActionStatus.Success),
              JsObject(Map(
                "Encryption Key Id" -> JsString(aggregate.encryptionKeyId.get),
                "Key Managers IPs" -> JsString(ips.mkString(", "))
              )).toString(),
              ""))
        }
      } else futures.FSuccess()
    }

    val deleteAggregateF = for {
      // Stack parameters are fetched first because the instance id is needed to detach the EBS
      // volumes.
      stackParameters <- awsClient.stackParameters(we)
      _ <- offlineAggregate(we.zapiCredentials, aggregate.name) recover { case e =>
        logger.error(s"Could not offline aggregate since: ${e.getMessage}", e)
      }
      _ <- deleteAggregate(we.zapiCredentials, aggregate.name)
      _ <- detachAndDeleteEbsVolumes(aggregate, we.awsCredentials, we.region, stackParameters.instanceId)
      _ <- auditKeysToBeDeleted(aggregate, we.zapiCredentials)
    } yield aggregate

    wrapWithAction(deleteAggregateF, s"Deleting an aggregate called ${aggregate.name} in working environment ${we.name}",
      we.publicId)
  }

  /**
   * Builds one response per ONTAP aggregate; aggregates with no entry in the disk or volume maps
   * get empty sequences rather than failing.
   */
  def toAggregatesListResponse(aggregates: Seq[Aggregate],
                               disksByAggregate: Map[String, Seq[com.soltevo.oncloud.simplicator.client.zapi.Messages.Disk]],
                               volumesByAggregate: Map[String, Seq[com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume]],
                               ebsVolumes: Seq[Messages.Volume],
                               vsaOntapEncrypted: Boolean): Seq[AggregateResponse] = {
    aggregates map { aggregate =>
      val disks = disksByAggregate.getOrElse(aggregate.name, Seq.empty) map Disk.apply
      // An EBS volume is kept only if its attachment device matches one of this aggregate's disk
      // devices, so each volume is listed under the aggregate whose disks use it.
      val filteredEbsVolumes = ebsVolumes filter { ebsVolume =>
        isEbsVolumeContainedInDisk(ebsVolume, disks)
      } map EbsVolume.apply
      val volumes = volumesByAggregate.getOrElse(aggregate.name, Seq.empty) map com.soltevo.oncloud.rest.storage.model.Volume.apply
      val aggregateResponse = AggregateResponse.apply(aggregate, disks, volumes, filteredEbsVolumes, vsaOntapEncrypted)

      aggregateResponse
    }
  }

  /**
   * An unattached volume (attachment None) never belongs to any aggregate.
   */
  private def isEbsVolumeContainedInDisk(ebsVolume: Messages.Volume, disks: Seq[Disk]) = {
    ebsVolume.attachment.fold(false) {
      attachment => DeviceNameUtils.isDeviceContained(attachment.device, disks.map(_.device))
    }
  }

  /**
   * Uses the first instance of the stack; an empty instance list makes head throw and fails the
   * future.
   */
  protected def ebsVolumes(we: VsaWorkingEnvironment): Future[Seq[Messages.Volume]] = {
    awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId) map (_.head) flatMap { instance =>
      awsClient.volumesByInstanceId(we.awsCredentials, we.region, instance.instanceId)
    }
  }

  /**
   * Skips the disk-count and capacity checks; callers must reserve through
   * reserveAggregateExtension first.
   */
  def addDisksToAggregateWithNoLimitsChecks(vsa: VsaWorkingEnvironment, instanceId: String,
                                            aggregateName: String, diskSize: Capacity, numOfDisks: Int) = {
    createOrExtendAggregateAndHandleRollback(vsa = vsa,
                                             instanceId = instanceId,
                                             aggregateName = aggregateName,
                                             diskSize = diskSize,
                                             numOfDisks = numOfDisks,
                                             createOrExtend = addDisksToAggregate(vsa.zapiCredentials, aggregateName) _,
                                             actionDescription = s"Adding $numOfDisks to aggregate $aggregateName in working environment ${vsa.name}")
  }

  /**
   * After the disks are attached and the aggregate created, it is assigned to the SVM; the result
   * is that of the create step.
   */
  def createAggregateWithNoLimitsChecks(vsa: VsaWorkingEnvironment, instanceId: String,
                                        name: String, numOfDisks: Int, diskSize: Capacity): Future[Any] = {
    for {
      ontapEncrypted <- encryptionModule.ontapEncryptedByVsaWe(vsa)
      res <- createOrExtendAggregateAndHandleRollback(vsa = vsa,
                                             instanceId = instanceId,
                                             aggregateName = name,
                                             diskSize = diskSize,
                                             numOfDisks = numOfDisks,
                                             createOrExtend = createAggregate(vsa.zapiCredentials, name, ontapEncrypted) _,
                                             actionDescription = s"Creating an aggregate called $name with $numOfDisks disks in working environment ${vsa.name}")
      _ <- zapiClient.addSvmAggregates(vsa.zapiCredentials,
        AddSvmAggregatesRequest(vsa.svmName, Seq(name)))
    } yield res
  }

  /**
   * The purchase approval is audited first, even if later steps fail. Volumes are created, then
   * tagged and attached, and their disk names are handed to createOrExtend.
   */
  def createOrExtendAggregateAndHandleRollback(vsa: VsaWorkingEnvironment, instanceId: String,
    aggregateName: String, diskSize: Capacity, numOfDisks: Int,
    createOrExtend: Seq[String] => Future[Any], actionDescription: String): Future[Any] = {

    auditGroupFacade.addRecord(requestContext.requestId,
        AuditGroupRecord(s"User has approved purchasing $numOfDisks AWS disks of ${diskSize.convertTo(GB)}",
          status2String(AuditActionStatus.Success), "", ""))

    val ebsVolumesFuture = for {
      deviceNames <- calculateDeviceNames(vsa.publicId, vsa.awsCredentials, instanceId, vsa.region, numOfDisks)
      // Each creation failure is turned into a record rather than a failed future, so every
      // attempt finishes and the ids of the volumes that were created stay known for rollback.
      ebsVolume <- Future.traverse(deviceNames.toSeq) { deviceName =>
        createEbsVolume(vsa, instanceId, deviceName, diskSize) recover {
          case e: Exception => EbsVolumeAttachmentInfo(deviceName, None, Some(e))
        }
      }
    } yield ebsVolume

    val aggregateCreateOrExtendFuture = ebsVolumesFuture flatMap { ebsVolumesInfo =>
      // The first recorded creation failure fails the chain, which sends control to the rollback
      // below; otherwise every record is known to hold a volume id.
      ebsVolumesInfo.find(_.exceptionInCreation.isDefined).fold(futures.FSuccess() : Future[String])(ebsVolume =>
        Future.failed(ebsVolume.exceptionInCreation.get)) flatMap { _ =>
        Future.traverse(ebsVolumesInfo) { ebsVolumeInfo =>
          tagAndAttachEbsVolume(vsa, instanceId, ebsVolumeInfo.deviceName, ebsVolumeInfo.ebsVolumeId.get)
        } flatMap { diskNames =>
          createOrExtend(diskNames)
        }
      }
    }

    // On failure, roll back the created EBS volumes and then fail with the original exception
    val aggregateCreateOrExtendFutureWithPotentialRollbackFuture =
      // Only Exceptions are recovered. Volumes with no id were never created, so they are filtered
      // out; if device-name reservation itself failed, ebsVolumesFuture is failed and nothing is
      // rolled back.
      aggregateCreateOrExtendFuture recoverWith { case e: Exception =>
        ebsVolumesFuture flatMap { ebsVolumesInfo =>
          Future.traverse(ebsVolumesInfo.filter(_.ebsVolumeId.isDefined)) { ebsVolumeInfo =>
            ebsVolumeUtils.detachAndDeleteVolume(vsa.awsCredentials,
              vsa.region, ebsVolumeInfo.ebsVolumeId.get, instanceId, ebsVolumeInfo.deviceName)
          }
        } continue { _ => throw e }
      }

    wrapWithAction(aggregateCreateOrExtendFutureWithPotentialRollbackFuture, actionDescription,
      vsa.publicId)
  }

  /**
   * Device names already on the instance are merged with names reserved by pending requests before
   * the next free ones are chosen, so concurrent requests on one environment never pick the same
   * device. An unknown instance fails with BadRequestException, and missing device info counts as
   * none.
   */
  def calculateDeviceNames(vsaId: String, credentials: AwsCredentials, instanceId: String,
                           region: String, numOfDisks: Int): Future[Set[String]] = for {
    instanceOption <- awsClient.instanceByInstanceId(credentials, region, instanceId)
    instance = instanceOption.getOrElse(
      throw new BadRequestException("Unable to retrieve instance information - please check your AWS Credentials"))
    existingDeviceNames = instance.devices.getOrElse(Seq()).toSet
    deviceNames <- capacityStateUpdater.findAndReserve(vsaId) { state =>
      state.reserveNewDeviceNames(DeviceNameUtils.nextDeviceNames(state.updatedDeviceNames(existingDeviceNames), numOfDisks))
    }
  } yield deviceNames

  /**
   * Copies user tags from the first data volume, dropping keys with the aws: prefix, which AWS
   * reserves; no volumes give an empty map.
   */
  def userTagsFromDataVolumes(volumes: Seq[Messages.Volume]): Map[String, String] =
    volumes.headOption.map(_.tags).getOrElse(Map.empty).filterNot(_._1.startsWith("aws:"))

  /**
   * The volume is created in the subnet's availability zone, because EBS volumes attach only to
   * instances in the same zone. Encryption follows the stack's ENCRYPT_ROOT parameter, while type
   * and tags follow the existing data volumes named data::<environment name>. A missing stack or
   * subnet fails the future.
   */
  def createEbsVolume(vsaWorkingEnvironment: VsaWorkingEnvironment, instanceId: String, deviceName: String,
                      ebsVolumeSize: Capacity): Future[EbsVolumeAttachmentInfo] = {
    val credentials = vsaWorkingEnvironment.awsCredentials
    val region = vsaWorkingEnvironment.region
    val stackId = vsaWorkingEnvironment.stackId
    val result = for {
      stack <- awsClient.describeCloudFormationStack(credentials, region, stackId) map {
        _.getOrElse(throw new IllegalArgumentException(s"Stack with id ${stackId} does not exist."))
      }
      subnet <- awsClient.describeSubnet(credentials, region, stack.parameters(VsaMetadataReader.SUBNET_ID)) map {
        _.getOrElse(throw new RuntimeException(s"Subnet with id ${stack.parameters(VsaMetadataReader.SUBNET_ID)} not found"))
      }
      dataVolumes <- awsClient.volumesByInstanceIdAndTag(credentials, region, instanceId, "Name" -> s"data::${vsaWorkingEnvironment.name}")
      volId <- ebsVolumeUtils.createVolume(credentials, region, subnet.availabilityZone, ebsVolumeSize,
        stack.parameters(VsaMetadataReader.ENCRYPT_ROOT).toBoolean, vsaWorkingEnvironment.name, ebsVolumesType(dataVolumes),
        userTagsFromDataVolumes(dataVolumes))
    } yield EbsVolumeAttachmentInfo(deviceName, Some(volId), None)
    result.andThen {
      case Success(_) => logger.info("Successfully create ebs volume")
    }
  }

  /**
   * An empty list passes the first forall and yields gp2; a mix such as one gp2 and one standard
   * volume throws.
   */
  def ebsVolumesType(volumes: Seq[Messages.Volume]): VolumeType.Value = {
    if (volumes.forall(_.volumeType == VolumeType.gp2))
      VolumeType.gp2
    else if (volumes.forall(_.volumeType == VolumeType.standard))
      VolumeType.standard
    else // Only supported EBS volume types
      throw new IllegalStateException(s"EBS volumes mismatch found - $volumes")
  }

  /**
   * Order matters: the volume is tagged, then attached, which yields the device actually used,
   * then set to delete on instance termination. Only then is that device added to the ONTAP node;
   * the resulting disk name is what createOrExtend receives.
   */
  def tagAndAttachEbsVolume(vsaWorkingEnvironment: VsaWorkingEnvironment, instanceId: String,
                            deviceName: String, ebsVolumeId: String): Future[String] = {
    val credentials = vsaWorkingEnvironment.awsCredentials
    val region = vsaWorkingEnvironment.region

    for {
      _ <- awsClient.createTags(credentials, region,
        CreateTagsRequest(Seq(ebsVolumeId),
          VsaWorkingEnvironmentOperations.resourceTags(vsaWorkingEnvironment)))
      device <- ebsVolumeUtils.attachVolume(credentials, region, ebsVolumeId, instanceId, deviceName)
      _ <- awsClient.modifyVolumeDeletionPolicy(credentials, region,
        ModifyVolumeDeletionPolicyRequest(instanceId, ebsVolumeId, deviceName, deleteOnTermination = true))
      disk <- addDiskToNode(vsaWorkingEnvironment.zapiCredentials.userName,
        vsaWorkingEnvironment.zapiCredentials.password,
        vsaWorkingEnvironment.vsa.clusterAddress, vsaWorkingEnvironment.nodeName, device)
    } yield disk.name
  }

  /**
   * The count and name checks throw directly from the call, before any future exists; the
   * disk-size check runs only after statusValidator succeeds.
   */
  def validateCreateVsaAggregate(vsaWorkingEnvironment: VsaWorkingEnvironment, aggregateName: String,
    diskSize: RestCapacity, numberOfDisks: Int, statusValidator: CaptainValidator)
  : Future[Unit] = {
    if (numberOfDisks < 1 || numberOfDisks > CapacityConstants.maxDisksPerAggregate)
      throw new BadRequestException(s"Allowed number of disks is 1 to ${CapacityConstants.maxDisksPerAggregate}")
    else if (!aggregateName.matches("[a-z][a-z0-9_]{0,149}"))
      throw new BadRequestException("Aggregate name must start with an alphabetic character and contain only numbers, lowercase letters or underscore and be 150 or fewer characters in length.")

    val validateDiskSizeF = vsaWorkingEnvironmentOperations.supportedDiskSizesByCapacityAndLimit(vsaWorkingEnvironment) map { supportedDiskSizes =>
      // diskSize must equal one of the sizes supported for this environment's capacity and license
      // limit.
      if (!supportedDiskSizes.map(_.size).contains(diskSize)) {
        throw new BadRequestException(s"Disk size is not supported for this Cloud ONTAP instance. Supported sizes are: ${supportedDiskSizes.map(_.size.prettifyUpToTB).mkString(", ")}")
      }
    }
    statusValidator() flatMap { _ =>
      validateDiskSizeF
    }
  }

  /**
   * The existence and capacity checks run inside findAndReserve against aggregates merged with
   * pending reservations, so two concurrent creations cannot both pass. For example, with 500 GB
   * in use, 2 disks of 100 GB and a 600 GB limit, 700 GB exceeds the limit and the request is
   * rejected.
   */
  def reserveAggregateCreation(name: String, workingEnvironment: VsaWorkingEnvironment, disks: Int,
    diskSize: Capacity, maxCapacity: Capacity): Future[String] = {
    for {
      existingAggregates <- aggregates(workingEnvironment)
      _ <- capacityStateUpdater.findAndReserve(workingEnvironment.publicId) { state =>
        val updatedAggregates = state.updatedAggregates(existingAggregates map AggregateInfo.fromVsaAggregateResponse)
        if (updatedAggregates.exists(_.name == name))
          throw new BadRequestException(s"Aggregate name $name already exists")
        if (AggregateInfo.currentCapacity(updatedAggregates) + diskSize * disks > maxCapacity)
          throw new BadRequestException(
            s"Cannot create aggregate since capacity limit of: $maxCapacity will be exceeded")

        state.reserveAggregateCreation(name, disks, diskSize)
      }
    } yield futures.Success()
  }

  /**
   * A null diskSize falls back to the default EBS size. The default data aggregate is added to the
   * SVM before the new aggregate is created.
   */
  def createVsaAggregate(vsaWorkingEnvironment: VsaWorkingEnvironment, aggregateName: String,
                         numberOfDisks: Int, diskSize: Capacity): Future[Any] = {
    val newDiskSize = Option(diskSize).getOrElse(CapacityConstants.defaultEbsDiskSize)
    val aggregateCreationFuture = for {
      stackParameters <- awsClient.stackParameters(vsaWorkingEnvironment)
      ontapLicense <- vsaMetadataFinder.licenseByVsaWe(vsaWorkingEnvironment)
      _ <- reserveAggregateCreation(name = aggregateName,
        workingEnvironment = vsaWorkingEnvironment,
        disks = numberOfDisks,
        diskSize = newDiskSize,
        maxCapacity = ontapLicense.capacityLimit)
      _ <- zapiClient.addSvmAggregates(vsaWorkingEnvironment.zapiCredentials,
        AddSvmAggregatesRequest(vsaWorkingEnvironment.svmName, Seq(DEFAULT_DATA_AGGR)))
      _ <- createAggregateWithNoLimitsChecks(vsa = vsaWorkingEnvironment,
        instanceId = stackParameters.instanceId,
        name = aggregateName,
        numOfDisks = numberOfDisks,
        diskSize = newDiskSize)
    } yield ()

    // Reservations are released whether creation succeeded or failed, so a failed attempt does not
    // keep blocking capacity.
    aggregateCreationFuture andThen { case _ =>
      capacityStateUpdater.clean(vsaWorkingEnvironment.publicId)
    }
  }

  /**
   * The disk size comes from the existing aggregate, so new disks match the old ones; reservations
   * are released at the end as for creation.
   */
  def addDisksToVsaAggregate(vsaWorkingEnvironment: VsaWorkingEnvironment, aggregateName: String, numberOfDisks: Int): Future[Any] = {
    val addDisksToAggregateF = for {
      stackParameters <- awsClient.stackParameters(vsaWorkingEnvironment)
      ontapLicense <- vsaMetadataFinder.licenseByVsaWe(vsaWorkingEnvironment)
      aggregate <- reserveAggregateExtension(name = aggregateName, workingEnvironment = vsaWorkingEnvironment,
        disks = numberOfDisks, maxCapacity = ontapLicense.capacityLimit)
      _ <- addDisksToAggregateWithNoLimitsChecks(vsa = vsaWorkingEnvironment,
        instanceId = stackParameters.instanceId,
        aggregateName = aggregate.name,
        diskSize = aggregate.diskSize,
        numOfDisks = numberOfDisks)
    } yield Unit

    addDisksToAggregateF andThen { case _ =>
      capacityStateUpdater.clean(vsaWorkingEnvironment.publicId)
    }
  }

  /**
   * Checks are made against reserved state as in reserveAggregateCreation. For example, if the
   * maximum were 6 disks, an aggregate with 5 disks could not take 2 more.
   */
  def reserveAggregateExtension(name: String, workingEnvironment: VsaWorkingEnvironment,
                                disks: Int, maxCapacity: Capacity): Future[AggregateInfo] = {
    for {
      existingAggregates <- aggregates(workingEnvironment)
      aggregate <- capacityStateUpdater.findAndReserve(workingEnvironment.publicId) { state =>
        val updatedAggregates = state.updatedAggregates(existingAggregates map AggregateInfo.fromVsaAggregateResponse)

        val aggregate = updatedAggregates.find(_.name == name)
          .getOrElse(throw new BadRequestException(s"Aggregate $name does not exist"))
        if (aggregate.numberOfDisks + disks > CapacityConstants.maxDisksPerAggregate)
          throw new BadRequestException(s"Aggregate $name cannot have more than ${CapacityConstants.maxDisksPerAggregate} disks")
        if (AggregateInfo.currentCapacity(updatedAggregates) + aggregate.diskSize * disks > maxCapacity)
          throw new BadRequestException(s"Capacity limit $maxCapacity was already met")

        state.reserveAggregateExtension(name, disks, aggregate.diskSize)
        aggregate
      }
    } yield aggregate
  }

  /**
   * All volumes are detached and deleted in parallel; the combined future fails if any single
   * deletion fails.
   */
  def detachAndDeleteEbsVolumes(aggregate: AggregateResponse, awsCredentials: AwsCredentials,
                                region: String, instanceId: String): Future[Seq[String]] = {
    Future.sequence(aggregate.ebsVolumes.map(volume =>
      ebsVolumeUtils.detachAndDeleteVolume(awsCredentials, region, volume.id, instanceId, volume.device)))
  }
}

object VsaAggregateOperations {

  /**
   * Preferred aggregate when deriving default disk size and type, and the aggregate assigned to
   * the SVM before every new creation.
   */
  val DEFAULT_DATA_AGGR: String = "aggr1"

  /**
   * Attempt to find the EBS disk size of the given existing aggregates.
   * The logic is:
   *   a) If aggr1 exists, use it's EBS disk size
   *   b) If it doesn't exist, use the EBS disk size of the first aggregate
   *   c) If no aggregates exist, use the default disk size defined
   *
   * @param aggrs  Sequence of existing aggregates
   * @param defaultSize  The disk size to use if no aggregate exists
   * @return  The EBS disk size for the working environment
   */
  def defaultEbsDiskSizeFromExistingAggregates(aggrs: Seq[AggregateInfo],
                                               defaultSize: Capacity = CapacityConstants.defaultEbsDiskSize) =
    (aggrs.find(_.name == DEFAULT_DATA_AGGR).map(_.diskSize)
      getOrElse (aggrs.headOption.map(_.diskSize) getOrElse defaultSize)) prettifyUpToTB

  /**
   * Uses aggr1, else the first aggregate. gp2 is the fallback when there are no aggregates or the
   * chosen one has no EBS volumes; an unknown diskType name makes withName throw.
   */
  def defaultEbsDiskTypeFromExistingAggregates(aggrs: Seq[AggregateResponse]): VolumeType.Value = {
    aggrs.find(_.name == DEFAULT_DATA_AGGR).fold(aggrs.headOption)(Option(_)).fold(VolumeType.gp2) { aggr =>
      aggr.ebsVolumes.headOption
        .fold(VolumeType.gp2)(ebsVolume => VolumeType.withName(ebsVolume.diskType))
    }
  }

  /**
   * A successful creation carries a volume id and no exception; a failed one carries the exception
   * and no id.
   */
  case class EbsVolumeAttachmentInfo(deviceName: String, ebsVolumeId: Option[String],
                                     exceptionInCreation: Option[Throwable])
}
