/*
 * Three immutable case-class messages carry a string key, two also an untyped value.
 */
package com.soltevo.oncloud.common.configuration

object ConfigBusMessages {

  case class SubscribeToConfigChange(key: String)

  case class ConfigWasChanged(key: String, value: Any)

  case class ConfigWasUpdated(key: String, value: Any)

}
