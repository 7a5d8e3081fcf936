/*
 * Groups a network interface's IP configurations with security group and machine references.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_Properties (
  ipConfigurations: Seq[AzureNetworkInterface_IpConfiguration]
  ,networkSecurityGroup: AzureID
  ,virtualMachine: AzureID
) {}
