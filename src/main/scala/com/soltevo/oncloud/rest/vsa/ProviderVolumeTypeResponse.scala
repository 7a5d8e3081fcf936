/*
 * Immutable entry listing the volume type strings offered for one Capacity size, plus a
 * MaxDisksAllow value.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.Capacity

case class ProviderVolumeTypeResponse(
  size: Capacity,
  supportedVolumeTypes: Seq[String],
  maxDisksAllow: MaxDisksAllow)
