/*
 * Wraps a list of AzureSecurityGroup entries under one value field.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureSecurityGroupsResponse(value: Seq[AzureSecurityGroup])
