/*
 * Pairs an IP configuration name with its creation properties, immutably.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_IpConfiguration_CreateRequest(
   name: String
  ,properties: AzureNetworkInterface_IpConfiguration_Properties_CreateRequest
) {}
