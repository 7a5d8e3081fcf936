/*
 * Serves the /occm/config REST endpoints that read and change Cloud Manager runtime settings:
 * simplicator address and monitor timing, debug logging, cache configuration, proxy, and numeric
 * limits kept in a database config table. Reads merge two sources: a key is looked up in the
 * config table first, then in the simplicator settings. The update endpoint runs three steps in a
 * fixed order: plain values, then a simplicator address change that refreshes the metadata cache,
 * then the proxy. Its reply is built by re-reading the full configuration afterwards. The
 * companion object holds the request and response shapes.
 */
package com.soltevo.oncloud.rest2.occm

import java.util.concurrent.TimeUnit
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import akka.util.Timeout
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.environment.{EnvironmentChanger, EnvironmentChangerImpl}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.utils.{ProxySetup, ProxySetupImpl}
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.VsaMetadataFinder
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.occm.model.ChangeEnvironmentRequest
import com.soltevo.oncloud.rest2.validation._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.server.OccmServer.actorSystem
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.{HealthClient, Statuses}
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import com.typesafe.config.ConfigFactory
import com.wordnik.swagger.annotations.{Api, ApiModelProperty, ApiOperation, ApiParam}
import org.apache.commons.lang.StringUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import spray.http.{Uri => SprayUri}

import scala.annotation.meta.field
import scala.concurrent.Future
import scala.concurrent.duration.DurationLong
import scala.language.postfixOps

/**
 * Provides a REST API for managing OCCM configurations.
 */
@Path("/occm/config")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:config", description = "Cloud Manager Configuration")
class ConfigResource extends BaseResource with Persistence.DaoFactory {

  import ConfigResource._

  /**
   * Reads the timeout as whole seconds, so a configured 1500ms becomes 1 second. It is implicit so
   * that proxySetup and other timeout-taking calls pick it up.
   */
  implicit val timeout = Timeout(ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS) seconds)

  /**
   * Builds a new ProxySetupImpl on every call rather than caching one.
   */
  def proxySetup(implicit timeout: Timeout): ProxySetup = new ProxySetupImpl()

  /**
   * The health client, environment changer and metadata finder are lazy, so each is built on first
   * use and then reused for this resource instance.
   */
  lazy val healthClient = new HealthClient()

  lazy val environmentChanger: EnvironmentChanger = new EnvironmentChangerImpl()

  lazy val vsaMetadataFinder: VsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder

  def updateCacheConfig(request: ConfigValuesUpdateRequest): Unit = {
    // stripToNull turns a whitespace-only value into null, so that case becomes None. " a " is
    // stored as Some("a").
    SimplicatorSettings.withCacheConfig(Option(StringUtils.stripToNull(request.cacheConfig.getOrElse(""))))
  }

  @GET
  @Path("/simplicator")
  @ApiOperation(value = "Retrieves the current simplicator URI and status. Internal use only", response=classOf[ConfigResponse])
  @RequiresPermissions(Array("config:get:simplicator"))
  def currentSimplicatorConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): ConfigResponse = {
    implicit val response = sync(ar)
    // Only reads the settings and their health status; nothing is changed.
    response.run { currentSimplicatorSettings
    }.pipeContent
  }

  @POST
  @Path("/simplicator/reset")
  @ApiOperation(value = "Resets to the default simplicator URI. Internal use only", response=classOf[ConfigResponse])
  @RequiresPermissions(Array("config:set:simplicator"))
  def resetSimplicatorConfig(@Suspended ar: AsyncResponse): ConfigResponse = {
    implicit val response = sync(ar)
    // Resets before reading, so the reply shows the restored default URI. Debug logging is also
    // switched off as part of the reset.
    response.run {
      SimplicatorSettings.reset()
      DebugLogger.off()
      currentSimplicatorSettings
    }.pipeContent
  }

  @GET
  @ApiOperation(value = "Retrieves OCCM configuration parameters.", response = classOf[ConfigValuesResponse])
  @RequiresPermissions(Array("configuration:get"))
  def config(): ConfigValuesResponse = {
    // Takes one settings snapshot so the URI, log level and cache fields all come from the same
    // state.
    val simplicatorSettings: SimplicatorSettings = SimplicatorSettings()
    // Numeric keys are parsed with toInt, so a non-numeric stored value throws
    // NumberFormatException. A missing default proxy is returned as null.
    ConfigValuesResponse(simplicatorSettings.uri.toString,
      makeConfigDao.defaultProxy().map(_.toString).orNull, simplicatorSettings.debugLogLevel,
      simplicatorSettings.cacheConfig.orNull,
      valByKey("key_manager_port").toInt, valByKey("ipa_manualUrl"),
      valByKey("certificate_validity_period").toInt,
      valByKey("max_aggr_over_commitment_capacity_percentage").toInt,
      valByKey("max_aggr_free_space_percentage").toInt,
      valByKey("asup_site"), valByKey("asup_company"),
      valByKey("max_vol_grow_size_percentage").toInt)
  }

  // Look up the config table first; if it doesn't exist (base the lookup on keys) then dig into Simplicator's config
  def valByKey(key: String): String = {
    // On a table miss, underscores become dots for the settings lookup, e.g. "key_manager_port" is
    // looked up as "key.manager.port".
    makeConfigDao().valueByKey(key)
      .fold(configValueFromSettings(key.replaceAll("_", ".")))(_.configValue)
  }

  // Update an existing config item
  def setVal(key: String, value: String): Config = {
    // Only existing rows can be changed; unlike valByKey there is no fallback to the settings, so
    // a missing key throws ResourceNotFoundException. The row is fetched and saved through
    // separate makeConfigDao calls.
    val config = makeConfigDao().valueByKey(key)
      .getOrElse(throw new ResourceNotFoundException("Could not find config value in database"))
    config.setConfigValue(value)
    makeConfigDao().save(config)
  }

  def configValueFromSettings(configKey: String): String = SimplicatorSettings.configurationValue(configKey)

  def handleConfigKeyValidationFail(key: String, message: String) = {
    // Throws the JAX-RS BadRequestException, not the imported rs.common one, with messages such as
    // "keyManagerPort must be a valid integer between 1 and 65535".
    throw new javax.ws.rs.BadRequestException(key + " " + message)
  }

  @PUT
  @ApiOperation(value = "Configures modifiable OCCM parameters", response = classOf[ConfigValuesResponse])
  @RequiresPermissions(Array("configuration:*"))
  def updateConfig(@Suspended ar: AsyncResponse, updateValues: ConfigValuesUpdateRequest): ConfigValuesResponse = {
    implicit val response = sync(ar)

    def updateNonSimplicatorUriValues = {
      // The level goes into the simplicator settings first, then to DebugLogger through
      // setDebugLogLevel, which rejects unknown names.
      updateValues.debugLogLevel.foreach { debugLogLevel =>
        SimplicatorSettings.withDebugLogLevel(debugLogLevel)
        setDebugLogLevel(debugLogLevel)
      }
      // Omitting cacheConfig clears the cache instead of leaving the current configuration in
      // place.
      if(updateValues.cacheConfig.isDefined) updateCacheConfig(updateValues) else SimplicatorSettings.cleanCache()
      // Seconds become milliseconds, e.g. 30 becomes 30000. Any negative value, including the
      // default -1 of an omitted field, sets 100. Only 0 leaves the current value unchanged.
      if (updateValues.pollingIntervalSeconds > 0) SimplicatorSettings.withMonitorInterval(updateValues.pollingIntervalSeconds * 1000L)
      if (updateValues.pollingIntervalSeconds < 0) SimplicatorSettings.withMonitorInterval(100L)
      // Uses the same rule as the polling interval: positive values are scaled to milliseconds,
      // negative ones set 100, and 0 keeps the current delay.
      if (updateValues.startInstanceDelaySeconds > 0) SimplicatorSettings.withStartInstanceDelay(updateValues.startInstanceDelaySeconds * 1000L)
      if (updateValues.startInstanceDelaySeconds < 0) SimplicatorSettings.withStartInstanceDelay(100L)

      // Each field is checked and saved in turn. A later field that fails validation therefore
      // leaves earlier fields already persisted.
      updateValues.keyManagerPort.foreach { keyManagerPort =>
        if (keyManagerPort >= 1 && keyManagerPort <= 65535) {
          // The previous value is added to the audit group before it is overwritten, so the audit
          // trail holds both old and new values.
          auditGroupFacade.addActionParametersToAuditGroup(Map("old keyManagerPort" -> valByKey("key_manager_port")))
          setVal("key_manager_port", keyManagerPort.toString)
        }
        else handleConfigKeyValidationFail("keyManagerPort", "must be a valid integer between 1 and 65535")
      }
      updateValues.maxAggregateOverCommitmentCapacityPercentage.foreach { maxAggregateOverCommitmentCapacityPercentage =>
        // The bounds are inclusive: 100 and 500 pass, while 99 and 501 reach
        // handleConfigKeyValidationFail.
        if (maxAggregateOverCommitmentCapacityPercentage >= 100 && maxAggregateOverCommitmentCapacityPercentage <= 500) {
          auditGroupFacade.addActionParametersToAuditGroup(Map("old maxAggregateOverCommitmentCapacityPercentage" -> valByKey("max_aggr_over_commitment_capacity_percentage")))
          setVal("max_aggr_over_commitment_capacity_percentage", maxAggregateOverCommitmentCapacityPercentage.toString)
        }
        else handleConfigKeyValidationFail("maxAggregateOverCommitmentCapacityPercentage", "must be a valid integer between 100 and 500")
      }
      updateValues.maxAggregateFreeSpacePercentage.foreach { maxAggregateFreeSpacePercentage =>
        // Inclusive range 1 to 50, so 0 is rejected.
        if (maxAggregateFreeSpacePercentage >= 1 && maxAggregateFreeSpacePercentage <= 50) {
          auditGroupFacade.addActionParametersToAuditGroup(Map("old maxAggregateFreeSpacePercentage" -> valByKey("max_aggr_free_space_percentage")))
          setVal("max_aggr_free_space_percentage", maxAggregateFreeSpacePercentage.toString)
        }
        else handleConfigKeyValidationFail("maxAggregateFreeSpacePercentage", "must be a valid integer between 1 and 50")
      }
      updateValues.ontapSpaceOverheadPercentage.foreach { ontapSpaceOverheadPercentage =>
        // This hidden field has no range check; any integer is written.
        auditGroupFacade.addActionParametersToAuditGroup(Map("old ontapSpaceOverheadPercentage" -> valByKey("ontap_space_overhead_percentage")))
        setVal("ontap_space_overhead_percentage", ontapSpaceOverheadPercentage.toString)
      }
      updateValues.maxVolumeGrowSizePercentage.foreach { maxVolumeGrowSizePercentage =>
        // Inclusive range 0 to 1000, so 0 is accepted here.
        if (maxVolumeGrowSizePercentage >= 0 && maxVolumeGrowSizePercentage <= 1000) {
          auditGroupFacade.addActionParametersToAuditGroup(Map("old maxVolumeGrowSizePercentage" -> valByKey("max_vol_grow_size_percentage")))
          setVal("max_vol_grow_size_percentage", maxVolumeGrowSizePercentage.toString)
        }
        else handleConfigKeyValidationFail("maxVolumeGrowSizePercentage", "must be a valid integer between 0 and 1000")
      }
      // Gives the synchronous updates a result that can start the for-comprehension below.
      ctf(())
    }

    def updateSimplicatorUri: Future[Any] = {
      // An absent URI yields an empty string, which makes the isNotEmpty check skip the change.
      val newSimplicatorUrl = updateValues.simplicatorUri.map(_._1).getOrElse("")
      val currentSimplicatorUrl = SimplicatorSettings().uri.toString
      if (StringUtils.isNotEmpty(newSimplicatorUrl)) {
        // The URI is applied and the metadata cache refreshed only when the URI actually differs.
        // The early return hands back that refresh-then-read future.
        if (newSimplicatorUrl != currentSimplicatorUrl) {
          SimplicatorSettings.withSimplicatorUri(SprayUri(newSimplicatorUrl))
          val updateCacheAndCloudOntapImageVersionsF = vsaMetadataFinder.updateCache() flatMap { _ =>
            currentSimplicatorSettings map { result => result }
          }
          return updateCacheAndCloudOntapImageVersionsF
        }
      }
      // Reached when no URI was given or it equals the current one; no cache refresh happens.
      FSuccess()
    }

    def updateProxyUri = {
      // setProxy is called only when the request carries proxyUri.
      OF(updateValues.proxyUri map { uri =>
        proxySetup.setProxy(ProxyUri(Some(uri)))
      }) flipFlop
    }

    // The steps run one after another: value updates, then URI, then proxy. When all are done, the
    // reply is config(), read fresh so it reflects the new values.
    response.run {
      for {
        _ <- updateNonSimplicatorUriValues
        _ <- updateSimplicatorUri
        _ <- updateProxyUri
      } yield ()
    }.pipeContent {_ => config}
  }

  @PUT
  @Path("/environment")
  @ApiOperation(value = "Configures modifiable OCCM parameters", response=classOf[String], hidden=true)
  @RequiresPermissions(Array("configuration:*"))
  def changeEnvironment(changeRequest: ChangeEnvironmentRequest,
                        @ApiParam(access = "internal", required = false)
                        @Suspended ar: AsyncResponse): String = {
    implicit val response = sync(ar)
    response.run {
      // The metadata cache is refreshed after the environment switch completes. The switch's own
      // result is what the caller receives.
      environmentChanger.changeEnvironment(changeRequest.environment) flatMap { result =>
        vsaMetadataFinder.updateCache() map { _ => result }
      }
    }.pipeContent
  }

  def setDebugLogLevel(level: String): Unit = {
    // A null level is ignored. Matching is case-insensitive, so "DEBUG" selects
    // DebugLogger.debug(), while "trace" raises the rs.common BadRequestException.
    Option(level) foreach {
      _.toLowerCase match {
        case "off" => DebugLogger.off()
        case "debug" => DebugLogger.debug()
        case "verbose" => DebugLogger.verbose()
        case _ => throw new BadRequestException(s"Unsupported debug log level '$level'")
      }
    }
  }

  def currentSimplicatorSettings(): Future[ConfigResponse] = {
    // The same settings object is passed to the health check and into the response, so the status
    // matches the settings it describes.
    val settings: SimplicatorSettings = SimplicatorSettings()
    healthClient.status(settings) map { status =>
      ConfigResponse(settings, status)
    }
  }
}

object ConfigResource {

  /**
   * The -1 defaults mirror those in ConfigValuesUpdateRequest.
   */
  case class ConfigRequest(uri: Option[String], pollingIntervalSeconds: Long = -1, debugLogLevel: Option[String], cacheConfig: Option[String], startInstanceDelaySeconds: Long = -1)

  object ConfigResponse {
    def apply(settings: SimplicatorSettings, status: Statuses.Status): ConfigResponse = {
      // Durations are truncated to whole seconds, e.g. 1500 ms is reported as 1. A missing
      // cacheConfig is returned as "".
      ConfigResponse(settings.uri.toString, status, settings.redirected, settings.monitor.interval.toSeconds, settings.debugLogLevel, settings.cacheConfig.getOrElse(""), settings.monitor.startInstanceDelay.toSeconds)
    }
  }

  case class ConfigResponse(uri: String, status: Statuses.Status, redirected: Boolean, pollingIntervalSeconds: Long, debugLogLevel: String, cacheConfig: String, startInstanceDelaySeconds: Long)

  case class SiteIdentifier(company: String, host: String, site: String)

  case class ServerTimeZone(timeZoneName: String, formattedTimeZone:String)

  case class About(version: String, dbVersion: String, build: String, buildTimestamp: Long, systemId: String,
                   environment: String,siteIdentifier: SiteIdentifier, serverTimeZone: ServerTimeZone)

  object SupportServices {
    def default = {
      // Every support service is disabled by default.
      SupportServices(asupEnabled = false, cognitoEnabled = false, kinesisEnabled = false, intercomEnabled = false, liveChatEnabled = false)
    }
  }

  case class SupportServices(asupEnabled: Boolean, cognitoEnabled: Boolean, kinesisEnabled: Boolean, intercomEnabled: Boolean, liveChatEnabled: Boolean)

  case class UndefinedSystemIdException(message: String) extends RuntimeException(message)

  case class ConfigValueRequest(value: String)

  case class ConfigValue(key: String, value: String)

  case class ProxyUri(uri: Option[String])

  case class ConfigValuesResponse(simplicatorUri: String, proxyUri: String, debugLogLevel: String, cacheConfig: String, keyManagerPort: Int, ipaManualUrl: String, certificateValidityPeriod: Int, maxAggregateOverCommitmentCapacityPercentage: Int, maxAggregateFreeSpacePercentage: Int, asupSite: String, asupCompany: String, maxVolumeGrowSizePercentage: Int)

  /**
   * Hidden fields are left out of the API model. Because pollingIntervalSeconds and
   * startInstanceDelaySeconds default to -1, a request that omits them makes updateConfig set both
   * to 100.
   */
  case class ConfigValuesUpdateRequest (simplicatorUri: Option[Uri] = None, proxyUri: Option[String] = None, debugLogLevel: Option[NonEmptyOptionalString] = None, cacheConfig: Option[String] = None, @(ApiModelProperty@field)(hidden = true) pollingIntervalSeconds: Long = -1, @(ApiModelProperty@field)(hidden = true) startInstanceDelaySeconds: Long = -1, keyManagerPort: Option[Integer] = None, maxAggregateOverCommitmentCapacityPercentage: Option[Integer] = None, maxAggregateFreeSpacePercentage: Option[Integer] = None, @(ApiModelProperty@field)(hidden = true) ontapSpaceOverheadPercentage: Option[Integer] = None, maxVolumeGrowSizePercentage: Option[Integer] = None)

}
