/*
 * Wrapper whose single field holds the properties, adding one level of nesting.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentRequest(val properties: AzureDeploymentRequest_Properties)
