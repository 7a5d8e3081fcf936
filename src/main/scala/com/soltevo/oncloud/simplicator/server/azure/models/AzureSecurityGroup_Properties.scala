/*
 * Wraps a group's rules as a Seq, keeping their given order.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSecurityGroup_Properties(securityRules: Seq[AzureSecurityGroup_Rule])
