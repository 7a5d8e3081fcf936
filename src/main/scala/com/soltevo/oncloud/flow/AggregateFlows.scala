/*
 * Orchestrates listing, validation, deletion, creation and extension of aggregates by chaining the
 * asynchronous calls of an AggregateFlowExecutor into Future pipelines. Listing joins the
 * aggregates with their disks, volumes, provider volumes and the encryption flag. Creation and
 * extension share createOrExtendAggregate and differ only in the AggregateAction passed in. That
 * action decides how capacity is reserved and what is done with the attached disks at the end. The
 * validation methods run their checks only after the status future they are given succeeds.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, VsaAggregateCreateRequest}
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rest.validation.Validatable._

import scala.collection.Seq
import scala.concurrent.Future
import scala.util.{Failure, Try}

class AggregateFlows(protected val executor: AggregateFlowExecutor) extends BaseClient with Loggable {
  /**
   * Strategy for the shared pipeline: reservation yields the disk size used for the new provider
   * volumes, and action runs last, with the disk names from attachment.
   */
  trait AggregateAction {
    val aggregateName: String
    val numberOfDisks: Int

    def reservation(existingAggregates:Seq[AggregateResponse], limitCheck:Boolean): Future[Capacity]

    def action(diskNames:executor.DiskNames,ontapEncrypted:Boolean):Future[String]
  }

  class AggregateExtendsAction(val aggregateName:String,
                               val numberOfDisks:Int) extends AggregateAction {
    /**
     * With limitCheck the executor reserves capacity; without it the existing aggregate's diskSize
     * is reused so the added disks match the current ones.
     */
    override def reservation(existingAggregates:Seq[AggregateResponse], limitCheck:Boolean) = {
      if (limitCheck)
        executor.reserveAggregateForAddDisks(aggregateName, numberOfDisks, existingAggregates)
      else
        Future.tryInFuture(executor.aggregate(aggregateName, existingAggregates).diskSize)
    }

    /**
     * ontapEncrypted is not used here, because extension only hands the new disk names to the
     * aggregate.
     */
    override def action(diskNames:executor.DiskNames,ontapEncrypted:Boolean) =
      executor.addDisksToVsaAggregate(aggregateName, diskNames)

  }

  class AggregateCreateAction(val aggregateName:String,
                             val numberOfDisks:Int,
                             val diskSize:Capacity) extends AggregateAction {
    /**
     * Without the limit check, the requested diskSize passes through unchanged.
     */
    override def reservation(existingAggregates:Seq[AggregateResponse], limitCheck:Boolean) = {
      if (limitCheck) executor.reserveAggregateCreation(aggregateName, numberOfDisks, diskSize, existingAggregates)
      else Future.successful(diskSize)
    }

    /**
     * The aggregate is added to the SVM only after creation succeeds; a creation failure skips
     * that step.
     */
    override def action(diskNames:executor.DiskNames,ontapEncrypted:Boolean) = for {
      _ <- executor.createVsaAggregate(aggregateName,ontapEncrypted, diskNames)
      _ <- executor.addAggregateToSvm(aggregateName)
    } yield Success
  }

  def aggregates(): Future[Seq[AggregateResponse]] = {
    // These four futures start before the for-comprehension so they run concurrently;
    // disksByAggregate needs the aggregate list, so it starts inside.
    val aggregatesF = executor.aggregates()
    val volumeByAggregateF = executor.volumesByAggregate()
    val providerVolumesF = executor.providerVolumes()
    val ontapEncryptedF = executor.ontapEncrypted()

    for {
      aggregates <- aggregatesF
      disks <- executor.disksByAggregate(aggregates)
      volumes <- volumeByAggregateF
      providerVolumes <- providerVolumesF
      ontapEncrypted <- ontapEncryptedF
    } yield {
      executor.buildResponse(aggregates, disks, volumes, providerVolumes, ontapEncrypted)
    }
  }

  def deleteAggregateValidation(aggregateName: String,
                                weStatusOn: Future[ValidationResult]): Future[AggregateResponse] = {
    for {
      _ <- weStatusOn
      aggregates <- aggregates()
      aggr = executor.deleteAggregateValidation(aggregateName, aggregates)
    } yield aggr
  }

  def deleteAggregate(aggregate: AggregateResponse): Future[AggregateResponse] = {
    for {
      // this will allow delete of partially failed aggregate
      _ <- executor.offlineAggregate(aggregate.name).recover { case e:Throwable =>
        logger.error(s"Could not offline aggregate ${aggregate.name} of Working Environment ${executor.weName} since: " +
          s"${e.getMessage}", e)
      }
      _ <- executor.deleteAggregate(aggregate.name)
      _ <- executor.detachAndDeleteProviderVolumes(aggregate)
      _ <- executor.auditKeysToBeDeleted(aggregate)
    } yield aggregate
  }


  def createAggregateValidation(request: VsaAggregateCreateRequest,
                                weStatusOn: Future[ValidationResult]): Future[String] = {
    for {
      _ <- weStatusOn
      // Bound with `=`, so this check runs synchronously inside the chain; if it throws, the whole
      // future fails before aggregates are fetched.
      _ = executor.validateAggregateNumberOfDisk(request.numberOfDisks)
      aggregates <- aggregates()
      _ = executor.validateAggregateName(request.name, aggregates)
      aggregateDiskType = executor.providerVolumeType(request.providerVolumeType, aggregates)
      _ <- executor.validateDiskSizeAndType(request.diskSize, aggregateDiskType)
      _ <- executor.validateAllowedProviderNumberOfDisks(request.numberOfDisks)
      _ <- executor.validateHomeNode(request.homeNode)
    } yield Success
  }

  def addDisksToAggregateValidation(numberOfDisks: Int,
                                    weStatusOn: Future[ValidationResult]): Future[String] = {
    // The first check's result is discarded and only the second check's future is returned; a
    // throw from the first still fails the flatMap.
    weStatusOn.flatMap { _ =>
      executor.validateAggregateNumberOfDisk(numberOfDisks, true)
      executor.validateAllowedProviderNumberOfDisks(numberOfDisks)
    }
  }

  /**
   * This is for extending an existing aggregate, or creating a new aggregate
   */
  def createOrExtendAggregate(aggregateName: String,
                              numberOfDisks: Int,
                              limitCheck: Boolean = true, homeNode: Option[String],
                              diskType:Option[String] = None,
                              aggregateAction:AggregateAction): Future[String] ={
    // Order matters: reservation needs the listed aggregates, device names need the node data, and
    // provider volumes need both the device names and the reserved disk size.
    val aggregateActionF = for {
      _ <- executor.validateAwsEncryptionKeyValid()
      providerNodeData <- executor.providerNodes()
      existingAggregates <- aggregates()
      aggregateDiskType = executor.providerVolumeType(diskType, existingAggregates)
      // Root aggregates are filtered out before reservation.
      diskSize <- aggregateAction.reservation(existingAggregates.filter(!_.isRoot), limitCheck)
      _ <- executor.addAuditRecordForAddDisks(numberOfDisks, diskSize)
      deviceNames <- executor.calculateDeviceNames(providerNodeData, numberOfDisks)
      providerVolumeInfosOptional <- executor.createProviderVolumes(deviceNames,
        providerNodeData, diskSize, aggregateDiskType)
      // Defined only once provider volumes exist, so each later step wrapped with andThenFuture
      // can undo those volumes on Failure; success paths do not match the partial function.
      rollback: PartialFunction[Try[Any], Future[String]] = { case Failure(e) =>
        executor.aggregateCreateOrExtendRollback(providerVolumeInfosOptional, providerNodeData)
      }
      providerVolumeInfos <- Future.tryInFuture(
        executor.validateProviderVolumesCreation(providerVolumeInfosOptional)
      ) andThenFuture rollback
      _ <- executor.postOperationOnProviderVolumes(providerVolumeInfos) andThenFuture rollback
      diskNames <- executor.attachProviderVolumes(providerVolumeInfos, providerNodeData, homeNode) andThenFuture rollback
      ontapEncrypted <- executor.ontapEncrypted() andThenFuture rollback
      _ <- executor.validateVsaIsOn() andThenFuture rollback
      _ <- aggregateAction.action(diskNames,ontapEncrypted)
    } yield Success

    // In both branches the Success value is discarded and aggregateName is returned; with
    // limitCheck the pipeline goes through clearReservation, whose future decides the outcome.
    if (limitCheck) {
      for {
        _ <- executor.clearReservation(aggregateActionF)
      } yield aggregateName
    } else {
      for {
        _ <- aggregateActionF
      } yield aggregateName
    }
  }

  def addDisksToVsaAggregate(aggregateName: String, numberOfDisks: Int, limitCheck: Boolean = true): Future[String] = {
    for {
      aggregates <- aggregates()
      // An unknown name throws inside the comprehension, so the returned future fails with this
      // RuntimeException.
      aggregate = aggregates.find(_.name == aggregateName)
          .getOrElse(throw new RuntimeException(s"Aggregate $aggregateName does not exist"))
      // The new disks reuse the aggregate's home node and provider volume type, so they match the
      // existing ones.
      providerVolumeType = executor.aggregateProviderVolumeType(aggregate)
      _ <- createOrExtendAggregate(aggregateName,numberOfDisks,limitCheck,
        Some(aggregate.homeNode),Some(providerVolumeType),
        new AggregateExtendsAction(aggregateName,numberOfDisks)
      )
    } yield aggregateName
  }

  def createAggregate(request: VsaAggregateCreateRequest, limitCheck: Boolean = true): Future[String] = {
    val aggregateName = request.name
    // Option(...) maps a null diskSize to None before the executor resolves the size.
    val diskSize = executor.diskSize(Option(request.diskSize))
    val numberOfDisks = request.numberOfDisks

    createOrExtendAggregate(aggregateName,numberOfDisks,limitCheck,request.homeNode,request.providerVolumeType,
      new AggregateCreateAction(aggregateName,numberOfDisks,diskSize))
  }
}
