/*
 * Immutable record grouping a virtual network's provisioning state, address prefixes, DNS servers
 * and subnets.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualNetworkProperties(provisioningState: String, addressSpace: AzureAddressPrefixes,
                                         dhcpOptions: AzureDnsServers,
                                         subnets: Seq[AzureSubnet])
