/*
 * Holds subnet reference, IP allocation method and primary flag for creation.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_IpConfiguration_Properties_CreateRequest(
   subnet : AzureID
  ,privateIPAllocationMethod: String
  ,primary: Boolean
) {}
