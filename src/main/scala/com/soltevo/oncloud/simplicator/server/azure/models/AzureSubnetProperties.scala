/*
 * Holds a subnet's provisioning state, address prefix, security group ID and IP configuration IDs.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSubnetProperties (provisioningState: String, addressPrefix: String, networkSecurityGroup: AzureID, ipConfigurations: Seq[AzureID])
