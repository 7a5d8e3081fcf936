/*
 * Describes encryption for a create request: which services are encrypted, and a key source that
 * defaults to "Microsoft.Storage".
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccount_CreateRequest_Encryption_Properties(services: AzureStorageAccount_Encryption_Services,
                                                                   keySource: String = "Microsoft.Storage")
