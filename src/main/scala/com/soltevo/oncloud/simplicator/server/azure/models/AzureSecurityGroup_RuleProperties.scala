/*
 * Plain immutable record of one rule's match fields, access, direction and integer priority.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSecurityGroup_RuleProperties(description: String, protocol: String, sourcePortRange: String, destinationPortRange: String, sourceAddressPrefix: String, destinationAddressPrefix: String, access: String, priority: Int, direction: String)
