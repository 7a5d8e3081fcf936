/*
 * Mixes packing, configuring and HTTP-sending behaviour, and reads the environment mode as text
 * from stored preferences.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.common.properties.OCCMProperties

class AsupUtility extends AsupPacker with AsupConfigurator with AsupHttpSender {
  def envMode: String = (OCCMProperties.envModeFromPrefs).toString()
}
