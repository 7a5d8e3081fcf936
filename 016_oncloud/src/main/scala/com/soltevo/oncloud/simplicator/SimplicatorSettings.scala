/*
 * Settings the simplicator clients read: the deployment environments and the current one, the
 * metadata root bucket from the configuration, and an Azure client that replaces the HTTP client
 * when one is set.
 */
package com.soltevo.oncloud.simplicator

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol

object SimplicatorSettings {

  val Environments = com.soltevo.oncloud.common.environments.Environments

  def envMode: Environments.Value = OCCMProperties.envModeFromPrefs

  def rootBucketName: String = ConfigFactory.load.getString(s"occm.${ConfigPaths.AWS_BUCKET}")

  @volatile var mockAzureClient: Option[AzureProtocol] = None
}
