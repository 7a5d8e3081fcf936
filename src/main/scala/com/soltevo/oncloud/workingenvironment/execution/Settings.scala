/*
 * Settings of the working-environment flows read once from the actor system's configuration:
 * RetryInterval is the wait between two tries of a cluster step that is retried
 * (occm.retry-interval).
 */
package com.soltevo.oncloud.workingenvironment.execution

import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import com.typesafe.config.Config

import scala.concurrent.duration.FiniteDuration

class SettingsImpl(config: Config) extends Extension {
  val RetryInterval: FiniteDuration = FiniteDuration(config.getDuration("occm.retry-interval", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
}

object Settings extends ExtensionId[SettingsImpl] with ExtensionIdProvider {
  override def lookup = Settings

  override def createExtension(system: ExtendedActorSystem) = new SettingsImpl(system.settings.config)

  override def get(system: ActorSystem): SettingsImpl = super.get(system)
}
