/*
 * One deployment request parameter, whose value is always a string.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentRequest_Parameter(value: String)
