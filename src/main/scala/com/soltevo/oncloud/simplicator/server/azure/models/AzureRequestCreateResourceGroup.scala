/*
 * Request body for creating a resource group, giving its location and string tags.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureRequestCreateResourceGroup(location: String, tags: Map[String, String])
