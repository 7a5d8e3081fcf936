/*
 * Immutable record pairing a network interface's name and id with its properties.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface(
  name: String,
  id: String,
  properties: AzureNetworkInterface_Properties)
