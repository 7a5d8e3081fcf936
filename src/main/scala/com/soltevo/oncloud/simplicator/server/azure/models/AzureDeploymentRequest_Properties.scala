/*
 * Case class bundling a template string, a mode string and parameters keyed by name.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentRequest_Properties(val template: String, val mode: String, val parameters: Map[String, AzureDeploymentRequest_Parameter])
