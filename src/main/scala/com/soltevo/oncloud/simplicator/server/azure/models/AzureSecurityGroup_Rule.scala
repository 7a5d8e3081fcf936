/*
 * Pairs a rule's name with its property record and holds no logic.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSecurityGroup_Rule(name: String, properties: AzureSecurityGroup_RuleProperties)
