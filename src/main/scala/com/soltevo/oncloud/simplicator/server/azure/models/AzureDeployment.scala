/*
 * Ties a deployment's id and name to its nested properties record.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeployment(
  id: String,
  name: String,
  properties: com.soltevo.oncloud.simplicator.server.azure.models.AzureDeployment_Properties)
