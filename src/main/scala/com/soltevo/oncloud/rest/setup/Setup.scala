/*
 * Runs the one-time initial setup and checks its input parts beforehand. The validators check a
 * proxy, an admin user or a tenant, and turn failures into BadSetupRequestException that echoes
 * back only the relevant part of the request. setup() runs only while the setup flag is present.
 * It wipes leftover data, then applies proxy, tenant, admin user and config in a strict order,
 * marks scheduling complete, sends setup data and finally deletes the flag and logs the new admin
 * in. Any failure along the way wipes stored data again and restores the flag so the wizard can be
 * retried.
 */
package com.soltevo.oncloud.rest.setup

import java.util.UUID

import com.soltevo.oncloud.asup.AsupConfigurator
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.facade.{TenantFacade, UserFacade}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.rest.setup.SetupResource.BadSetupRequestException
import com.soltevo.oncloud.rest.setup.model.SetupRequest
import com.soltevo.oncloud.rest.user.model.UserRequest
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rest2.occm.ConfigResource.ConfigValue
import com.soltevo.oncloud.rest.tenant.AddTenantRequest
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.setup.InitialSetupFilter
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.common.utils.ProxySetup
import javax.ws.rs.BadRequestException

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.logging.Loggable
import org.apache.shiro.SecurityUtils
import org.apache.shiro.subject.Subject

import com.soltevo.oncloud.facade.UserFacade.{InvalidEmailException, MandatoryFieldException}
import com.soltevo.oncloud.server.{OccmActorServer, OccmServer, TaskScheduling}

import java.net.URI

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

trait Setup extends Persistence.DaoFactory with Loggable {

  /**
   * Every map, recover and for-comprehension step in this trait runs on the actor server's
   * execution context.
   */
  implicit val ec: ExecutionContext = OccmActorServer.ec

  val awsCognitoProvider: AwsCognitoProvider

  def tenantFacade: TenantFacade

  def userFacade: UserFacade

  def proxySetup: ProxySetup

  def setupNeeded(): Boolean = InitialSetupFilter.shouldRunSetup

  def restoreSetupFlag(): Unit = InitialSetupFilter.restoreFlag()

  def deleteSetupFlag(): Unit = InitialSetupFilter.removeFlag()

  def getSubject: Subject = SecurityUtils.getSubject

  def occmServer: OccmServer = OccmServer.server

  def taskScheduling: TaskScheduling = new TaskScheduling

  def validateConnectivity(): Future[AwsCredentials] = proxySetup.doConnectivityCheck()

  /**
   * Once the flag has been removed, this fails with BadRequestException, which stops setup() from
   * running a second time; the success value is not used by setup().
   */
  def verifySetupRequired(): Future[Setup] ={
    if(setupNeeded) Future.successful(this)
    else Future.failed(new BadRequestException("Initial setup already performed"))
  }

  /**
   * The cleanup runs synchronously before validation and also resets the proxy, so validating a
   * proxy during setup wipes any users and tenants already stored.
   */
  def validateProxy(proxy: ProxyUri): Future[Option[URI]] = {
    // cleanup old data, including the proxy, in case this is an old setup
    if (setupNeeded) this.cleanup(true)
    proxySetup.validate(proxy.uri)
  }

  def validateUser(userRequest: UserRequest): Future[User] = {
    // cleanup old data, in case this is an old setup
    if (setupNeeded) this.cleanup()

    // The admin role lookup throws outside the future, so a missing "Role-1" escapes the recover
    // below as a plain IllegalStateException.
    val user = UserRequest.convert(userRequest, None, makeRoleDao.getByPublicId("Role-1").getOrElse(throw new IllegalStateException("Admin role must be defined")))
    userFacade.validateUser(user)
      .map(_ => user)
      .recover {
        // Cases are tried in order, so the final Throwable case only sees what is neither a
        // BadRequestException nor a SimplicatorException; each rethrow fails the future with the
        // whole user request echoed back.
        case e: BadRequestException =>
          logger.error(s"Invalid user data", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
        case e: SimplicatorException =>
          logger.error(s"Invalid aws credentials", e)
          throw BadSetupRequestException("Invalid aws credentials", SetupRequest(userRequest))
        case e: Throwable =>
          logger.error(s"User validation failed", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
      }
  }

  def validateTenant(tenantRequest: AddTenantRequest): Future[Tenant] = {
    val tenant = AddTenantRequest.convert(tenantRequest)
    tenantFacade.validate(tenant)
      .map(_ => tenant)
      .recover {
        // An authentication failure echoes only the NSS keys and a bad request only the name; any
        // other exception passes through unchanged.
        case e: SimplicatorAuthenticationException =>
          logger.error(s"Invalid NSS Credentials ${e.getMessage}", e)
          throw BadSetupRequestException("Invalid NSS Credentials", SetupRequest(AddTenantRequest(null, null, null, tenantRequest.nssKeys)))
        case e: BadRequestException =>
          logger.error(e.getMessage, e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(AddTenantRequest(tenantRequest.name, null, null, null)))
      }
  }

  /**
   * These are synchronous DAO calls. Removing system_id lets setupConfig store a fresh one, and
   * the proxy is only reset when asked.
   */
  def cleanup(cleanProxy: Boolean = false) = {
    makeUserDao.removeAll()
    makeTenantDao.removeAll()
    makeConfigDao.remove(AsupConfigurator.ASUP_CONFIG_SITE)
    makeConfigDao.remove(AsupConfigurator.ASUP_CONFIG_COMPANY)
    makeConfigDao.remove("system_id")
    if (cleanProxy) this.resetProxy()
  }

  /**
   * Clears both the stored proxy config and the in-memory proxy settings, so later connections
   * stop using the old proxy.
   */
  def resetProxy(): Unit = {
    makeConfigDao.updateProxy(None)
    ProxyServerSettings.reset()
  }

  def setupProxy(proxy: ProxyUri): Future[ConfigValue] = {
    val loggedProxy = proxy.copy(proxyPassword = proxy.proxyPassword.map(_ => "****"))
    logger.info(s"setting proxy: $loggedProxy")
    // Throwing inside the partial function fails the returned future; only BadRequestException is
    // translated, other errors keep their type.
    proxySetup.setProxy(proxy).recoverWith {
      case e: BadRequestException =>
        logger.error(s"proxy validation failed ${e.getMessage}", e)
        throw BadSetupRequestException(s"Invalid proxy $loggedProxy", SetupRequest(loggedProxy))
    }
  }

  def login(user: User, subject:Subject, password: String): Unit = {
    userFacade.doLogin(user.publicId, password, subject)
  }

  def setup(request: SetupRequest): Future[String] = {

    // Shiro binds the subject to the current thread, so it is captured here before any step moves
    // onto executor threads; login later uses this captured subject.
    val localThreadSubject = getSubject

    def setupTenant(request: SetupRequest): Future[Tenant] = {
      logger.info(s"adding tenant: ${request.tenantRequest.name}")
      // NSS authentication failures get a fixed message, while all others are prefixed with
      // "Adding tenant failed" plus the cause.
      tenantFacade.addTenant(AddTenantRequest.convert(request.tenantRequest)).recoverWith {
        case e: SimplicatorAuthenticationException =>
          val message = "Invalid NSS Credentials"
          handleErrors(message, e, request)
        case e: Throwable =>
          val message = s"Adding tenant failed ${e.getMessage}"
          handleErrors(message, e, request)
      }
    }

    // Whatever the cause, the echoed request holds only the tenant's NSS keys.
    def handleErrors(message: String, e: Throwable, request: SetupRequest): Future[Nothing] = {
      logger.error(s"${message} ${e.getMessage}", e)
      val r = BadSetupRequestException(message,
        SetupRequest(AddTenantRequest(null, null, null, request.tenantRequest.nssKeys)))
      Future.failed(r)
    }

    // The try covers only exceptions thrown synchronously by the conversion, the role lookup or
    // the createUser call; an invalid email echoes back just the email.
    def setupUser(request: SetupRequest) = {
      try {
        logger.info(s"adding admin user: ${request.userRequest.email}")
        userFacade.createUser(UserRequest.convert(request.userRequest, None, makeRoleDao.getByPublicId("Role-1").getOrElse(throw new IllegalStateException("Admin role must be defined"))))
      } catch {
        case e: InvalidEmailException =>
          logger.error(s"Invalid email in add user request ${e.getMessage}", e)
          val badRequest = BadSetupRequestException("Invalid email",
            SetupRequest(UserRequest(null, null, request.userRequest.email, null, null, null, null, null, null)))
          throw badRequest
        case e: MandatoryFieldException =>
          logger.error(s"required fields missing ${e.getMessage}", e)
          throw BadSetupRequestException("Missing required fields",
            SetupRequest(request.userRequest))
        case t: Throwable =>
          logger.error(s"Add user failed ${t.getMessage}", t)
          throw BadSetupRequestException("Add user failed", SetupRequest(request.userRequest))
      }
    }

    def setupConfig(request: SetupRequest): Future[Config] = {
      Future.tryInFuture {
        logger.info(s"Saving Configuration values")
        makeConfigDao.saveSiteAndCompany(request.site, request.company)
        // A new random UUID is saved on every run, so a retried setup stores a different
        // system_id.
        makeConfigDao.save(Config("system_id", UUID.randomUUID().toString))
      }
    }

    // The cleanup happens when the first generator is evaluated, which is only after
    // verifySetupRequired has succeeded.
    def initSetup(): Future[Unit] = {
      logger.info("Starting Initial OCCM setup...")
      // cleanup old data, in case this is an incomplete setup
      this.cleanup(true)
      Future.successful(())
    }

    def completeSetup(user:User, subject:Subject, request: SetupRequest): Future[Unit] = {
      Future.tryInFuture {
        logger.info(s"cleaning up")
        // The flag is deleted before login; if login then throws, the failure handler below
        // restores it.
        this.deleteSetupFlag()
        logger.info("OCCM Initial Setup completed - loging in")
        logger.info(s"logging in as ${user.email}")
        this.login(user, subject, request.userRequest.password)
      }
    }

    verifySetupRequired().flatMap { _ =>
    // Each step starts only after the previous one succeeded; the tenant and configs results are
    // bound but not used.
    val setupF = for {
      _ <- initSetup()
      _ <- setupProxy(request.proxyUrl)
      tenant <- setupTenant(request)
      user <- setupUser(request)
      configs <- setupConfig(request)
      _ <- taskScheduling.setupCompleted()
      _ <- awsCognitoProvider.sendSetupData()
      _ <- completeSetup(user, localThreadSubject, request)
    } yield ("OK")

    // andThen only adds side effects, so the caller still receives the original failure. This
    // cleanup does not reset the proxy, so the proxy set earlier stays stored, and restoring the
    // flag lets verifySetupRequired pass on the next attempt.
    setupF.andThen {
      case Failure(t) =>
        logger.error("OCCM setup wizard failed: " + t.getMessage, t)
        this.cleanup()
        this.restoreSetupFlag()
    }
    }

  }

}
