/*
 * Holds one uri string as the sole field of a case class.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureUri(
  uri: String)
