/*
 * Validates and carries out volume creation, deletion and modification checks for on-premises
 * working environments, adding optional cloud sync to S3 on top of the shared volume operations.
 * create runs createValidation, which yields the built StorageRequest and aggregate name, then
 * passes them to createAction, which creates the volume and, when asked, starts the sync. Every
 * method chains futures in order, so a failed step stops the later ones. Deletion removes any sync
 * tied to the volume before deleting it, and all sync calls share one lazily created cloud sync
 * operations object.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations._
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.cloudSync.OnPremCloudSyncOperations
import com.soltevo.oncloud.rest.onprem.OnPremVolumeCreateRequest
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ZapiCredentials, Volume => ZapiVolume}
import com.soltevo.oncloud.zapi.ZapiOperations._

import scala.concurrent.Future

class OnPremVolumeOperations extends GeneralVolumeOperations {
  lazy val cloudSyncOperations = new OnPremCloudSyncOperations()

  // Lists every volume of the cluster; the SVM name is not used
  override def volumes(credentials: ZapiCredentials, svmName: String): Future[Seq[ZapiVolume]] = {
    zapiClient.clusterVolumes(credentials)
  }

  def create(
    we: OnPremWorkingEnvironment,
    request: OnPremVolumeCreateRequest,
    weStatusFuture: Future[ValidationResult] = weStatusOnFuture
  ): Future[String] = {
    // The flatMap runs only if validation succeeds, so a failed check means no volume is created.
    createValidation(we, request, weStatusFuture).flatMap {
      case (storageRequest, aggregateName) =>
        createAction(we, storageRequest, aggregateName, request.syncToS3)
    }
  }

  def createValidation(
    we: OnPremWorkingEnvironment,
    request: OnPremVolumeCreateRequest,
    weStatusFuture: Future[ValidationResult] = weStatusOnFuture
  ): Future[(StorageRequest, String)] = {

    // Fails the future if the aggregate is not found, or if thin provisioning is off and the
    // capacity exceeds what the aggregate has free. Example: a 500 GB request on an aggregate with
    // 300 GB available fails with RequestedCapacityExceeded carrying Some(300 GB); with thin
    // provisioning on, the same request passes.
    def validateAvailableCapacity(we: OnPremWorkingEnvironment, storageRequest: StorageRequest, aggregateName: String): Future[Unit] = {
      zapiClient.describeAggregates(we.zapiCredentials).map {
        _.find(_.name == aggregateName).fold {
          logger.error(s"Requested aggregate $aggregateName not found in $we")
          throw NonExistentAggregateCannotBeUsed(aggregateName, storageRequest.capacity)
        } { aggregate =>
          if (!storageRequest.enableThinProvisioning && aggregate.availableCapacity < storageRequest.capacity) {
            logger.error(s"Requested capacity of ${storageRequest.capacity.prettifyUpToGB} exceeds max aggregate capacity " +
              s"${aggregate.availableCapacity.prettifyUpToGB} in $we")
            throw RequestedCapacityExceeded(storageRequest.capacity, Some(aggregate.availableCapacity))
          }
        }
      }
    }

    // Built once so that the capacity check and the later createAction work from the same request.
    val storageRequest = StorageRequest(request)
    // The aggregate query and the sync check run only after the general creation validation has
    // succeeded.
    for {
      _ <- validateVolumeCreation(we.publicId, we.zapiCredentials, request.svmName, request.name, weStatusFuture,
        request.exportPolicyInfo, Some(request.snapshotPolicyName))
      _ <- validateAvailableCapacity(we, storageRequest, request.aggregateName)
      _ <- if (request.syncToS3) {
        cloudSyncOperations.validateVolumeCanBeSyncedToS3(we, request.exportPolicyInfo, request.name)
      } else FSuccess
    } yield (storageRequest, request.aggregateName)
  }

  def createAction(we: OnPremWorkingEnvironment, storageRequest: StorageRequest, aggregateName: String,
    syncToS3: Boolean = false): Future[String] = {
    for {
      // The volume must exist before it can be synced, so creation comes first.
      _ <- createVolume(we.zapiCredentials, storageRequest, aggregateName, we.name)
      _ <- if (syncToS3) {
        cloudSyncOperations.syncVolume(we, storageRequest.svmName, storageRequest.volumeName)
      } else FSuccess
    } yield com.soltevo.oncloud.futures.Success
  }

  def deleteVolumeAction(we: OnPremWorkingEnvironment, volume: ZapiVolume): Future[String] = {
    // If removing the sync fails, the volume is not deleted.
    cloudSyncOperations.deleteSyncFromRemovingVolume(we, volume).flatMap { _ =>
      deleteAction(we.zapiCredentials, we.name, volume)
    }
  }

  def validateVolumeModify(exportPolicyInfo: Option[NamedExportPolicyInfo], weStatusFuture: Future[ValidationResult],
    we: OnPremWorkingEnvironment, svmName: String, volName: String): Future[String] = {
    for {
      // The access control returned by the base validation is what the cloud sync check receives.
      accessControl <- baseVolumeModifyValidation(exportPolicyInfo, weStatusFuture, we.zapiCredentials, svmName,
        volName)
      _ <- cloudSyncOperations.volumeModifyValidationWithCloudSync(accessControl, we, svmName, volName)
    } yield com.soltevo.oncloud.futures.Success
  }
}
