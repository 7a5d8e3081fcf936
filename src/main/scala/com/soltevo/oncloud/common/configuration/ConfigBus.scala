/*
 * Delivers ConfigWasUpdated events to actors subscribed by key string: LookupClassification
 * indexes subscribers by the event's key, and each match is sent a ConfigWasChanged with that key
 * and value.
 */
package com.soltevo.oncloud.common.configuration

import akka.actor.ActorRef
import akka.event.{EventBus, LookupClassification}
import com.soltevo.oncloud.common.configuration.ConfigBusMessages.{ConfigWasChanged, ConfigWasUpdated}

class ConfigBus extends EventBus with LookupClassification  {
  override type Event = ConfigWasUpdated
  override type Classifier = String
  override type Subscriber = ActorRef

  /**
   * This is the starting size of the key index, not a cap on the number of keys.
   */
  override protected def mapSize(): Int = 128

  override protected def compareSubscribers(a: Subscriber, b: Subscriber): Int =
    a.hashCode() compareTo b.hashCode()

  override protected def classify(event: Event): Classifier = event.key

  override protected def publish(event: Event, subscriber: Subscriber): Unit = {
    subscriber ! ConfigWasChanged(event.key, event.value)
  }
}
