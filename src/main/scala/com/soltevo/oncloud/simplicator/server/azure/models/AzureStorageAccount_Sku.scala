/*
 * Wraps a storage account SKU, identified only by its name string.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccount_Sku(name: String)
