/*
 * Plans, validates and carries out volume work on a VSA working environment: quoting and approving
 * capacity, creating, moving, changing disk type, modifying and deleting volumes. Public entry
 * points fetch the environment's aggregates once and pass that same list to several checks, so
 * every check in a call sees one snapshot. Capacity work goes to a CapacityStrategy: pre-approval
 * strategies for quotes and approval strategies for execution, manual when an aggregate is named
 * or may not be created, automatic otherwise. Every step returns a Future, and a thrown exception
 * inside a map or for-comprehension becomes a failed future that stops the later steps.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.capacity.{OperationNotAvailableException, VolumeTypeNotSupportedException}
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.flow.factory.VsaFlowFactory.vsaDescriber
import com.soltevo.oncloud.operations.volumes.strategies.{AutomaticApprovalStrategy, AutomaticPreApprovalStrategy, CapacityStrategy, CreateVsaStrategy, ManualApprovalStrategy, ManualPreApprovalStrategy, ProviderCapacityHelper}
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.NamedExportPolicyInfo
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2SimplicatorCapacity
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest.vsa.{CapacityFeatures, SupportedFeatures, VolumeMoveRequest, VsaVolumeCreateRequest, VsaVolumeQuoteRequest, VsaVolumeQuoteResponse}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Volume, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiOperations._
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.futures.{FSuccess, Success}

import scala.async.Async.{async, await}
import scala.concurrent.Future

class VsaVolumeOperations extends GeneralVolumeOperations with AwsClient {

  import GeneralVolumeOperations._

  /**
   * Lazy, so the cloud sync helper is built only on the first path that needs it (S3 sync, modify
   * validation, delete).
   */
  lazy val cloudSyncOperations = new AwsCloudSyncOperations

  /**
   * Protected factory for the provider helper, so a subclass can replace how default disk sizes
   * are chosen.
   */
  protected def providerHelper(we: VsaWorkingEnvironment): ProviderCapacityHelper = ProviderCapacityHelper(we)

  /**
   * Yields None both when the volume does not exist and when its aggregate is missing from the
   * given list; otherwise it yields that aggregate's home node.
   */
  protected def volumeHomeNode(zapiCreds: ZapiCredentials, svmName: String, volumeName: String, aggregates: Seq[AggregateResponse]): Future[Option[String]] = {
    volume(zapiCreds, svmName, volumeName) map { volO =>
      volO flatMap { vol =>
        aggregates.find(_.name == vol.aggregateName) map { targetAggr =>
          targetAggr.homeNode
        }
      }
    }
  }

  /**
   * Only an explicit aggregate name picks the manual pre-approval strategy. The quote is returned
   * only if the later creation validation also succeeds, because that validation's failure fails
   * the whole future.
   */
  def executeQuoteStrategy(we: VsaWorkingEnvironment, request: VsaVolumeQuoteRequest,
                           weStatusOnValidator: Future[ValidationResult] = weStatusOnFuture, createAggregateIfNotFound: Boolean = false,
                           license: Option[OntapLicenseType] = None): Future[VsaVolumeQuoteResponse] = {

    val storageRequest = StorageRequest(request)
    val strategy: CapacityStrategy =
      if (request.aggregateName.isDefined)
        new ManualPreApprovalStrategy(request.aggregateName.get)
      else
        new AutomaticPreApprovalStrategy

    for {
      // Awaiting the status first means a failed working-environment check stops the call before
      // any aggregates are fetched.
      weStatus <- weStatusOnValidator
      aggregates <- allAggregates(we)
      b <- request.providerVolumeType.fold(FSuccess[String]()) {
        diskType =>
          validateProviderVolumeType(we, diskType, request.aggregateName, aggregates)
      }

      // When name uniqueness is not enforced the volume may already exist, so its current home
      // node is looked up and put on the request; when uniqueness is enforced no home node is set.
      homeNodeO <- if (request.verifyNameUniqueness) Future.successful(None) else volumeHomeNode(we.zapiCredentials, request.svmName, request.name, aggregates)
      storageRequestWithHomeNode = storageRequest.copy(homeNode = homeNodeO)
      quote <- strategy.quote(we, storageRequestWithHomeNode, license)
      // Runs after the quote so the disk count the quote needs can be passed as maxNewDisks; its
      // result is not used, only its success.
      valResult <- validateVolumeCreation(we.publicId, we.zapiCredentials, request.svmName, request.name, weStatusOnValidator, None, None, maxNewDisks = quote.numOfDisks, verifyNameUniqueness = request.verifyNameUniqueness)
    } yield quote
  }

  /**
   * The S3 sync starts only after the approval strategy's future has completed, and only when the
   * request asks for it.
   */
  def executeApprovalStrategy(we: VsaWorkingEnvironment, request: VsaVolumeCreateRequest, createAggregateIfNotFound: Boolean): Future[String] = {
    logger.info(s"vsa is ${we.name} and vsaType is ${we.vsaType} and vsa stackId is ${we.stackId}")
    val storageRequest = StorageRequest(request)
    for {
      _ <- chooseAndExecuteStrategy(we, storageRequest, request.aggregateName, createAggregateIfNotFound, request.maxNumOfDisksApprovedToAdd)
      r <- if (request.syncToS3) cloudSyncOperations.syncVolume(we, request.svmName, request.name) else FSuccess
    } yield Success
  }

  def executeCreateVsaStartegy(we: VsaWorkingEnvironment, req: StorageRequest) = {
    new CreateVsaStrategy().execute(we, req)
  }

  /**
   * Only the main SVM is accepted. Any other name fails the future with BadRequestException, even
   * if the environment has that SVM under some other role.
   */
  def validateSvmName(we: VsaWorkingEnvironment, svmName: String): Future[String] = {
    toZapiOperationsHelper(zapiClient)(actorSystem).mainSvmName(we.zapiCredentials) map { mainSvmName =>
      if (mainSvmName != svmName)
        throw new BadRequestException(s"Working environment ${we.name} does not contain SVM $svmName")
      Success
    }
  }

  def moveAction(we: VsaWorkingEnvironment, volume: Volume, request: VolumeMoveRequest, homeNode: Option[String] = None): Future[String] = {

    // Without a new disk type, size and type come from the first provider volume of the source aggregate
    def providerVolumeSizeAndType(we: VsaWorkingEnvironment, volume: Volume, request: VolumeMoveRequest) =
      // With newDiskTypeName Some(t), the pair is (default size for t, t) without any remote call.
      // Without it, a source aggregate that has no provider volumes gives (None, None).
      request.newDiskTypeName.fold {
        allAggregates(we) map { aggregates =>
          // Throwing inside map fails the returned future instead of escaping the call.
          val sourceAggregate = aggregates.find(_.name == volume.aggregateName).getOrElse(throw new RuntimeException(s"Aggregate ${volume.aggregateName} does not exist"))
          val providerVolume = sourceAggregate.providerVolumes.headOption
          val volumeSize = providerVolume map { volume => volume.size: Capacity }
          val volumeType = providerVolume map { _.diskType }
          (volumeSize, volumeType)
        }
      }(diskType => Future.successful((Some(providerHelper(we).defaultDiskSize(diskType)), Some(diskType))))

    // Order matters: capacity is secured through the strategy before the ZAPI move is issued, so a
    // failed strategy stops the move.
    for {
      (providerVolumeSize, providerVolumeType) <- providerVolumeSizeAndType(we, volume, request)
      storageRequest = StorageRequest(we, volume, request, homeNode, providerVolumeType, providerVolumeSize)
      aggregateBasedOnEnvironment <- chooseAndExecuteStrategy(we, storageRequest, request.targetAggregateName, request.createTargetAggregate, request.numOfDisksToAdd)
      validation <- moveVolume(we.zapiCredentials, volume, request)
    } yield Success
  }

  /**
   * createAggregateIfNotFound = true selects the automatic approval strategy; false selects the
   * manual one, which works with the named aggregate as it is. Both get the same limit on disks to
   * add.
   */
  protected def chooseAndExecuteStrategy(we: VsaWorkingEnvironment, storageRequest: StorageRequest, aggregateName: String, createAggregateIfNotFound: Boolean, maxNumOfDisksApprovedToAdd: Int) = async {
    val strategy: CapacityStrategy =
      if (createAggregateIfNotFound)
        new AutomaticApprovalStrategy(aggregateName, maxNumOfDisksApprovedToAdd)
      else
        new ManualApprovalStrategy(aggregateName, maxNumOfDisksApprovedToAdd)
    await(strategy.execute(we: VsaWorkingEnvironment, storageRequest))
  }

  /**
   * Clone checks run first, then the SVM check, and the volume from clone validation is passed on
   * unchanged.
   */
  def validateCloneOperation(we: VsaWorkingEnvironment, svmName: String, parentVolumeName: String, newVolumeName: String, weStatus: Future[ValidationResult]) = {
    cloneValidation(we.zapiCredentials, svmName, parentVolumeName, newVolumeName, weStatus)
      .flatMap {
        volume: Volume =>
          validateSvmName(we, svmName) map { _ =>
            volume
          }
      }
  }

  def validateVolumeModify(exportPolicyInfo: Option[NamedExportPolicyInfo], weStatusFuture: Future[ValidationResult],
                           vsa: VsaWorkingEnvironment, svmName: String, volName: String): Future[String] = {
    // Azure environments skip the cloud sync check. Elsewhere the access control result of the
    // base validation is handed to the cloud sync check.
    baseVolumeModifyValidation(exportPolicyInfo, weStatusFuture, vsa.zapiCredentials, svmName, volName) flatMap { accessControl =>
      (if (vsa.isAzure) FSuccess
      else cloudSyncOperations.volumeModifyValidationWithCloudSync(accessControl, vsa, svmName, volName)) map { _ => Success }
    }
  }

  /**
   * The home node comes from the volume's current aggregate, and a missing aggregate fails with
   * RuntimeException. Every check before the move validation must pass for the volume and that
   * node to be returned.
   */
  def changeDiskTypeValidation(we: VsaWorkingEnvironment, svmName: String, volumeName: String, newDiskTypeName: String,
                               aggregateNameO: Option[String], weStatus: Future[ValidationResult], createTargetAggregate: Boolean, numOfDisksToAdd: Int): Future[VolumeAndHomeNode] = {
    for {
      aggregates <- allAggregates(we)
      volumeO <- volume(we.zapiCredentials, svmName, volumeName)
      volume = volumeO getOrElse (throw new BadRequestException(s"Volume $volumeName was not found"))
      c <- validateChangeDiskType(we, aggregates, volume, newDiskTypeName)
      b <- validateProviderVolumeType(we, newDiskTypeName, aggregateNameO, aggregates)
      homeNode = aggregates.find(_.name == volume.aggregateName) map { sourceAggregate =>
        sourceAggregate.homeNode
      } getOrElse { throw new RuntimeException("Failed to get source home node") }
      // Evaluated inline in the for-comprehension, so its BadRequestException fails the future
      // before moveValidation runs.
      _ = validateTargetAggregateIsInSameNode(aggregates, homeNode, aggregateNameO)
      volumeToMove <- moveValidation(we.zapiCredentials, svmName, volumeName, Some(newDiskTypeName), weStatus, createTargetAggregate, numOfDisksToAdd, aggregateNameO)
    } yield {
      VolumeAndHomeNode(volumeToMove, homeNode)
    }
  }

  /**
   * Without a target, or with a target name not in the list, the result is Success. Example: home
   * node "n1" and a target aggregate whose home node is "n2" gives Some("n2"), which exists as !=
   * "n1", so the call throws.
   */
  def validateTargetAggregateIsInSameNode(aggregates: Seq[AggregateResponse], homeNode: String, targetAggregateNameO: Option[String]): String = {
    targetAggregateNameO.fold(Success) {
      targetAggregateName =>
        val destNodeO = aggregates.find(_.name == targetAggregateName).map(_.homeNode)
        if (destNodeO.exists(_ != homeNode)) {
          throw new BadRequestException("Changing disk type by moving volume to different node is not allowed")
        }
        Success
    }
  }

  def validateChangeDiskType(we: VsaWorkingEnvironment, aggregates: Seq[AggregateResponse], volume: Volume,
                             newDiskType: String): Future[String] = {
    for {
      supportedFeatures <- vsaSupportedFeatures(we)
      // The feature check runs before the volume's disk type is looked up, so versions without
      // mixed-aggregate support never reach that lookup.
      _ = if (supportedFeatures.supportsMixedAggregates) Success else
        throw new OperationNotAvailableException("Change disk type operation is not available for this cloud ONTAP version. Upgrade your Cloud ONTAP and try again.")
      volTypeO <- volumeProviderType(volume, we)
    } yield {
      val diskType: String = volTypeO.fold[String](throw new RuntimeException(s"Failed to get ${volume.name} disk type")) {
        identity
      }
      // Asking for the disk type the volume already has is rejected, because the move would change
      // nothing.
      if (diskType == newDiskType) {
        throw new BadRequestException(s"Failed to change the disk type. The underlying disk type for volume ${volume.name} is already $newDiskType.")
      }
      Success
    }
  }

  def vsaCapacityFeatures(we: VsaWorkingEnvironment): Future[CapacityFeatures] = vsaDescriber(we).capacityFeatures

  def vsaSupportedFeatures(we: VsaWorkingEnvironment): Future[SupportedFeatures] = vsaDescriber(we).supportedFeatures

  /**
   * Returns the sizes of all provider volume entries whose supported types include the given type.
   * An empty result means the environment does not support that type.
   */
  def supportedSizesForProviderVolumeTypeInVsa(we: VsaWorkingEnvironment, providerVolumeType: String): Future[Seq[com.soltevo.oncloud.rest.common.model.Capacity]] = {
    vsaCapacityFeatures(we) map { capacityFeatures =>
      capacityFeatures.providerVolumesType.filter(_.supportedVolumeTypes.contains(providerVolumeType)).map(_.size)
    }
  }

  /**
   * An aggregate that is not in the list passes. For an existing aggregate only the type of its
   * first provider volume is compared, and an aggregate with no provider volumes throws
   * RuntimeException.
   */
  def validateAggregateIfExists(aggregates: Seq[AggregateResponse], aggregateName: String, diskType: String): String = {
    val aggregateO = aggregates.find(_.name == aggregateName)
    val response = aggregateO.fold(Success) { aggregate =>
      val providerVolumeType = aggregate.providerVolumes.headOption.getOrElse(throw new RuntimeException(s"Aggregate $aggregateName does not have any provider volumes attached"))
        .diskType
      if (providerVolumeType != diskType)
        throw new BadRequestException(s"Provider volume type '$diskType' is not valid for aggregate $aggregateName, should be '$providerVolumeType'")
      Success
    }
    response
  }

  def validateProviderVolumeType(we: VsaWorkingEnvironment, diskType: String, aggregateName: Option[String], aggregates: Seq[AggregateResponse]): Future[String] = {
    // An unsupported type throws here, which fails the future, so the aggregate check in the next
    // map runs only for supported types.
    supportedSizesForProviderVolumeTypeInVsa(we, diskType) map { sizeList =>
      if (sizeList.isEmpty)
        throw new VolumeTypeNotSupportedException(s"Provider volume type '$diskType' is not supported by working environment: $we")
      Success
    } map { r =>
      aggregateName.fold(Success)(aggName => validateAggregateIfExists(aggregates, aggName, diskType))
    }
  }

  /**
   * The steps run in sequence: environment status, aggregates, provider type, general creation
   * checks, then the optional S3 sync check.
   */
  def validateVsaVolumeCreation(we: VsaWorkingEnvironment, request: VsaVolumeCreateRequest, weStatusFuture: Future[ValidationResult]): Future[String] = {
    for {
      weStatus <- weStatusFuture
      aggregates <- allAggregates(we)
      providerVolumeTypeValidation <- request.providerVolumeType.fold(FSuccess[String]()) {
        diskType =>
          validateProviderVolumeType(we, diskType, Some(request.aggregateName), aggregates)
      }
      volumeCreationValidation <- validateVolumeCreation(we.publicId, we.zapiCredentials, request.svmName, request.name, weStatusFuture, request.exportPolicyInfo, Some(request.snapshotPolicyName), request.maxNumOfDisksApprovedToAdd)
      validateVolumeCanBeSynced <- if (request.syncToS3)
        cloudSyncOperations.validateVolumeCanBeSyncedToS3(we, request.exportPolicyInfo, request.name)
      else
        Future.successful(request)
    } yield Success
  }

  /**
   * On AWS the cloud sync relationship is removed first; flatMap makes the volume deletion wait
   * for that step and skips it if that step fails. Other providers go straight to deletion.
   */
  def deleteVsaVolumeAction(vsa: VsaWorkingEnvironment, volume: Volume) = {
    def deleteCloudSyncRelationship(vsa: VsaWorkingEnvironment, volume: Volume) = {
      if (vsa.isAws) cloudSyncOperations.deleteSyncFromRemovingVolume(vsa, volume) else FSuccess
    }

    deleteCloudSyncRelationship(vsa, volume) flatMap { r =>
      deleteAction(vsa.zapiCredentials, vsa.name, volume)
    }
  }
}
