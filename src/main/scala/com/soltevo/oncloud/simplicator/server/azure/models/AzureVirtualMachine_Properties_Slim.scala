/*
 * Virtual machine properties as the subscription-wide VM listing returns them: no instance view.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachine_Properties_Slim(storageProfile: AzureVirtualMachine_StorageProfile,
                                               hardwareProfile: AzureVirtualMachine_HardwareProfile)
