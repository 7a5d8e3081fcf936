/*
 * The parts of a virtual machine's properties that the VM client reads: the storage profile (data
 * disks and OS disk), the hardware profile (the VM size) and, when the VM is read with
 * $expand=instanceView, the instance view whose statuses carry the power state.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachine_Properties(storageProfile: AzureVirtualMachine_StorageProfile,
                                          hardwareProfile: AzureVirtualMachine_HardwareProfile,
                                          instanceView: AzureVirtualMachine_InstanceView)

case class AzureVirtualMachine_StorageProfile(dataDisks: Seq[AzureDataDisk], osDisk: AzureVirtualMachine_OsDisk)

case class AzureVirtualMachine_OsDisk(name: String, vhd: AzureUri)

case class AzureVirtualMachine_HardwareProfile(vmSize: String)

case class AzureVirtualMachine_InstanceView(statuses: Seq[AzureVirtualMachine_InstanceViewStatus])

case class AzureVirtualMachine_InstanceViewStatus(code: String)
