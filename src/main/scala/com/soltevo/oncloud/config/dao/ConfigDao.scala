/*
 * The settings the code once kept as rows of the configuration table (lookup by key, the ASUP
 * identification: company, site, system id; the Cognito identity; the default proxy), read and
 * written under the table's key names. Migration 3.1.6 moved those rows into app.conf and dropped
 * the table, so each key is served from its app.conf path (ConfigPaths) through the configuration
 * actor, the way that migration maps it; a key it does not map is used as the path itself. Each
 * call waits for the actor's answer.
 */
package com.soltevo.oncloud.config.dao

import java.net.URI
import java.util.concurrent.TimeUnit

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.{ConfigNotFoundException, ConfigPaths}
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmActorServer

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

object ConfigDao {
  final val COMPANY = "asup_company"
  final val SITE = "asup_site"
  final val SYSTEM_ID = "system_id"
  final val ASUP_ENABLED = "asup_enabled"
  final val DEFAULT_PROXY = "default_proxy"

  val Timeout = Duration(15, TimeUnit.SECONDS)

  /**
   * The app.conf path of each table key, and how its text is stored there (as migration 3.1.6
   * converts it).
   */
  val LegacyKeys: Map[String, (String, String => AnyRef)] = {
    val text = (v: String) => v
    val bool = (v: String) => Boolean.box(v.toBoolean)
    val int = (v: String) => Int.box(v.toInt)
    Map(
      COMPANY -> (ConfigPaths.COMPANY -> text),
      SITE -> (ConfigPaths.SITE -> text),
      SYSTEM_ID -> (ConfigPaths.SYSTEM_ID -> text),
      ASUP_ENABLED -> (ConfigPaths.ASUP_ENABLED -> bool),
      DEFAULT_PROXY -> (ConfigPaths.PROXY_URI -> text),
      "asup_schedule" -> (ConfigPaths.ASUP_SCHEDULE -> text),
      "asup_file_key" -> (ConfigPaths.FILE_KEY -> text),
      "asup_runtime_environment" -> (ConfigPaths.RUNTIME_ENVIRONMENT -> text),
      "cot_rollback_enabled" -> (ConfigPaths.COT_ROLLBACK_ENABLED -> bool),
      "auto_vsa_capacity_management_enabled" -> (ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED -> bool),
      "certificate_validity_period" -> (ConfigPaths.CERTIFICATE_VALIDITY_PERIOD_DAYS -> int),
      "aws_environment_report_schedule" -> (ConfigPaths.AWS_ENVIRONMENT_REPORT_SCHEDULE -> text),
      "azure_enable_flag" -> (ConfigPaths.AZURE_ENABLED -> bool),
      "beta_version_flag" -> (ConfigPaths.BETA_VERSION_FLAG -> bool),
      "use_volume_view_as_default" -> (ConfigPaths.USE_VOLUME_VIEW_AS_DEFAULT -> bool),
      "proxy_domain_data" -> (ConfigPaths.PROXY_DOMAIN_DATA -> text),
      "auto_upgrade" -> (ConfigPaths.AUTO_UPGRADE_ENABLED -> bool),
      "max_aggr_free_space_percentage" -> (ConfigPaths.MAX_AGGR_FREE_SPACE_PERCENTAGE -> int),
      "max_aggr_over_commitment_capacity_percentage" -> (ConfigPaths.MAX_OVER_COMMITMENT_CAPACITY_PERCENTAGE -> int),
      "ontap_space_overhead_percentage" -> (ConfigPaths.ONTAP_SPACE_OVERHEAD_PERCENTAGE -> int),
      "max_vol_grow_size_percentage" -> (ConfigPaths.MAX_VOL_GROW_SIZE_PERCENTAGE -> int),
      "key_manager_port" -> (ConfigPaths.KEY_MANAGER_PORT -> int),
      "storage_password" -> (ConfigPaths.STORAGE_PASSWORD -> text),
      "aws_tag" -> (ConfigPaths.AWS_TAG -> text),
      "ipa_service_password" -> (ConfigPaths.IPA_SERVICE_PASSWORD -> text))
  }

  def path(key: String): String = LegacyKeys.get(key).fold(key)(_._1)
}

class ConfigDao extends Loggable {
  import ConfigDao._

  def configuration = new com.soltevo.oncloud.common.configuration.ConfigDao()(OccmActorServer.actorSystem)

  private def await[T](f: Future[T]): T = Await.result(f, Timeout)

  private implicit def occmContext = RequestContext.toOccmContext(requestContext)

  /**
   * The key's setting, or None when app.conf and the defaults have none.
   */
  def valueByKey(key: String): Option[Config] =
    try Some(Config(key, await(configuration.getString(path(key)))))
    catch { case _: ConfigNotFoundException => None }

  def getOrElseValue(key: String, default: String): String = valueByKey(key).fold(default)(_.configValue)

  def setValue(key: String, value: String): Config = {
    val convert = LegacyKeys.get(key).fold((v: String) => v: AnyRef)(_._2)
    await(configuration.setValue(path(key), convert(value)))
    Config(key, value)
  }

  def save(config: Config): Config = setValue(config.configKey, config.configValue)

  /**
   * Drops the key's setting from app.conf, so the default (if any) applies again.
   */
  def remove(key: String): Unit = await(configuration.deleteKey(path(key)))

  def company(): String = getOrElseValue(COMPANY, "")

  def site(): String = getOrElseValue(SITE, "")

  def systemId(): String = getOrElseValue(SYSTEM_ID, "")

  def saveSiteAndCompany(site: String, company: String): Unit = {
    setValue(SITE, site)
    setValue(COMPANY, company)
  }

  /**
   * ASUP counts as enabled only when the setting says "true".
   */
  def isAsupEnabled(): Boolean = valueByKey(ASUP_ENABLED).exists(_.configValue.toBoolean)

  def identity(): Option[String] = valueByKey(ConfigPaths.IDENTITY_CONFIG_KEY).map(_.configValue)

  def saveIdentity(identity: String): Config = setValue(ConfigPaths.IDENTITY_CONFIG_KEY, identity)

  def resetIdentity(): Unit = remove(ConfigPaths.IDENTITY_CONFIG_KEY)

  def defaultProxy(): Option[URI] = valueByKey(DEFAULT_PROXY).map(_.configValue).filter(_.nonEmpty).map(new URI(_))

  /**
   * None removes the default proxy.
   */
  def updateProxy(proxy: Option[URI]): Unit =
    proxy.fold(remove(DEFAULT_PROXY))(uri => setValue(DEFAULT_PROXY, uri.toString))
}
