/*
 * Holds only the primary flag that is sent when adding an interface.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_Properties_AddRequest(
  primary: Boolean)
