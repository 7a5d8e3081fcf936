/*
 * Wraps a sequence of network interfaces in a single field named value.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterfacesResponse(
  value: Seq[AzureNetworkInterface])
