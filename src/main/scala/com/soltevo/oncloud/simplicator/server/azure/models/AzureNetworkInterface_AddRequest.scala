/*
 * Immutable request record carrying an interface id with its add-request properties.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_AddRequest(
  id: String,
  properties: AzureNetworkInterface_Properties_AddRequest)
