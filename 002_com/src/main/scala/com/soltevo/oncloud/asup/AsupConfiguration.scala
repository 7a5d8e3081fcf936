/*
 * Request body saying whether auto support is on, with an optional schedule.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.asup.AsupConfiguration.AsupSchedule

case class AsupConfigurationRequest(
  enabled: Boolean,
  schedule: Option[AsupSchedule])
