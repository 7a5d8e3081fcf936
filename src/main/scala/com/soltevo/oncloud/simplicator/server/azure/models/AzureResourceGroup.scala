/*
 * Azure resource group record with identifiers, location, a tag map and nested provisioning
 * properties.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureResourceGroup(id: String, name: String, location: String, tags: Map[String, String],
                              properties: AzureResourceGroupProperties)
