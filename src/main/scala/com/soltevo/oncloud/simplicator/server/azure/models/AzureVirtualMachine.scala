/*
 * Immutable record of id, name, location, string-to-string tags and a full properties object.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachine(val id: String, val name: String, val location: String,
                               val tags: Map[String, String], val properties: AzureVirtualMachine_Properties)
