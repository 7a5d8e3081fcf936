/*
 * Wraps a sequence of virtual machine usage entries as one response.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachineUsage_Response(value: Seq[AzureVirtualMachineUsage])
