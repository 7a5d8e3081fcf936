/*
 * Holds one process-wide ConfigurationSettings snapshot and serves its fields, and every getter
 * throws a RuntimeException until setCache has stored a value. The simplicator URI setters first
 * write the new value through ConfigDao and then refresh the cached snapshot. Callers therefore
 * see the change only once the returned Future completes.
 */
package com.soltevo.oncloud.common.configuration

import akka.actor.ActorSystem
import akka.util.Timeout
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.common.utils.EmptyOccmContext
import spray.http.Uri
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.Future

case class RetrySettings(maxRetries: Int, interval: FiniteDuration)
case class ConfigurationSettings(prematureSettings: RetrySettings, throttleSettings: RetrySettings, monitorSettings: RetrySettings,
                                 defaultTimeout: Timeout, simplicatorUri: String )

/**
 * Global cache for configuration settings.
 * Using a cache to serve all requests for configuration
 */
object SettingsCache {

  /**
   * Null until setCache runs, and it is only ever replaced as a whole value, never changed in
   * place.
   */
  @volatile private var cache: ConfigurationSettings = _

  def monitorSettings = {
    if (cache == null) throw new RuntimeException("SettingsCache is not initialized")
    cache.monitorSettings
  }

  def prematureSettings = {
    if (cache == null) throw new RuntimeException("SettingsCache is not initialized")
    cache.prematureSettings
  }

  def throttleSettings = {
    if (cache == null) throw new RuntimeException("SettingsCache is not initialized")
    cache.throttleSettings
  }

  def defaultTimeout = {
    if (cache == null) throw new RuntimeException("SettingsCache is not initialized")
    cache.defaultTimeout
  }

  def simplicatorUri = {
    if (cache == null) throw new RuntimeException("SettingsCache is not initialized")
    cache.simplicatorUri
  }

  def setSimplicatorUri(uri: String)(implicit as: ActorSystem): Future[Unit] = {
    implicit val ec = as.dispatcher
    val configDao = new ConfigDao
    val oc = EmptyOccmContext.context
    // The cache is not patched here; the whole settings cache is reloaded through
    // updateSettingsCache, and only after the write succeeds.
    configDao.setValue(SIMPLICATOR_URI, uri)(oc)
      .flatMap(_ => configDao.updateSettingsCache(oc).map(_ => ()))
  }

  def setSimplicatorPort(port: Int)(implicit as: ActorSystem): Future[Unit] = {
    implicit val ec = as.dispatcher
    val configDao = new ConfigDao
    val oc = EmptyOccmContext.context
    val newUri = Uri(simplicatorUri).withPort(port).toString()
    configDao.setValue(SIMPLICATOR_URI, newUri)(oc)
      .flatMap(_ => configDao.updateSettingsCache(oc).map(_ => ()))
  }

  def setCache(configSettings: ConfigurationSettings) = {
    cache = configSettings
  }
}
