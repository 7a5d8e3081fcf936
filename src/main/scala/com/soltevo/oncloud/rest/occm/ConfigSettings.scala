/*
 * The Cloud Manager settings behind /occm/config and the executors that raise the simplicator's
 * debug logging: each value lives under its ConfigPaths key in the configuration (ConfigDao); a
 * change is written there and, for the simplicator's debug level, response cache and proxy, also
 * applied to the running program. The settings cache is refreshed after every update.
 */
package com.soltevo.oncloud.rest.occm

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.utils.ProxySetup
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.VsaMetadataFinder
import com.soltevo.oncloud.rest.occm.ConfigResource._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.auto.MethodInvocationCache
import com.soltevo.oncloud.simplicator.client.Statuses
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import com.typesafe.config.ConfigRenderOptions
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Try

/**
 * Reads and writes the Cloud Manager settings through configDao. Every method that writes also
 * refreshes the settings cache before it finishes, so later reads see the new values.
 */
class ConfigSettings extends BaseClient {

  /**
   * The lazy vals are built on first use, so a call that needs only configDao never creates the
   * proxy setup or the metadata finder.
   */
  lazy val configDao = new ConfigDao(actorSystem)
  lazy val proxySetup = new ProxySetup
  lazy val vsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder

  import ConfigPaths._

  /**
   * Both currentSimplicatorSettings and configResponse read the level through this method, so they
   * report the same stored string.
   */
  def debugLogLevel: Future[String] = configDao.getString(DEBUG_LOG_LEVEL)

  /** Sets the simplicator's debug logging (off, debug or verbose) and keeps the level. */
  def updateDebugLogLevel(level: String): Future[Unit] =
    // The level is applied before it is stored. An unsupported level throws inside tryInFuture, so
    // the future fails with a BadRequestException and nothing is written. For example, "VERBOSE"
    // switches DebugLogger to verbose and stores "verbose".
    for {
      _ <- Future.tryInFuture(applyDebugLogLevel(level))
      _ <- configDao.setValue(DEBUG_LOG_LEVEL, level.toLowerCase)
    } yield ()

  /**
   * Matching is on the lower-cased input, so any capitalisation of off, debug or verbose is
   * accepted.
   */
  private def applyDebugLogLevel(level: String): Unit = level.toLowerCase match {
    case DebugLogLevels.OFF => DebugLogger.off()
    case DebugLogLevels.DEBUG => DebugLogger.debug()
    case DebugLogLevels.VERBOSE => DebugLogger.verbose()
    case _ => throw new BadRequestException(s"Unsupported debug log level '$level'")
  }

  /** The simplicator URI (redirected when it is not the shipped one), whether it answers, and its settings. */
  def currentSimplicatorSettings(): Future[ConfigResponse] =
    // The reads run one after another, and the simplicator status is probed only after all of them
    // succeed. The redirected flag compares the stored URI with occm.<SIMPLICATOR_URI> from the
    // loaded configuration file. Durations are reported in whole seconds, so a stored "2 minutes"
    // gives 120.
    for {
      uri <- configDao.getString(SIMPLICATOR_URI)
      pollingInterval <- configDao.getDuration(MONITOR_INTERVAL)
      level <- debugLogLevel
      cacheConfig <- configDao.getString(CACHE_CONFIG)
      startInstanceDelay <- configDao.getDuration(START_INSTANCE_DELAY_INTERVAL)
      status <- Statuses.status(uri)
    } yield ConfigResponse(uri, status, uri != ConfigFactory.load.getString(s"occm.$SIMPLICATOR_URI"),
      pollingInterval.toSeconds, level, cacheConfig, startInstanceDelay.toSeconds)

  /** Refreshes the settings cache and the metadata (with the ONTAP image versions) through the current simplicator. */
  def updateCacheAndCloudOntapImageVersions: Future[ConfigResponse] =
    // The steps run in sequence, so the settings returned are read only after both refreshes have
    // completed.
    for {
      _ <- configDao.updateSettingsCache
      _ <- vsaMetadataFinder.updateCache()
      settings <- currentSimplicatorSettings()
    } yield settings

  def configResponse(): Future[ConfigValuesResponse] = {
    // A null or empty stored value gives "" and is never passed to decrypt. Any other value is
    // decrypted before it is returned.
    def decrypted(key: String) = configDao.getString(key).map(v => if (StringUtils.isEmpty(v)) "" else EncryptedStringType.decrypt(v))
    for {
      simplicatorUri <- configDao.getString(SIMPLICATOR_URI)
      proxyUri <- configDao.getString(PROXY_URI)
      level <- debugLogLevel
      cacheConfig <- configDao.getString(CACHE_CONFIG)
      keyManagerPort <- configDao.getInt(KEY_MANAGER_PORT)
      ipaManualUrl <- configDao.getString(IPA_MANUAL_URL)
      certificateValidityPeriod <- configDao.getInt(CERTIFICATE_VALIDITY_PERIOD_DAYS)
      maxOverCommitment <- configDao.getInt(MAX_OVER_COMMITMENT_CAPACITY_PERCENTAGE)
      maxFreeSpace <- configDao.getInt(MAX_AGGR_FREE_SPACE_PERCENTAGE)
      asupSite <- configDao.getString(SITE)
      asupCompany <- configDao.getString(COMPANY)
      maxVolumeGrow <- configDao.getInt(MAX_VOL_GROW_SIZE_PERCENTAGE)
      autoVsaCapacityManagement <- configDao.getBoolean(AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED)
      useVolumeView <- configDao.getBoolean(USE_VOLUME_VIEW_AS_DEFAULT)
      proxyUserName <- decrypted(PROXY_USERNAME)
      proxyPassword <- decrypted(PROXY_PASSWORD)
      proxyDomain <- configDao.getString(PROXY_DOMAIN_DATA)
      autoUpgrade <- configDao.getBoolean(AUTO_UPGRADE_ENABLED)
      cotRollback <- configDao.getBoolean(COT_ROLLBACK_ENABLED)
      reminderPeriod <- configDao.getDuration(CLOUD_SYNC_REMINDER_PERIOD)
      // The two cloud-sync periods are reported in whole days and truncated, so 36 hours gives 1.
      warningPeriod <- configDao.getDuration(CLOUD_SYNC_WARNING_PERIOD)
    } yield ConfigValuesResponse(simplicatorUri, proxyUri, level, cacheConfig, keyManagerPort, ipaManualUrl,
      certificateValidityPeriod, maxOverCommitment, maxFreeSpace, asupSite, asupCompany, maxVolumeGrow,
      autoVsaCapacityManagement, useVolumeView, proxyUserName, proxyPassword, proxyDomain, autoUpgrade, cotRollback,
      CloudSyncConstants(reminderPeriod.toDays.toInt, warningPeriod.toDays.toInt))
  }

  /** Writes the values the request carries (an absent or negative delay keeps the stored one), then refreshes the settings cache. */
  def updateConfig(request: ConfigValuesUpdateRequest): Future[String] = {
    import request.{debugLogLevel => _, _}
    // An absent value writes nothing and yields FSuccess, so fields left out of the request keep
    // their stored values.
    def set(key: String, value: Option[AnyRef]): Future[String] = value.fold(FSuccess[String]())(configDao.setValue(key, _))
    // A delay of 30 becomes "30 s". A negative delay such as -1 becomes None, so the stored delay
    // is kept.
    def seconds(value: Option[java.lang.Long]): Option[AnyRef] = value.filter(_ >= 0).map(v => s"$v s")
    for {
      // The cache configuration is validated before any write, so an invalid one rejects the whole
      // request with nothing stored. A blank string is trimmed to null and validated as None.
      _ <- Future.tryInFuture(cacheConfig.foreach { c =>
        if (!MethodInvocationCache.validateCacheConfig(Option(StringUtils.trimToNull(c)))) throw new BadRequestException(s"Invalid cache configuration '$c'")
      })
      // Only the first element of the simplicatorUri pair is stored.
      _ <- set(SIMPLICATOR_URI, simplicatorUri.map(_._1))
      // An empty level is skipped. Otherwise updateDebugLogLevel applies the level and stores it,
      // and an unsupported level fails the chain here, after the URI has already been written.
      _ <- request.debugLogLevel.map(_._1).filter(_.nonEmpty).fold(Future.successful(()))(level => updateDebugLogLevel(level))
      _ <- set(CACHE_CONFIG, cacheConfig)
      // This step runs only after the cache configuration write succeeded. It applies the same
      // value, with blank read as None, to the running response cache.
      _ = cacheConfig.foreach(c => MethodInvocationCache.configureResponseCache(Option(StringUtils.trimToNull(c))))
      _ <- set(MONITOR_INTERVAL, seconds(pollingIntervalSeconds))
      _ <- set(START_INSTANCE_DELAY_INTERVAL, seconds(startInstanceDelaySeconds))
      _ <- set(ASSIGN_DISKS_DELAY_INTERVAL, seconds(assignDisksDelaySeconds))
      _ <- set(MODIFY_INSTANCE_TYPE_DELAY, seconds(modifyInstanceTypeDelaySeconds))
      _ <- set(KEY_MANAGER_PORT, keyManagerPort)
      _ <- set(MAX_OVER_COMMITMENT_CAPACITY_PERCENTAGE, maxAggregateOverCommitmentCapacityPercentage)
      _ <- set(MAX_AGGR_FREE_SPACE_PERCENTAGE, maxAggregateFreeSpacePercentage)
      _ <- set(ONTAP_SPACE_OVERHEAD_PERCENTAGE, ontapSpaceOverheadPercentage)
      _ <- set(MAX_VOL_GROW_SIZE_PERCENTAGE, maxVolumeGrowSizePercentage)
      _ <- set(AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED, autoVsaCapacityManagement.map(Boolean.box))
      _ <- set(AUTO_UPGRADE_ENABLED, autoUpgrade.map(Boolean.box))
      _ <- set(COT_ROLLBACK_ENABLED, cotRollback.map(Boolean.box))
      // updatedProxyUri yields an optional proxy, and setProxy runs only when it is present.
      newProxy <- proxySetup.updatedProxyUri(proxyUri, proxyUserName, proxyPassword, proxyDomain)
      _ <- newProxy.fold(FSuccess[String]())(proxy => proxySetup.setProxy(proxy))
      // The cache refresh comes last so that it picks up every value written above. If any earlier
      // step fails, the chain stops there and the writes already made stay.
      _ <- configDao.updateSettingsCache
    } yield Success()
  }

  /** Writes one value, typed by valueType (string, int, long, double, boolean or duration). */
  def setValue(keyPath: String, request: ConfigValueSetRequest): Future[String] =
    for {
      // A type error thrown by typedValue becomes a failed future, so nothing is written.
      value <- Future.tryInFuture(typedValue(request))
      _ <- configDao.setValue(keyPath, value)
      _ <- configDao.updateSettingsCache
    } yield Success()

  private def typedValue(request: ConfigValueSetRequest): AnyRef = {
    val value = request.value
    // Any exception from the parse, such as a NumberFormatException, is replaced by a
    // BadRequestException naming the value and the requested type.
    def parsed[T](parse: => T): T = Try(parse).getOrElse(
      throw new BadRequestException(s"Value '$value' is not of type ${request.valueType}"))
    // A null valueType means string, and the type name is matched case-insensitively.
    Option(request.valueType).getOrElse("string").toLowerCase match {
      case "string" => value
      case "int" | "integer" => Int.box(parsed(value.trim.toInt))
      case "long" => Long.box(parsed(value.trim.toLong))
      case "double" => Double.box(parsed(value.trim.toDouble))
      case "boolean" => Boolean.box(parsed(value.trim.toBoolean))
      // The duration is parsed only to check it. The original untrimmed string, such as "30 s", is
      // what gets stored.
      case "duration" => parsed(Duration(value.trim)); value
      case other => throw new BadRequestException(s"Unsupported value type '$other'")
    }
  }

  def getValue(keyPath: String): Future[String] =
    configDao.getConfig map { config =>
      // The exception is thrown inside map, so a missing path fails the future rather than the
      // call.
      if (!config.hasPath(keyPath)) throw new BadRequestException(s"No setting '$keyPath'")
      config.getValue(keyPath).unwrapped.toString
    }

  def getAllConfigAsString(): Future[String] =
    // Renders the whole configuration tree as compact JSON without comments or formatting.
    configDao.getConfig.map(_.root.render(ConfigRenderOptions.concise))
}
