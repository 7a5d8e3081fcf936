/*
 * One page of the virtual machine listing; nextLink is the URL of the next page, absent on the last.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachines_Slim_Response(value: Seq[AzureVirtualMachine_Slim], nextLink: Option[String])
