/*
 * Bundles a sequence of IP configuration requests, a security group ID and a primary flag; none of
 * them is optional.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_Properties_CreateRequest(
  ipConfigurations: Seq[AzureNetworkInterface_IpConfiguration_CreateRequest],
	networkSecurityGroup: AzureID,
	primary: Boolean
)
