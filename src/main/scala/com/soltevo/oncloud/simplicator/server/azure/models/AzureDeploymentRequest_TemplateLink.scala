/*
 * Points a deployment request at a template by URI and content version.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentRequest_TemplateLink(uri: String, contentVersion: String)
