/*
 * Wraps a sequence of AzureResourceGroup values under one field, value.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureResourceGroupsResponse(value: Seq[AzureResourceGroup]) {
}
