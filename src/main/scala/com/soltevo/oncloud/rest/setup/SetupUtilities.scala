/*
 * Runs the steps of a first-time setup flow: it checks whether setup is still pending, clears
 * earlier partial setup data, validates and saves proxy, user and tenant details, and decides on
 * upgrade, ASUP and task scheduling. Most steps return Futures so a caller can chain them in
 * order. Validation failures are logged and turned into BadSetupRequestException, which carries a
 * SetupRequest echoing only selected fields of the input. The collaborators are lazy vals, so each
 * is built on first use.
 */
package com.soltevo.oncloud.rest.setup

import javax.ws.rs.BadRequestException

import com.soltevo.oncloud.asup.{AsupIdentityDataCollector, AsupConfigurationRequest, AsupConfigurator}
import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.{ProxySetup, SupportServicesConfig}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.facade.{TenantFacade, TenantFacadeImpl, UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.patch.AutomaticUpgradeHandler
import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rest.setup.SetupResource.BadSetupRequestException
import com.soltevo.oncloud.rest.setup.model.SetupRequest
import com.soltevo.oncloud.rest.tenant.AddTenantRequest
import com.soltevo.oncloud.rest.user.model.UserRequest
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorException}
import com.soltevo.oncloud.simplicator.common.{ProxyServerSettings, ProxySettings}
import com.soltevo.oncloud.simplicator.server.aws.AWSutils
import com.soltevo.oncloud.tenant.model.Tenant
import org.apache.shiro.subject.Subject

import scala.concurrent.Future
import scala.util.control.NonFatal

class SetupUtilities extends DaoFactory with AsupIdentityDataCollector with Loggable {

  lazy val userFacade: UserFacade = new UserFacadeImpl
  lazy val proxySetup = new ProxySetup
  lazy val tenantFacade: TenantFacade = new TenantFacadeImpl
  lazy val taskScheduling = new TaskScheduling
  /**
   * Built from awsClient, which this class does not define and so takes from a mixed-in trait.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)
  lazy val automaticUpgradeHandler = new AutomaticUpgradeHandler

  def completeTaskSchedulingSetup(upgradeExecuted: Boolean): Future[String] = {
    // When an automatic upgrade has run, taskScheduling.setupCompleted() is never called, so
    // scheduling is not set up.
    if (upgradeExecuted) {
      logger.info("Automatic software update performed, skipping task scheduling")
      FSuccess[String]
    }
    else {
      taskScheduling.setupCompleted()
    }
  }

  def deleteSetupFlag(): Unit = OCCMProperties.removeSetupFlag()

  def restoreSetupFlag(): Unit = OCCMProperties.restoreSetupFlag()

  def login(user: User, subject: Subject, password: String): Unit = {
    userFacade.doLogin(user.publicId, password, subject)
  }

  /**
   * Identity data is optional here: any failure is logged as a warning and recovered, so this step
   * never fails the setup chain.
   */
  def retrieveIdentityData(): Future[String] = {
    for {
      data <- identityData
    } yield {
      logger.info(s"OCCM identity data: $data")
      data
    }
  } recoverWith { case _ =>
    // Ignore failure to get identity but log it
    logger.warn("Failed to get OCCM identity data while setup flow")
    FSuccess[String]
  }

  def validateTenant(tenantRequest: AddTenantRequest): Future[Tenant] = {
    val tenant = AddTenantRequest.convert(tenantRequest)
    // On success the converted tenant is returned, not the facade's result.
    tenantFacade.validate(tenant)
      .map { _ => tenant }
      .recover {
        case e: SimplicatorAuthenticationException =>
          logger.error(s"Invalid NSS Credentials ${e.getMessage}", e)
          // Only the NSS keys are echoed back, with name and the other fields left null.
          throw BadSetupRequestException("Invalid NSS Credentials", SetupRequest(AddTenantRequest(null, null, null, tenantRequest.nssKeys)))
        case e: BadRequestException =>
          logger.error(e.getMessage, e)
          // Only the tenant name is echoed back.
          throw BadSetupRequestException(e.getMessage, SetupRequest(AddTenantRequest(tenantRequest.name, null, null, null)))
      }
  }

  def addTenant(tenantRequest: AddTenantRequest): Future[Tenant] = {
    // Mask the NSS password before logging the request
    val loggedRequest = tenantRequest.copy(nssKeys = tenantRequest.nssKeys.map(keys => keys.copy(nssPassword = keys.nssPassword.map(_ => "****"))))
    logger.info(s"adding tenant: $loggedRequest")
    tenantFacade.addTenant(AddTenantRequest.convert(tenantRequest))
      .recoverWith {
        case e: SimplicatorAuthenticationException => handleErrors(s"Invalid NSS Credentials", e, tenantRequest)
        case NonFatal(e) => handleErrors(s"Adding tenant failed ${e.getMessage}", e, tenantRequest)
      }
  }

  def setupNeeded() = OCCMProperties.shouldRunSetup

  /**
   * Steps run strictly in sequence and each starts only after the previous one succeeds. If one
   * fails, the chain stops and later keys stay in place. For example, a failed user removal leaves
   * tenants, SITE, COMPANY and SYSTEM_ID untouched.
   */
  def cleanup(cleanProxy: Boolean = false): Future[String] = {
    for {
      _ <- Future.tryInFuture(makeUserDao.removeAll())
      _ <- Future.tryInFuture(makeTenantDao.removeAll())
      _ <- configurationDao.deleteKey(ConfigPaths.SITE)
      _ <- configurationDao.deleteKey(ConfigPaths.COMPANY)
      _ <- configurationDao.deleteKey(ConfigPaths.SYSTEM_ID)
      _ <- if (cleanProxy) resetProxy() else FSuccess[Unit]
    } yield {
      Success
    }
  }

  /**
   * The proxy parameters are cleared first, and ProxyServerSettings is reset only after that
   * Future succeeds.
   */
  def resetProxy() = {
    for {
      _ <- proxySetup.setProxyParams(ProxySettings())
    } yield ProxyServerSettings.reset()
  }

  def validateProxy(proxy: ProxyUri) = {
    for {
      // While setup is still pending, validation first wipes earlier setup data, including the
      // proxy, so a retried setup starts clean.
      _ <- if (setupNeeded()) cleanup(cleanProxy = true) else FSuccess[String]
      proxySettings <- proxySetup.validate(proxy)
    } yield proxySettings
  }

  def setupProxy(proxy: ProxyUri, commitToOs: Boolean = false, setVsaAsupProxy: Boolean = true): Future[String] = {
    // Mask the proxy password before logging
    val loggedProxy = proxy.copy(proxyPassword = proxy.proxyPassword.map(_ => "****"))
    logger.info(s"setting proxy: $loggedProxy")
    // An exception thrown inside the recoverWith handler fails the returned Future. Errors other
    // than BadRequestException pass through unchanged.
    proxySetup.setProxy(proxy, commitToOs, setVsaAsupProxy) recoverWith {
      case e: BadRequestException =>
        logger.error(s"proxy validation failed ${e.getMessage}", e)
        throw BadSetupRequestException(s"Invalid proxy $loggedProxy", SetupRequest(loggedProxy))
    }
  }

  def validateConnectivity(): Future[AwsCredentials] = {
    proxySetup.doConnectivityCheck()
  }

  /**
   * Succeeds only while setup is still pending; otherwise it fails with BadRequestException.
   */
  def verifySetupRequired() = {
    if (setupNeeded()) Future.successful("") else {
      Future.failed(new BadRequestException("Initial setup already performed"))
    }
  }

  protected def noInstanceRole = {
    AWSutils.hasInstanceRole.isEmpty
  }

  def verifyInstanceRoleDefinedIfInIcCloud() = {
    for {
      inIcCloud <- supportServicesConfig.runningInIcCloud
    } yield {
      // Throwing inside yield fails the Future. The Boolean it yields on success fits
      // disableAsupIfInIcCloud's parameter.
      if (inIcCloud && noInstanceRole) {
        throw new BadRequestException("IAM role is required when running in AWS IC cloud")
      }
      inIcCloud
    }
  }

  protected def asupConfigurator = {
    // A new configurator is created on every call.
    new AsupConfigurator() {}
  }

  def disableAsupIfInIcCloud(inIcCloud: Boolean) = {
    // Inside IC cloud, ASUP is saved as disabled but keeps the default schedule.
    if (inIcCloud) asupConfigurator.save(AsupConfigurationRequest(enabled = false, Some(AsupConfigurator.DEFAULT_ASUP_SCHEDULE)))
    else FSuccess[String]
  }

  def validateUser(userRequest: UserRequest): Future[User] = {
    for {
      // This cleanup keeps the proxy settings, unlike validateProxy's.
      _ <- if (setupNeeded()) cleanup() else FSuccess[String]
      // Runs only after cleanup completes. A missing role with public id "Role-1" throws, which
      // fails the Future before the facade is called.
      user = UserRequest.convert(userRequest, None, makeRoleDao.getByPublicId("Role-1").getOrElse(throw new IllegalStateException("Admin role must be defined")))
      savedUser <- userFacade.validateUser(user) recover {
        // The message-specific cases must come before the generic BadRequestException case, or
        // they would never match. Every branch echoes the whole userRequest.
        case e: BadRequestException if e.getMessage.contains("Invalid Azure credentials") =>
          logger.error("Invalid Azure credentials", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
        case e: BadRequestException if e.getMessage.contains("Couldn't validate Azure cloud provider credentials") =>
          logger.error("Couldn't validate Azure cloud provider credentials", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
        case e: BadRequestException =>
          logger.error("Invalid user data", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
        case e: SimplicatorException =>
          logger.error("Invalid aws credentials", e)
          // The Simplicator message is replaced by a fixed text.
          throw BadSetupRequestException(s"Invalid aws credentials", SetupRequest(userRequest))
        case NonFatal(e) =>
          logger.error("User validation failed", e)
          throw BadSetupRequestException(e.getMessage, SetupRequest(userRequest))
      }
    } yield savedUser
  }

  def upgradeOccmIfRequired(): Future[Boolean] = supportServicesConfig.runningInIcCloud.flatMap { inIcCloud =>
    // Inside IC cloud, no upgrade is tried and the result is false.
    if (inIcCloud) {
      Future.successful(false)
    }
    else {
      logger.info("Going to upgrade occm if required")
      automaticUpgradeHandler.upgradeOccmDuringSetup.recoverWith {
        // An upgrade failure is logged and reported as false, so setup continues.
        case NonFatal(e) =>
          logger.error("Failed to upgrade OCCM to latest version. Ignoring it", e)
          Future.successful(false)
      }
    }
  }

  /**
   * Shared by addTenant. It returns a failed Future instead of throwing, as recoverWith expects,
   * and echoes back only the NSS keys.
   */
  private def handleErrors(message: String, e: Throwable, tenantRequest: AddTenantRequest) = {
    logger.error(s"$message ${e.getMessage}", e)
    Future.failed(BadSetupRequestException(message, SetupRequest(AddTenantRequest(null, null, null, tenantRequest.nssKeys))))
  }
}
