/*
 * Selects which storage services get encryption; blob, typed Azure_Enabled_Property, is the only
 * field.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureStorageAccount_Encryption_Services(blob: Azure_Enabled_Property)
