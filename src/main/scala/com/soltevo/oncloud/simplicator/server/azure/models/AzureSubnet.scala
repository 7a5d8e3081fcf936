/*
 * Immutable record pairing a subnet's id and name with its properties.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSubnet(id: String, name: String, properties: AzureSubnetProperties)
