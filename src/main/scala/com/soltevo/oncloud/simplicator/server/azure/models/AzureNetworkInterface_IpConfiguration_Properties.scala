/*
 * Holds one IP configuration's private address and allocation method, its subnet, and an optional
 * public address.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_IpConfiguration_Properties(
  privateIPAddress: String,
  privateIPAllocationMethod: String,
  subnet: AzureID,
  publicIPAddress: Option[AzureID]
)
