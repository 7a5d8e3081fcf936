/*
 * Immutable pairing of the per-size volume type options with the default volume choice.
 */
package com.soltevo.oncloud.rest.vsa

case class CapacityFeatures(
  providerVolumesType: Seq[ProviderVolumeTypeResponse],
  defaultProviderVolumeType: DefaultProviderVolume)
