/*
 * Reply holding one flag: whether a storage account name is free.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccountAvailabilityResponse(nameAvailable: Boolean)
