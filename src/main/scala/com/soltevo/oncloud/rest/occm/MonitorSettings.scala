/*
 * Groups a polling interval, two retry counts and three delays into one immutable value with no
 * logic of its own.
 */
package com.soltevo.oncloud.rest.occm

import scala.concurrent.duration.FiniteDuration

/**
 * Each delay must be a FiniteDuration, while the two Int retry counts carry no range check.
 */
case class MonitorSettings(
                          interval: FiniteDuration,
                          failureRetries: Int,
                          maxRetries: Int,
                          startInstanceDelay: FiniteDuration,
                          assignDisksDelay: FiniteDuration,
                          modifyInstanceTypeDelay: FiniteDuration
                          )
