/*
 * Settings the simplicator clients read: the deployment environments and the current one, the
 * metadata root bucket and other values from the configuration, and an Azure client that replaces
 * the HTTP client when one is set.
 */
package com.soltevo.oncloud.simplicator

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigPaths}
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.typesafe.config.{ConfigFactory => TypesafeConfigFactory}

import scala.util.Try

object SimplicatorSettings {

  val Environments = com.soltevo.oncloud.common.environments.Environments

  def envMode: Environments.Value = OCCMProperties.envModeFromPrefs

  def rootBucketName: String = ConfigFactory.load.getString(s"occm.${ConfigPaths.AWS_BUCKET}")

  /**
   * The plain value of occm.<key>, from app.conf's overrides or else the defaults, as the configuration
   * actor answers it; the value is stored encrypted with the installation's key (the Cognito pool,
   * account and role that the Cognito side service decrypts the same way).
   */
  def configurationValue(key: String): String =
    EncryptedStringType.decrypt(Try(TypesafeConfigFactory.parseFile(ConfigActor.appConfigFile)).getOrElse(TypesafeConfigFactory.empty())
      .withFallback(ConfigFactory.load).getString(s"occm.$key"))

  @volatile var mockAzureClient: Option[AzureProtocol] = None
}
