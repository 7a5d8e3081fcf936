/*
 * Wraps a single id string in its own case class type.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureID(
  id: String)
