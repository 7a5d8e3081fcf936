/*
 * Immutable value carrying a name, a location and string-to-string tags.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureResourceGroup_ModifyRequest(name: String, location: String, tags: Map[String, String]) {

}
