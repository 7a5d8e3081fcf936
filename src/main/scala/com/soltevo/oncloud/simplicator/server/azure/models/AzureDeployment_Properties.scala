/*
 * Carries provisioning state and timestamp as raw strings, plus parameters mapped from string
 * keys.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeployment_Properties(
  provisioningState: String,
  timestamp: String,
  parameters: Map[String, com.soltevo.oncloud.simplicator.server.azure.models.AzureDeployment_Properties_Parameters])
