/*
 * Drives the initial setup flow for two kinds of request: a classic one and a Volume View one. The
 * trait lists each setup step as a Future, and BaseSetupHandler implements most of them by
 * delegating to one lazily created SetupUtilities instance. It reads the user, company and proxy
 * fields from whichever request it was given. Subclasses supply validation, tenant creation, the
 * site, auto-upgrade and capacity values, and the exception type used for bad input. completeSetup
 * logs in the User produced by setupUser, using the password from the same request.
 */
package com.soltevo.oncloud.rest.setup

import java.util.UUID

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.configuration.{ConfigPaths, ConfigDao}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.facade.UserFacade.{MandatoryFieldException, InvalidEmailException}
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.patch.AutomaticUpgradeHandler
import com.soltevo.oncloud.security.model.User
import org.apache.shiro.subject.Subject

import scala.concurrent.Future
import scala.util.control.NonFatal
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rest.setup.SetupResource.{ErrorVolumeViewSetupRequestResponse, BadVolumeViewSetupRequestException, ErrorSetupRequestResponse, BadSetupRequestException}
import com.soltevo.oncloud.rest.setup.model.{VolumeViewSetupRequest, SetupRequest}
import com.soltevo.oncloud.rest.tenant.AddTenantRequest
import com.soltevo.oncloud.rest.user.model.UserRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.StringAtLeast2
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.tenant.model.Tenant

/**
 * Trait that defines the contract used by the SetupResource
 */
trait SetupHandler {

  def setupTenant(): Future[Tenant]

  def validate(): Unit

  def verifySetupRequired(): Future[String]

  def verifyInstanceRoleDefinedIfInIcCloud(): Future[Boolean]

  def disableAsupIfInIcCloud(inIcCloud: Boolean): Future[String]

  def recover(): Future[String]

  def retrieveIdentityData(): Future[String]

  def initSetup(): Future[String]

  def taskSchedulingSetupCompleted(upgradeExecuted: Boolean): Future[String]

  def setupUser(): Future[User]

  def completeSetup(user: User, subject: Subject): Future[Unit]

  def setupProxy(): Future[String]

  def setupConfig(): Future[String]

  def upgradeOccmIfRequired(): Future[Boolean]
}

/**
 * Provides an abstract implementation to the SetupHandler trait. This class privdes the base implementation to
 * switch between the Volume View and Cloud Control setup processes.
 *
 * @param request An instance of the setup request
 * @tparam T Type information to track the request instance
 */
abstract class BaseSetupHandler[T <: AnyRef {
  /**
   * The structural bound admits any request type that has these three members; Scala reaches such
   * members by runtime reflection.
   */
  val userRequest: UserRequest
  val company: StringAtLeast2
  val proxyUrl: ProxyUri
}](request: T) extends SetupHandler with Persistence.DaoFactory with BaseClient {
  /**
   * These lazy vals are built on first access and are then shared by every step of this handler
   * instance.
   */
  lazy val setupUtils = new SetupUtilities
  lazy val automaticUpgradeHandler = new AutomaticUpgradeHandler
  lazy val configDao = new ConfigDao(actorSystem)

  /**
   * Written to USE_VOLUME_VIEW_AS_DEFAULT in setupConfig, so it is the only field that makes the
   * stored config differ by subclass beyond the abstract hooks.
   */
  val isVolumeView: Boolean

  /**
   * Each call builds a new facade; overriding this supplies a different one.
   */
  protected def userFacade: UserFacade = new UserFacadeImpl

  protected def tenantFacade: TenantFacade = new TenantFacadeImpl

  /**
   * Verifies if the setup process is required
   *
   * return Future string
   */
  override def verifySetupRequired(): Future[String] = setupUtils.verifySetupRequired

  override def verifyInstanceRoleDefinedIfInIcCloud(): Future[Boolean] = setupUtils.verifyInstanceRoleDefinedIfInIcCloud

  override def disableAsupIfInIcCloud(inIcCloud: Boolean): Future[String] =  setupUtils.disableAsupIfInIcCloud(inIcCloud)

  override def recover(): Future[String] =
    // andThen runs restoreSetupFlag once cleanup finishes, on success or failure, and the caller
    // still gets cleanup's own result.
    setupUtils.cleanup().andThen {
      case _ =>
        setupUtils.restoreSetupFlag()
    }

  override def retrieveIdentityData(): Future[String] =  setupUtils.retrieveIdentityData()

  override def initSetup(): Future[String] = {
    logger.info("Starting Initial OCCM setup...")
    // Unlike the default used by cleanup, the initial run also clears the proxy.
    cleanup(cleanProxy = true)
  }

  override def taskSchedulingSetupCompleted(upgradeExecuted: Boolean): Future[String] = setupUtils.completeTaskSchedulingSetup(upgradeExecuted)

  override def setupUser(): Future[User] = {
    try {
      logger.info(s"adding admin user: ${request.userRequest.email}")
      // The admin role is looked up synchronously by public id; if it is missing, the
      // IllegalStateException falls to the NonFatal case and is reported as "Add user failed".
      val user = UserRequest.convert(
        request.userRequest,
        tenant = None,
        role = makeRoleDao().getByPublicId("Role-1").getOrElse(throw new IllegalStateException("Admin role must be defined")))
      // The try only covers exceptions thrown while building these futures; a failure inside the
      // returned future passes through unchanged, without BadSetupRequestException.
      userFacade.validateUser(user).flatMap(user => userFacade.createUser(user))
    } catch {
      case ex@(_: InvalidEmailException) =>
        logger.error(s"Invalid email in add user request ${ex.getMessage}", ex)
        // The error echo keeps only the email and nulls the other user fields, so the submitted
        // password is not sent back.
        val r = UserRequest(null, null, request.userRequest.email, null, null, null, null, null, null)
        throw BadSetupRequestException("Invalid email", SetupRequest(r))
      case ex@(_: MandatoryFieldException) =>
        logger.error(s"required fields missing ${ex.getMessage}", ex)
        throw BadSetupRequestException("Missing required fields", SetupRequest(request.userRequest))
      case NonFatal(ex) =>
        logger.error(s"Add user failed ${ex.getMessage}", ex)
        throw BadSetupRequestException("Add user failed", SetupRequest(request.userRequest))
    }
  }

  def cleanup(cleanProxy: Boolean = false): Future[String] = setupUtils.cleanup(cleanProxy)

  def setupConfig(): Future[String] = {
    logger.info("Saving Configuration values")
    // The writes run one after another; the first failing setValue skips the rest and fails the
    // whole future. SYSTEM_ID gets a fresh random UUID on every call, so rerunning this replaces
    // it.
    for {
      _ <- configDao.setValue(ConfigPaths.SITE, this.site())
      _ <- configDao.setValue(ConfigPaths.COMPANY, request.company._1)
      _ <- configDao.setValue(ConfigPaths.SYSTEM_ID, UUID.randomUUID().toString)
      _ <- configDao.setValue(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED, this.autoVsaCapacityManagementValue())
      _ <- configDao.setValue(ConfigPaths.USE_VOLUME_VIEW_AS_DEFAULT, isVolumeView.toString)
      _ <- configDao.setValue(ConfigPaths.AUTO_UPGRADE_ENABLED, this.autoUpgradeValue())
    } yield Success()
  }

  override def completeSetup(user: User, subject: Subject): Future[Unit] = {
    // The setup flag is deleted before login, so if login throws, the flag is already gone.
    Future.tryInFuture {
      //Delete the setup flag
      logger.info("cleaning up")
      setupUtils.deleteSetupFlag()
      logger.info("OCCM Initial Setup completed - logging in")

      //Login as the newly created user
      logger.info(s"logging in as ${user.email}")
      setupUtils.login(user, subject, request.userRequest.password)
    }
  }

  /**
   * The proxy from the request is also committed to the operating system, not only stored.
   */
  def setupProxy(): Future[String] = setupUtils.setupProxy(request.proxyUrl, commitToOs = true)

  /**
   * Performs an upgrade on the OCCM if there is a newer one available
   *
   * @return Returns a Future containing a boolean indicating whether an upgrade was executed or not
   */
  override def upgradeOccmIfRequired(): Future[Boolean] = setupUtils.upgradeOccmIfRequired()

  def validate(): Unit

  /**
   * Declared as Unit, but both implementations always throw with a request-specific error
   * response.
   */
  def throwBadSetupException(message: String): Unit

  def autoVsaCapacityManagementValue(): String

  def autoUpgradeValue(): String

  def site(): String
}

/**
 * Implementation of the BaseSetupHandler that provides the particular with the Classic experience
 *
 * @param request An instance of the SetupRequest object
 */
class ClassicSetupHandler(request: SetupRequest) extends BaseSetupHandler[SetupRequest](request) {

  val isVolumeView: Boolean = false
  /**
   * The classic flow stores the site the user entered.
   */
  override def site(): String = request.site

  override def autoUpgradeValue(): String = s"${request.autoUpgrade}"

  override def validate(): Unit = {
    // Checks run in order and the first breach throws, so only one message is reported: a
    // 300-character company with a 300-character site yields just the company error. A length of
    // exactly 255 passes, since the test is > 255.
    if(request.company.length > 255) {
      throwBadSetupException("Company name length must be below 255 characters")
    }
    if(request.site.length > 255) {
      throwBadSetupException("Site name length must be below 255 characters")
    }
    // costCenter and description are Options, so None always passes.
    if(request.tenantRequest.costCenter.exists(_.length > 255)) {
      throwBadSetupException("Tenant cost center length must be below 255 characters")
    }
    if(request.tenantRequest.description.exists(_.length > 500)) {
      throwBadSetupException("Tenant description length must be below 500 characters")
    }
  }

  override def setupTenant(): Future[Tenant] = {
    // The tenant comes straight from the user's tenant request.
    setupUtils.addTenant(request.tenantRequest)
  }

  override def throwBadSetupException(message: String): Unit =
    throw BadSetupRequestException(ErrorSetupRequestResponse(message, request))

  /**
   * The capacity-management value is taken from the request, unlike Volume View, which fixes it.
   */
  override def autoVsaCapacityManagementValue(): String = request.autoVsaCapacityManagement.toString
}

/**
 * Implementation of the BaseSetupHandler that provides the particular with the Volume View experience
 *
 * @param request An instance of the VolumveViewSetupRequest
 */
class VolumeViewSetupHandler(request: VolumeViewSetupRequest) extends BaseSetupHandler[VolumeViewSetupRequest](request) {
  import com.soltevo.oncloud.rest.validation.PatternValidators._

  val isVolumeView: Boolean = true

  /**
   * Volume View has no separate site, so the company name is stored as the site.
   */
  override def site(): String = request.company

  override def autoUpgradeValue(): String = s"${request.autoUpgrade}"

  /**
   * Only the company length is checked, because this request carries no site or tenant fields
   * here.
   */
  override def validate(): Unit = {
    if(request.company.length > 255) {
      throwBadSetupException("Company name length must be below 255 characters")
    }
  }

  override def setupTenant(): Future[Tenant] = {
    // A fixed tenant named "Tenant1" with every optional field None is created for every Volume
    // View setup.
    val tenantReq = AddTenantRequest("Tenant1",None,None,None)
    setupUtils.addTenant(tenantReq)
  }

  override def throwBadSetupException(message: String): Unit =
    throw BadVolumeViewSetupRequestException(ErrorVolumeViewSetupRequestResponse(message, request))

  /**
   * Auto capacity management is always enabled for Volume View, regardless of the request.
   */
  override def autoVsaCapacityManagementValue(): String = s"true"
}
