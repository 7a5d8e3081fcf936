/*
 * Settings kept as rows of the configuration table: lookup by key, the ASUP identification
 * (company, site, system id), the Cognito identity and the default proxy. Keys are the table's
 * own names (system_id, asup_site, default_proxy, ...).
 */
package com.soltevo.oncloud.config.dao

import java.net.URI

import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.server.DatabaseMigration

object ConfigDao {
  final val COMPANY = "asup_company"
  final val SITE = "asup_site"
  final val SYSTEM_ID = "system_id"
  final val ASUP_ENABLED = "asup_enabled"
  final val DEFAULT_PROXY = "default_proxy"
}

class ConfigDao extends BaseEntityDaoImpl[Config] {
  import ConfigDao._

  def valueByKey(key: String): Option[Config] =
    executeQueryString[Config]("SELECT c FROM Config c WHERE c.configKey = :key", Seq("key" -> key))

  def getOrElseValue(key: String, default: String): String = valueByKey(key).fold(default)(_.configValue)

  /**
   * Changes the key's row, or adds one when the key has none.
   */
  def setValue(key: String, value: String): Config = Persistence.inTransaction { _ =>
    val config = valueByKey(key).getOrElse(Config(key, null))
    config.configValue = value
    save(config)
  }

  /**
   * Removes the key's row; a key without one changes nothing.
   */
  def remove(key: String): Unit = Persistence.inTransaction { em =>
    em.createQuery("DELETE FROM Config c WHERE c.configKey = :key").setParameter("key", key).executeUpdate()
  }

  def company(): String = getOrElseValue(COMPANY, "")

  def site(): String = getOrElseValue(SITE, "")

  def systemId(): String = getOrElseValue(SYSTEM_ID, "")

  def saveSiteAndCompany(site: String, company: String): Unit = Persistence.inTransaction { _ =>
    setValue(SITE, site)
    setValue(COMPANY, company)
  }

  /**
   * ASUP counts as enabled only when the asup_enabled row says "true".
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

  /**
   * The version of the database schema.
   */
  def currentVersion(): String = DatabaseMigration.currentVersion()
}
