/*
 * The storage-efficiency choices made for one volume: whether deduplication and compression are
 * switched on. Requests that carry no efficiency settings (a quote, a replication destination)
 * leave both off.
 */
package com.soltevo.oncloud.simplicator.client.common.storage

case class StorageEfficiencyPreferences(volumeName: String, enableDeduplication: Boolean = false, enableCompression: Boolean = false) {
  def deduplication: Boolean = enableDeduplication
}
