/*
 * Same fields as AzureVirtualMachine, but properties uses the AzureVirtualMachine_Properties_Slim
 * type instead.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachine_Slim(val id: String, val name: String, val location: String,
                               val tags: Map[String, String], val properties: AzureVirtualMachine_Properties_Slim)
