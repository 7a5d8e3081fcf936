/*
 * Holds the provisioning state reported for an Azure resource group.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureResourceGroupProperties(provisioningState: String)
