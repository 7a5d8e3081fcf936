/*
 * Immutable default volume choice: a Capacity size plus a free-form disk type string.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.Capacity

case class DefaultProviderVolume(size: Capacity, diskType: String)
