/*
 * Wraps a ConfigBus in an actor: SubscribeToConfigChange registers the sender for a key, and
 * ConfigWasUpdated is passed on as ConfigWasChanged to that key's subscribers. The bus is a field,
 * so a restarted actor starts with no subscriptions.
 */
package com.soltevo.oncloud.common.configuration

import akka.actor.{Actor, Props}
import com.soltevo.oncloud.common.configuration.ConfigBusMessages.{ConfigWasUpdated, SubscribeToConfigChange}
import com.soltevo.oncloud.common.utils.CommonLoggable

object ConfigBusActor {
  def props(): Props = Props(classOf[ConfigBusActor])

  def name: String = "ConfigBus"

  def fullName: String = ""
}

class ConfigBusActor extends Actor with CommonLoggable {
  val bus: ConfigBus = new ConfigBus

  override def receive: Receive = {
    case SubscribeToConfigChange(key) =>
      logger.info(s"subscribing ${sender()} to config change: $key")
      bus.subscribe(sender(), key)
    case ConfigWasUpdated(key, value) => bus.publish(ConfigWasUpdated(key, value))
  }
}
