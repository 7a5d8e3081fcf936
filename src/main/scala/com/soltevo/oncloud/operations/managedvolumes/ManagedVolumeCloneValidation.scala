/*
 * Checks that a managed volume can be cloned and records the clone as pending.
 * validateCloneManagedVolume chains Futures in a fixed order: working-environment type, parent
 * lookup, FlexClone license, parent root and state checks, then new-name uniqueness. Any failed
 * step fails the returned Future with BadRequestException or ResourceNotFoundException, and later
 * steps don't run. Only when every check passes is a copy of the parent, marked CREATING, written
 * to the task registry, and the parent's ZAPI volume returned.
 */
package com.soltevo.oncloud.operations.managedvolumes

import javax.ws.rs.BadRequestException

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.volumeView.{ManagedVolume, SourceOrTargetReplication}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ZapiCredentials, Volume => ZapiVolume}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class ManagedVolumeCloneValidation extends ManagedVolumeValidation {

  def validateParentVolume(parentVolumeId: String, zapiCredentials: ZapiCredentials): Future[ZapiVolume] = {
    val parentIdEntity = ManagedVolumeUtilities.destructId(parentVolumeId)
    managedVolumesFacade.volumes(zapiCredentials, parentIdEntity.svmName).map {
      volumes =>
        // The match is by volume name inside the SVM taken from the parent id, and the first match
        // wins.
        val parentVolume = volumes.find(v => v.name == parentIdEntity.volName) getOrElse {
          throw new ResourceNotFoundException(s"Volume with id $parentVolumeId doesn't exist")
        }

        // A root volume is rejected even when it is online, because the root check comes before
        // the state check.
        if (parentVolume.isVserverRoot) {
          throw new BadRequestException(s"Cloning root volume ${parentVolume.name} is not possible")
        } else if (volumeStateNotOnline(parentVolume)) {
          throw new BadRequestException(s"Volume's state of volume with id $parentVolumeId is ${parentVolume.state}")
        }

        parentVolume
    }
  }

  def clonedVolumeWithCreatingStatus(parentManagedVolume: ManagedVolume, newVolumeName: String): ManagedVolume = {
    // Only volName is replaced in the parent's parsed id, so the clone's id keeps the parent's
    // SVM.
    val clonedVolumeId = ManagedVolumeUtilities.destructId(parentManagedVolume.id).copy(volName = newVolumeName)

    // Fields not reset here, such as size, are copied from the parent as they are.
    parentManagedVolume.copy(
      id = ManagedVolumeUtilities.constructId(clonedVolumeId),
      name = newVolumeName,
      compressionSavedSpace = Capacity(0, "GB"),
      deduplicationSpaceSaved = Capacity(0, "GB"),
      mountPoint = Some("N/A"),
      parentVolumeName = parentManagedVolume.name,
      cloneNames = Seq(),
      status = ManagedVolumeStatus.CREATING.toString,
      statusReason = None,
      sourceOrTarget = SourceOrTargetReplication(false, false)
    )
  }

  /**
    * Validates cloning a managed volume: name collision, FlexClone license installed, parent volume exists
    * and parent is online.
    */
  def validateCloneManagedVolume(vsa: VsaWorkingEnvironment, parentVolumeId: String, newVolumeName: String): Future[ZapiVolume] = {
    val context = requestContext
    // Calls inside this block run with caching turned on in a copy of the current context.
    RequestContext.withRequestContext(context.copy(cacheEnabled = true)) {
      {
        if (!isManagedVolumeVsa(vsa)) {
          Future.failed(new BadRequestException(s"Volume Id $parentVolumeId is not valid"))
        } else
          FSuccess()
      }.flatMap { _ =>
        managedVolumesFacade.volumeById(parentVolumeId, vsa) map { parentManagedVolume =>
          (parentManagedVolume, vsa.zapiCredentials)
        } flatMap { t =>
          val (parentManagedVolume, zapiCredentials) = t
          implicit val implicitZapiCredentials = zapiCredentials
          zapiClient.describeLicenses map { licenses =>
            // The license name must equal "flexclone" exactly, with the same case.
            licenses.find(_.name == "flexclone") getOrElse {
              throw new BadRequestException("A FlexClone license is not installed on the Data ONTAP cluster")
            }
          } flatMap { _ =>
            validateParentVolume(parentVolumeId, zapiCredentials) flatMap { parentVolume =>
              volumeNameInUse(newVolumeName).map { nameInUse =>
                if (nameInUse) throw new BadRequestException(s"Volume name $newVolumeName is not unique")
                Success
              } flatMap { _ =>
                // The registry is written only after all checks pass, so a rejected request leaves
                // no CREATING entry.
                taskRegistry.updateData[ManagedVolume](requestContext, clonedVolumeWithCreatingStatus(parentManagedVolume, newVolumeName)) map { _ =>
                  parentVolume
                }
              }
            }
          }
        }
      }
    }
  }
}
