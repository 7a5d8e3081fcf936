/*
 * Models the properties of a storage account create request: required encryption settings, and a
 * kind that defaults to "Storage".
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccount_CreateRequest_Properties(
                                                         encryption: AzureStorageAccount_CreateRequest_Encryption_Properties,
                                                         kind: String = "Storage")
