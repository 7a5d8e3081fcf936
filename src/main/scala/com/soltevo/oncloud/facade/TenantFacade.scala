/*
 * Manages tenants: it validates tenant names and NSS credentials through IPA before saving, reads,
 * updates and deletes tenants through DAOs, and builds REST responses that can carry
 * working-environment statistics. setNssKeys validates keys with IPA, then setNssKeysAndRegister
 * saves them and calls registerAllVsasInTenant. That method filters VSAs through
 * validateVsaForRegistration and runs each registration as an audited subgroup. Capacity totals
 * sum VSA and on-prem reserved sizes, and any non-fatal per-environment failure counts as empty
 * capacity, so one unreachable environment cannot fail a whole response.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.DeleteResourceNotAllowedException
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.{DescribeVsaFlow, SupportRegistrationFlow}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.ipa.IpaOperations.{EmptyNssCredentials, InvalidNssCredentials}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.rest.common.model.Capacity.simplicatorCapacity2ModelCapacity
import com.soltevo.oncloud.rest.expands.ExpandFillerHelper._
import com.soltevo.oncloud.rest.expands._
import com.soltevo.oncloud.rest.tenant._
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus => weAliases}
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * Thrown by validateUniqueTenantName when the name is taken; it is a BadRequestException, so
 * callers catching that type also catch duplicates.
 */
case class TenantNameAlreadyExistsException(message: String) extends BadRequestException(message)

case class ExtendedTenant(tenant: Tenant, regionsCount: Int, workingEnvironmentCount: Int, totalReservedSize: Capacity)

/**
 * Implementations must supply ipaOperations; the DAO factory mixin provides every make*Dao call
 * used below.
 */
trait TenantFacade extends DaoFactory with ZapiClient with AwsClient with AzureClient with Loggable {

  val ipaOperations: IpaOperations
  /**
   * Lazy, so the operations object is built only when a capacity calculation first needs it.
   */
  lazy val vsaWorkingEnvironmentOperations: VsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
  lazy val onPremWorkingEnvironmentOperations: OnPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations()
  def vsaSupportRegistration(we: VsaWorkingEnvironment): SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(we)

  def describeVsaFlow(we: VsaWorkingEnvironment): DescribeVsaFlow = VsaFlowFactory.vsaDescriber(we)

  /**
   * Validates the tenant name and the NSS login credentials with IPA
   */
  def validate(tenant: Tenant): Future[String] = {
    // validateUniqueTenantName throws synchronously; running it inside a Future turns that throw
    // into a failed future, and flatMap then skips the IPA call.
    Future {
      validateUniqueTenantName(tenant.name)
    }.flatMap(_ =>
      ipaOperations.validateNssKeys(tenant.nssUsername, tenant.nssPassword).flatMap {
        // Only InvalidNssCredentials is rejected; EmptyNssCredentials falls through to success, so
        // a tenant can be created without NSS keys.
        case e: InvalidNssCredentials => throw new BadRequestException(e.exception.getMessage, e.exception)
        case _ => FSuccess()
      })
  }

  def validateNssForExistingTenant(tenantId: String): Future[ValidateTenant] = {
    val tenantOptF: Future[Option[Tenant]] = Future.tryInFuture(tenantByPublicId(Option(tenantId)))
    // Option(tenantId) is None only for a null id, which yields a failed BadRequestException;
    // otherwise the stored keys are checked.
    tenantOptF.flatMap(tenantExist => tenantExist.fold(Future.failed[ValidateTenant](new BadRequestException("Tenant id can not be empty"))
    )(tenant =>
      ipaOperations.validateNssKeys(tenant.nssUsername, tenant.nssPassword).map {
        // Unlike validate, credential problems here become a ValidateTenant with isValid false
        // instead of a failed future.
        case e: InvalidNssCredentials => ValidateTenant(isValid = false, Some(e.exception.getMessage))
        case EmptyNssCredentials => ValidateTenant(isValid = false, Some("NSS keys are mandatory"))
        case _ => ValidateTenant(isValid = true)
      }))
  }

  def addTenant(tenant: Tenant): Future[Tenant] = {
    // The tenant is saved only after both name and credential checks succeed; a failed validation
    // leaves nothing persisted.
    validate(tenant).map(_ => makeTenantDao.save(tenant))
  }

  /**
   * Returns tenant by its public id.
   */
  def tenantByPublicId(publicId: Option[String]): Option[Tenant] = {
    val dao = makeTenantDao()
    // Returns None without touching the DAO when no id is given.
    publicId.map(tenantPublicId => dao.tenantByPublicId(tenantPublicId))
  }

  def workingEnvironmentsInformation(tenant: Tenant): Future[WorkingEnvironmentsInformation] = {
    // Regions are counted only from VSA environments and deduplicated by the Set; for example,
    // three VSAs in us-east-1, us-east-1 and eu-west-1 give 2.
    val weRegion: Set[String] = tenant.vsaWorkingEnvironments.map(_.region).toSet
      calculateVSAWorkingEnvironmentsCapacity(tenant.vsaWorkingEnvironments).flatMap { calculateWE =>
        calculateOnPremWorkingEnvironmentsCapacity(onPremWorkingEnvironmentsFor(tenant)).map { calculateOnPremWE =>
          // VSA and on-prem totals are added and converted to GB, and the count covers both kinds
          // of environment.
          WorkingEnvironmentsInformation(weRegion.size, (calculateWE + calculateOnPremWE).convertTo(CapacityUnits.GB), numberOfWorkingEnvironments(tenant))
        }
      }

  }

  /**
   * Returns representation of the tenant suitable for REST
   */
  def tenantResponse(fields: Seq[Expand], publicId: String): Future[TenantResponse] = {
    // The DAO lookup runs synchronously, before any future is created.
    tenantResponse(fields, makeTenantDao.tenantByPublicId(publicId))
  }

  def tenantResponse(fields: Seq[Expand], tenant: Tenant): Future[TenantResponse] = {
    // The statistics are attached only according to the requested expand field; the resulting
    // Option goes straight into the response copy.
    val workingEnvironmentsInformationFOption = fields.fillNoRecur("workingEnvironmentsInformation", workingEnvironmentsInformation(tenant))
    workingEnvironmentsInformationFOption.map(workingEnvironmentsInformationOption =>
      TenantResponse(tenant = tenant).copy(workingEnvironmentsInformation = workingEnvironmentsInformationOption))
  }

  /**
   * Returns tenants user has permissions to access.
   * NOTE: for Cloud manager admin will be every tenant in the system
   */
  def tenantsResponse(fields: Seq[Expand]): Future[Seq[TenantResponse]] = {
    // Responses are built concurrently, and Future.traverse keeps the name-sorted order of
    // tenants.
    Future.traverse(tenants)(tenant => this.tenantResponse(fields, tenant))
  }

  /**
   * Returns tenants user has permissions to access.
   * NOTE: for Cloud manager admin will be every tenant in the system
   */
  def tenants: Seq[Tenant] = {
    (if (requestContext.currentUser.role.name == "Cloud Manager Admin")
      makeTenantDao().getAll
    else
      Seq(requestContext.currentUser.tenant)).sortWith(_.name.toLowerCase < _.name.toLowerCase)
  }

  /**
   * Deletes tenant / environment
   */
  def delete(tenantPublicId: String) = {
    // The rules are checked in order (last tenant, then working environments, then users), and the
    // first one that fails throws before anything is removed.
    val tenant = makeTenantDao().tenantByPublicId(tenantPublicId)
    // A count of 1 means this is the only tenant left, so deleting it is refused.
    if (makeTenantDao().count() == 1) {
      throw new DeleteResourceNotAllowedException(s"Deleting tenant ${tenant.name} is not allowed because it is the last tenant")
    }

    if (numberOfWorkingEnvironments(tenant) > 0) {
      throw new DeleteResourceNotAllowedException(s"Deleting tenant ${tenant.name} is not allowed because it contains working environments")
    }
    // Users are counted by the tenant's public id, the same key used for removal.
    if (makeUserDao.numberOfUsersByTenantId(tenantPublicId) > 0) {
      throw new DeleteResourceNotAllowedException(s"Deleting tenant ${tenant.name} is not allowed because it has users attached")
    }
    makeTenantDao().removeByPublicId(tenantPublicId)
  }

  /**
   * Updates tenant / environment
   */
  def update(tenantPublicId: String, updateTenant: Tenant): Tenant = {
    val tenant = makeTenantDao().tenantByPublicId(tenantPublicId)
    // Uniqueness is checked only when the name changes, so saving with an unchanged name does not
    // collide with the tenant's own record.
    if (tenant.name != updateTenant.name) {
      validateUniqueTenantName(updateTenant.name)
    }
    // Only name, description and cost center are copied; NSS keys and other fields keep their
    // stored values.
    tenant.name = updateTenant.name
    tenant.description = updateTenant.description
    tenant.costCenter = updateTenant.costCenter
    makeTenantDao().save(tenant)
  }

  /**
   * Yields Some(vsa) only when the environment is ON, not BYOL, and every node reports
   * not-registered; all other cases yield None, so the caller skips it.
   */
  protected def validateVsaForRegistration(vsa: VsaWorkingEnvironment): Future[Option[VsaWorkingEnvironment]] = {
    val statusF: Future[WorkingEnvironmentStatusExtended] = calculateStatus(vsa)
    statusF.flatMap(extended => {
      // The status may be null; that is treated like any state other than ON.
      if (extended != null && weAliases.ON == extended.status) {
        describeVsaFlow(vsa).isByol.flatMap(isByol => {
          if (isByol) {
            Future.successful(None)
          } else {
            val supporStatusesF: Future[Seq[IpaProtocol.IpaStatusResponse]] = vsaSupportRegistration(vsa).statuses(
              weStatus = weAliases.ON)
            supporStatusesF.map(vsaSupportRegistrationSeq => {
              val supportStatuses: Seq[String] = vsaSupportRegistrationSeq.map(_.status)
              // forall is true on an empty sequence, so a VSA that reports no statuses is also
              // selected for registration.
              if (supportStatuses.forall(_ == `not-registered`)) {
                Some(vsa)
              } else if (supportStatuses.size > 1 && supportStatuses.contains(`not-registered`)) {
                logger.warn(s"Working environment ${vsa.name} has one node which is not-registered")
                None
              } else {
                None
              }
            })
          }
        })
      } else {
        logger.info(s"Unable to perform support registration on working environment ${vsa.name}")
        Future.successful(None)
      }
    })
  }

  protected def getAllVsasInTenant(tenant: Tenant): Seq[VsaWorkingEnvironment] = {
    makeVsaWorkingEnvironmentDao().workingEnvironmentByTenantId(tenant.publicId)
  }

  def registerAllVsasInTenant(tenant: Tenant): Future[String] = {
    val vsasInTenant: Seq[VsaWorkingEnvironment] = this.getAllVsasInTenant(tenant)
    // All VSAs are checked concurrently, and flatten drops the None results, leaving only those
    // eligible.
    Future.traverse(vsasInTenant)(validateVsaForRegistration)
      .map(_.flatten)
      .flatMap(validatedVsas => {
        Future.traverse(validatedVsas.toSeq)(vsa => {
          // Each registration runs as a standalone audit subgroup tagged with the environment's id
          // and name.
          executeAsSubGroup(() => VsaFlowFactory.vsaSupportRegistration(vsa).register(), "Register", standalone = true, Map("workingEnvironmentId" -> vsa.publicId.toString, "workingEnvironmentName" -> vsa.name))
        })
      }).map(_ => Success())
  }

  def setNssKeysAndRegister(tenantPublicId: String, nssUserName: String, nssPassword: String): Future[Tenant] = {
    //set keys and save
    val tenant = makeTenantDao().tenantByPublicId(tenantPublicId)
    // Empty strings are stored as null, so sending blank keys clears the credentials.
    tenant.setNssUsername(if (StringUtils.isEmpty(nssUserName)) null else nssUserName)
    tenant.setNssPassword(if (StringUtils.isEmpty(nssPassword)) null else nssPassword)
    val updatedTenant: Tenant = makeTenantDao().save(tenant)
    //if cleaned keys we are done clearing so return;
    if (updatedTenant.nssUsername == null) {
      logger.info(s"Cleared NSS credentials for tenant ${updatedTenant.name}")
      Future.successful(updatedTenant)
    } else {
      logger.info(s"Saved new NSS credentials for tenant ${updatedTenant.name} (username: ${updatedTenant.nssUsername})")
      //go through tenant's vsas and register for support

      registerAllVsasInTenant(updatedTenant).recover {
        case NonFatal(e) =>
          logger.error("Error while registering Tenant VSAs ", e)
          updatedTenant
      }
        .map(_ => updatedTenant)
    }
  }

  def setNssKeys(tenantPublicId: String, nssUserName: String, nssPassword: String): Future[Tenant] = {
    //call IPA and validate user.
    ipaOperations.validateNssKeys(nssUserName, nssPassword).flatMap {
      // EmptyNssCredentials is not rejected here; it reaches setNssKeysAndRegister, which clears
      // the stored keys.
      case e: InvalidNssCredentials => throw new BadRequestException("Invalid NSS Credentials", e.exception)
      case _ => setNssKeysAndRegister(tenantPublicId, nssUserName, nssPassword)
    }
  }

  def calculateVSAWorkingEnvironmentsCapacity(workingEnvironments: Seq[VsaWorkingEnvironment]): Future[Capacity] = {
    Future.traverse(workingEnvironments)((workingEnvironment) => {
      // Each environment's status future is passed along with it, and a failure is recovered per
      // environment, so the total still completes.
      vsaWorkingEnvironmentOperations.reservedSize(workingEnvironment, calculateStatus(workingEnvironment))
        .recover(recoverFromFailedCapacityCalculation(workingEnvironment))
    }).map(capacitySeq => capacitySeq.sum)
  }

  def calculateStatus(workingEnvironment: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    VsaFlowFactory.vsaDescriber(workingEnvironment).calculateStatus()
  }

  def calculateOnPremWorkingEnvironmentsCapacity(workingEnvironments: Seq[OnPremWorkingEnvironment]): Future[Capacity] = {
    Future.traverse(workingEnvironments)((workingEnvironment) => {
      // The on-prem status is obtained using the environment's ZAPI credentials.
      onPremWorkingEnvironmentOperations.reservedSize(workingEnvironment, onPremWorkingEnvironmentOperations.status(workingEnvironment.zapiCredentials))
        .recover(recoverFromFailedCapacityCalculation(workingEnvironment))
    }).map(capacitySeq => capacitySeq.sum)
  }

  def recoverFromFailedCapacityCalculation(we: WorkingEnvironment): PartialFunction[Throwable, Capacity] = {
    // Non-fatal errors are logged and count as empty capacity; fatal throwables are rethrown.
    case NonFatal(e) => logger.error(s"Unable to calculate reserved size of ${we.name} even though status is ON", e)
      Capacity.empty
    case e => throw e
  }

  /**
   * On-prem environments are fetched from the DAO on every call, while VSAs come from the tenant
   * object.
   */
  def numberOfWorkingEnvironments(tenant: Tenant): Int = (tenant.vsaWorkingEnvironments ++ onPremWorkingEnvironmentsFor(tenant)).size

  private def onPremWorkingEnvironmentsFor(tenant: Tenant): Seq[OnPremWorkingEnvironment] = {
    makeOnPremWorkingEnvironmentDao().onPremWorkingEnvByTenantId(tenant.publicId)
  }

  /**
   * validates tenant name
   */
  private def validateUniqueTenantName(tenantName: String) {
    // Null and empty names are both rejected before the existence query runs.
    if (StringUtils.isEmpty(tenantName)) {
      throw new BadRequestException("Tenant name is required")
    }
    if (makeTenantDao.tenantNameExists(tenantName)) {
      throw new TenantNameAlreadyExistsException(s"Tenant with name: $tenantName already exists.")
    }
  }

  /**
   * Protected, so subclasses can substitute how subgroup audits are run.
   */
  protected def executeAsSubGroup(f: () => Future[String], actionName: String, standalone: Boolean, params: Map[String, String]): Future[String] = SubGroupAuditSupervisor.executeAsSubGroup(f, actionName, params, standalone)
}

/**
 * The concrete facade supplies IPA operations and a Shiro-based permission validator, which is
 * declared implicit so it is available to code that needs one in scope.
 */
class TenantFacadeImpl extends TenantFacade with ZapiClient {
  implicit val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator()
  override val ipaOperations: IpaOperations = new IpaOperations
}
