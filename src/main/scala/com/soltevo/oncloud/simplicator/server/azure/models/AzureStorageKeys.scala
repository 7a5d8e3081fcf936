/*
 * Holds two storage key strings, key1 and key2, as one immutable value.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageKeys(key1: String, key2: String)
