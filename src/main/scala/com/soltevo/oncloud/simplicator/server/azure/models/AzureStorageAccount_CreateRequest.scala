/*
 * Groups the fields of a storage account create request; its properties and sku types are the same
 * ones AzureStorageAccount holds.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccount_CreateRequest(location: String,
                                    tags: Map[String, String],
                                    properties: AzureStorageAccount_CreateRequest_Properties,
                                    sku: AzureStorageAccount_Sku
                                   )
