/*
 * Immutable pair of resource type and name strings; case-class equality compares both fields.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentOperation_TargetResource(
                                              resourceType: String,
                                              resourceName: String
                                              )
