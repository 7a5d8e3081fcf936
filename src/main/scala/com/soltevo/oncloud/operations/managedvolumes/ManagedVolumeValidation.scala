/*
 * Validation steps for managed volumes. It checks a new volume name against every managed-volume
 * working environment of the current user and against creations still in progress. It also checks
 * the ONTAP Cloud password and AWS tags, and validates a delete before recording a delete task for
 * it. Every check that needs remote data returns a Future, so callers chain them.
 */
package com.soltevo.oncloud.operations.managedvolumes

import java.io.Serializable

import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.flow.executor.AwsCreateVsaValidatorExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidation.DeleteManagedVolumeTask
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.vsa.AwsTag
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Volume, VolumeState}
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

object ManagedVolumeValidation {
  /**
   * Task payload that records which managed volume, by its constructed id, a delete request
   * targets.
   */
  case class DeleteManagedVolumeTask(managedVolumeId: String)
}

class ManagedVolumeValidation extends VsaWorkingEnvironmentGeneral with ManagedVolumeUtilities {

  /**
   * Lazy, so the facade is built only on first use.
   */
  lazy val managedVolumesFacade: ManagedVolumesFacade = new ManagedVolumesFacade
  /**
   * Overrides the audit facade member declared by a mixed-in parent with a concrete
   * implementation.
   */
  override lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
    * Takes in input a volumeName and checks if is already being used either by a volume that already exists 
    * or by another MV that is currently being created
    *
    * @param volumeName the volume name to check
    * @return a Future with true if the volume name is in use, false otherwise
    */
  def volumeNameInUse(volumeName: String) : Future[Boolean] = {
    /**
      * Get the volume names exist in provided VSA working environment
      *
      * @param vsa the VSA working environment
      */
    def vsaVolumeNames(vsa: VsaWorkingEnvironment): Future[Seq[String]] = {
      // The main SVM name is resolved first, so only volumes on that SVM are counted.
      mainSvmName(vsa).flatMap(vsaSvmName =>
        managedVolumesFacade.volumes(vsa.zapiCredentials, vsaSvmName).map(_.map(_.name)))
    }

    // Only the user's managed-volume environments are queried, one Future each, and one failed
    // query fails the whole check. Matching is an exact contains: with existing "vol1" and
    // in-progress "vol2", asking for "vol2" gives true.
    validVsaWorkingEnvironmentsOfSpecificUser(tenantPublicId=None, requestContext.currentUser).flatMap(allOnVsas => {
      // Get the volumes from Simplicator
      Future.traverse(allOnVsas.filter(isManagedVolumeVsa)) { vsa => vsaVolumeNames(vsa)}.flatMap(volumeNamesLVS => { 
        // Get the volumes that are currently being created
        inProgressManagedVolumes.map(inProgressMV => {
          (volumeNamesLVS.flatten ++ inProgressMV.map(_.name)).contains(volumeName)
        })
      })
    })
  }

  /**
    * Check if the passed in volume is not online.
    *
    * @param volume the ZAPI volume object
    * @return true if the volume state is not online. 
    */
  def volumeStateNotOnline(volume: Volume): Boolean = volume.state.toString != VolumeState.online.toString
  
  /**
   * Check if the ontap password exists
   * 
   * @return Success if the password exists, otherwise a BadRequestException (returned, not thrown)
   */
  def validateOntapCloudPasswordExists: Future[Serializable] = {
    // A missing password yields a completed Future holding the exception, not a failed Future, so
    // callers must inspect the value.
    ontapCloudPasswordExists.map(exists => exists match {
      case true => Success
      case false => new BadRequestException("Need to add ONTAP Cloud password to create managed volume")
    })
  }

  /**
   * Validate the managed volume delete request and register a delete task for it
   *
   * @param vsa the VSA working environment
   * @param managedVolumeId the passed in MV id, contains svm name and volume name
   * @param weStatus the Future of VSA working environment validation result
   * @return the managed volume
   */
  def validateDeleteManagedVolume
  (vsa: VsaWorkingEnvironment, managedVolumeId: ManagedVolumeId, weStatus: Future[ValidationResult]): Future[Volume] = {
    // The delete task is registered only after validation succeeds; a failed validation Future
    // skips registration.
    managedVolumesFacade.deleteValidation(vsa.zapiCredentials, managedVolumeId.svmName, managedVolumeId.volName, weStatus).flatMap(result => {
      // The task info is discarded, and the validated volume is passed on as the result.
      taskRegistry.updateData[DeleteManagedVolumeTask](requestContext, DeleteManagedVolumeTask(ManagedVolumeUtilities.constructId(managedVolumeId))).map(taskInfo => result)
    })
  }

  /**
   * Runs the same tag check used when creating a VSA, as a Future to match the other validations.
   */
  def validateAwsTags(tags: Seq[AwsTag]): Future[String] =
    tryToFuture(AwsCreateVsaValidatorExecutor.validateAwsTags(tags))
}
