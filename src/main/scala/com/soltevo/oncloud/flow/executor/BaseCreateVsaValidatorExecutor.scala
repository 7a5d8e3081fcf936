/*
 * Collects the shared checks, entity setup and rollback steps for creating a VSA working
 * environment, while subclasses supply the name, network id, VSA type and the licensing and
 * IC-cloud futures. The request is a structural type, so any object with the listed vals can be
 * passed in. The working environment entity is built lazily, once, from the request and its
 * tenant. handleEntityOperations then saves it in one transaction and marks the task INITIALIZING.
 * Checks return a Future[String] or a Try. removeFailedToCreateWeFromDB deletes an earlier
 * failed-to-create entity only when the request names one.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.facade.{TenantFacade, TenantFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.schedule.VsaSchedulesOperations
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.rest.validation.PatternValidators.VsaSvmPassword
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.ADMIN_USER_NAME
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.Try

object BaseCreateVsaValidatorExecutor {
  /**
   * A structural type: any request class with these vals fits, and Scala reads each member by
   * runtime reflection.
   */
  type CommonCreationRequestType = {
    val svmPassword: VsaSvmPassword
    val tenantId: String
    val region: String
    val volume: Option[com.soltevo.oncloud.rest.vsa.VsaVolumeOnNewVsaCreateRequest]
    val failedToCreateWorkingEnvironmentId: Option[String]
  }

  val MAX_USER_TAGS = 4
}

abstract class BaseCreateVsaValidatorExecutor
(request: BaseCreateVsaValidatorExecutor.CommonCreationRequestType) extends CreateVsaValidatorExecutor
with Persistence.DaoFactory with Loggable with BaseClient with ZapiClient {

  def nameFromRequest(): String

  def networkIdFromRequest(): String

  val taskRegistry = new TaskRegistry

  val weType: VsaWorkingEnvironmentType.VsaWorkingEnvironmentType

  /**
   * Lazy, so the user is read from requestContext on first use and the same object is reused
   * later, including by handleEntityOperations.
   */
  lazy val currentUser = requestContext.currentUser

  // ---------------------
  // Cached computations
  // ---------------------

  lazy val workingEnvironment = createVsaWorkingEnvironmentEntity(
    Option(request.tenantId).map(makeTenantDao.tenantByPublicId))

  lazy val tenantFacade: TenantFacade = new TenantFacadeImpl

  lazy val ipaOperations: IpaOperations = new IpaOperations

  lazy val MIN_NSS_ENFORCEMENT_ONTAP_VERSION = new OntapVersion(8, 4, 0)

  def isBYOL: Future[Boolean]

  val runningInIcCloud: Future[Boolean]

  // ---------------------
  // Validation utilities
  // ---------------------

  def validateSvmUserPassword(): Try[Unit] = Try {
    // Wrapped in Try so that an exception thrown by the password check becomes a Failure instead
    // of escaping.
    CommonValidator.validateSvmUserPassword(ADMIN_USER_NAME, request.svmPassword)
  }

  def validateVolumeRequest(): Future[String] =
    // With no volume in the request this gives FSuccess() at once; otherwise the result is the
    // export-policy validation of that volume.
    request.volume.fold(FSuccess[String]()) { v =>
      new GeneralVolumeOperations().validateExportPolicyInformation(v.exportPolicyInfo)
    }

  def isByolLicense(licenseType: String): Future[Boolean] = ConfigService.requireLicense(licenseType)

  // --------------------------
  // Entities-related methods
  // --------------------------

  def createVsaWorkingEnvironmentEntity(tenant: Option[Tenant]): VsaWorkingEnvironment = {
    val workingEnvironment = new VsaWorkingEnvironment

    // nameFromRequest and networkIdFromRequest are abstract, so a subclass must be able to answer
    // them when workingEnvironment is first forced.
    workingEnvironment.name = nameFromRequest
    // When the request has a null tenantId, the Option is None and the entity stores a null
    // tenant.
    workingEnvironment.tenant = tenant.orNull
    workingEnvironment.vpcId = networkIdFromRequest

    // The Vsa is built with only credentials, so the address and stack id copied from it are
    // whatever the Vsa constructor leaves.
    val vsa = new Vsa(null, new ClusterCredentials(ADMIN_USER_NAME, request.svmPassword), null)

    workingEnvironment.clusterAddress = vsa.clusterAddress
    workingEnvironment.clusterCredentials = vsa.clusterCredentials
    workingEnvironment.stackId = vsa.stackId

    workingEnvironment.region = request.region

    // initialize with the default schedules
    workingEnvironment.schedulesJson = VsaSchedulesOperations.DEFAULT_VSA_SCHEDULES_STRING

    workingEnvironment.vsaType = weType.toString

    workingEnvironment
  }

  def handleEntityOperations(): Try[VsaWorkingEnvironment] = Try {
    // The name check, the user save and the entity save share one transaction, and the surrounding
    // Try turns any thrown exception into a Failure.
    inTransaction {
      _ =>
        val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao

        // This repeats the uniqueness check inside the transaction, so a name taken after
        // validateVsaName ran still stops the save.
        vsaWorkingEnvironmentDao.verifyNameNotExits(workingEnvironment.name)

        // keep the user that created the VSA
        workingEnvironment.creatorUser = currentUser

        // For "Working Environment Admin", add the working environment to the user's list of working environments.
        if (currentUser.getRole.getName == "Working Environment Admin") {
          // The role is matched by its exact name string; any other role adds no
          // user-to-environment link.
          currentUser.workingEnvironments.add(new UserWorkingEnvironment(workingEnvironment.publicId, WorkingEnvironmentType.VSA.toString))
          makeUserDao.save(currentUser)
        }

        vsaWorkingEnvironmentDao.save(workingEnvironment)

        // The task is marked INITIALIZING only after the entity has been saved.
        taskRegistry.update(requestContext, Some(workingEnvironment), Some(WorkingEnvironmentStatusExtended.toExtended(WorkingEnvironmentStatus.INITIALIZING)))
        workingEnvironment
    }
  }

  // ---------------------
  // More validations
  // ---------------------

  def validateVsaName(): Future[String] = {
    // Any existing match throws BadRequestException right away, outside the Future, rather than
    // returning a failed Future.
    makeVsaWorkingEnvironmentDao.workingEnvironmentByName(nameFromRequest) match {
      case None => FSuccess()
      case _ =>
        throw new BadRequestException(s"The name $nameFromRequest is already used by another working environment. Please use another one.")
    }
  }

  def validateNssCreds(): Future[String] = {
    isBYOL.flatMap { byol =>
      runningInIcCloud.flatMap { inIcCloud =>
        (if (!byol || inIcCloud) {
          FSuccess()
        } else {
          tenantFacade
            .validateNssForExistingTenant(request.tenantId)
            .map { validateTenant =>
              if (validateTenant.isValid) Success()
              else throw new BadRequestException(validateTenant.reason.get)
            }.recover {
            case e: Throwable => throw new BadRequestException(e.getMessage)
          }
        }) map { _ =>
          // Both branches end up as the same Success() value.
          Success()
        }
      }
    }
  }

  /**
   * Defaults to passing; subclasses may override it.
   */
  def validateEnoughCores(): Future[String] = FSuccess()

  // ---------------------
  // Rollback steps
  // ---------------------

  def removeFailedToCreateWeFromDB(): Try[Unit] = Try {
    request.failedToCreateWorkingEnvironmentId.foreach(failedToCreateWePublicId => {
      val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao
      // Only an entity flagged failedToCreate qualifies; a missing or healthy one causes a
      // BadRequestException instead of a removal.
      val weOpt = vsaWorkingEnvironmentDao.getByPublicId(failedToCreateWePublicId).filter(_.failedToCreate)
      weOpt.fold(throw new BadRequestException(s"Failed-to-create working environment with public ID $failedToCreateWePublicId not found")) {
        _ => vsaWorkingEnvironmentDao.removeByPublicId(failedToCreateWePublicId)
      }
    })
  }

}
