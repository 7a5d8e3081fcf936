/*
 * Response properties of a security group, holding an optional sequence of network interface
 * AzureID values.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSecurityGroup_Properties_Response(
                                                   networkInterfaces: Option[Seq[AzureID]]
                                                 ) {
}
