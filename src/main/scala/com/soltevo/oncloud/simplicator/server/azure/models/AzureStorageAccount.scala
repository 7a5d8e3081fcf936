package com.soltevo.oncloud.simplicator.server.azure.models

// Storage Account
case class AzureStorageAccount(
                                id:String,
                                name:String,
                                location: String,
                                tags: Map[String, String],
                                properties: AzureStorageAccount_CreateRequest_Properties,
                                sku: AzureStorageAccount_Sku)
