/*
 * Wraps a sequence of AzureVirtualNetwork records in a single field named value.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualNetworksResponse(value: Seq[AzureVirtualNetwork])
