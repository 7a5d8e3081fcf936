/*
 * Works out an Azure working environment's cloud status. Environments marked as failed to create
 * get FAILED_TO_CREATE with the error message from their creation audit group. All others get a
 * status mapped from their Azure virtual machine's operational state. Because the audit facade is
 * an overridable method, each audit lookup builds a new AuditGroupFacadeImpl unless a subclass
 * supplies another.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods._
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future

class AzureVsaWorkingEnvironmentStatusOperations extends VsaWorkingEnvironmentStatusOperations with AzureClient {

  import WorkingEnvironmentStatus._

  protected def auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
   * Yields None when there is no creation audit group or it has no error message.
   */
  protected def failureReasonFromAudit(vsa: VsaWorkingEnvironment): Future[Option[String]] = {
    auditGroupFacade.creationAuditGroupByPublicId(vsa.publicId) map { auditGroupO =>
      auditGroupO flatMap (_.errorMessage)
    }
  }

  override def calculateCloudStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    // Maps the Azure VM operational state to the working environment status
    def toWeState(opState: Enumeration#Value) = opState.toString match {
      case "running" => ON
      case "failed" => FAILED
      case "stopping" => STOPPING
      case "starting" => STARTING
      case "stopped" => OFF
      // An unlisted state throws inside the map below, which fails the future so that the recover
      // turns it into FAILED.
      case _ => throw new RuntimeException(s"Operational state $opState was not defined ")
    }

    if (vsa.failedToCreate) {
      failureReasonFromAudit(vsa) map {
        failureReasonO => WorkingEnvironmentStatusExtended(FAILED_TO_CREATE, failureReasonO.getOrElse("Creation failed"))
      }
    }
    else {
      // The resource group name is derived from the environment name, and the VM is looked up
      // under that same name.
      virtualMachineOption(vsa.creatorUser.azureCredentials, toResourceGroupName(vsa.name), vsa.name) map {
        vmO =>
          vmO.fold(WorkingEnvironmentStatusExtended(NOT_FOUND, "Failed to find Azure virtual machine")) { vm =>
            WorkingEnvironmentStatusExtended(toWeState(vm.status))
          }
      }
    }.recover {
      // The recover binds only to the else block, so failures in the VM lookup become FAILED with
      // the exception message, while the audit branch is not recovered here.
      case e => WorkingEnvironmentStatusExtended(FAILED,e.getMessage)
    }
  }
}
