/*
 * Immutable record of one Azure virtual network: id, name, location, string tags and nested
 * properties.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualNetwork(
    id: String,
    name: String,
    location: String,
    tags: Map[String, String],
    properties: AzureVirtualNetworkProperties)
