/*
 * Immutable holder for a sequence of AzureID values under networkInterfaces.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterfacesId(networkInterfaces: Seq[AzureID])
