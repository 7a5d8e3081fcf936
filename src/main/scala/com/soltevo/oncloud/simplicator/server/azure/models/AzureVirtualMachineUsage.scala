/*
 * Holds one usage entry: its unit, current value, limit and name.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachineUsage(unit: String, currentValue: Int, limit: Int, name: AzureVirtualMachineUsage_Name)
