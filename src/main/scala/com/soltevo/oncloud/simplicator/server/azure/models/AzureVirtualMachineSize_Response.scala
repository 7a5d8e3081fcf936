/*
 * The VM sizes offered in a location, each with the fields the VM client reports.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachineSize_Response(value: Seq[AzureVirtualMachineSize])

case class AzureVirtualMachineSize(name: String, maxDataDiskCount: Int, numberOfCores: Int)
