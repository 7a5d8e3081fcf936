/*
 * Immutable record with a name, an id and a nested properties object for an IP configuration.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_IpConfiguration(
    name: String,
    id: String,
    properties: AzureNetworkInterface_IpConfiguration_Properties)
