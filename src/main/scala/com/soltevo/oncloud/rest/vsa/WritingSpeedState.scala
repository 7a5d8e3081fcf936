/*
 * Defines two writing speeds, NORMAL and HIGH, and converts each implicitly to a
 * LowDurabilityState, so a WritingSpeedState can go wherever a LowDurabilityState is expected.
 */
package com.soltevo.oncloud.rest.vsa
import com.fasterxml.jackson.core.`type`.TypeReference
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LowDurabilityState

import scala.language.implicitConversions

object WritingSpeedState extends Enumeration {
  type WritingSpeedState = Value
  val NORMAL, HIGH = Value

  /**
   * NORMAL maps to undefined and HIGH to panic; a new value without a case here throws MatchError.
   */
  implicit def asLowDurabilityState(value: WritingSpeedState.Value): LowDurabilityState.Value = {
    value match {
      case WritingSpeedState.NORMAL =>
        LowDurabilityState.undefined
      case WritingSpeedState.HIGH =>
        LowDurabilityState.panic
    }
  }

  /**
   * Captures WritingSpeedState.type as a Jackson TypeReference subclass.
   */
  class WritingSpeedStateType extends TypeReference[WritingSpeedState.type]
}
