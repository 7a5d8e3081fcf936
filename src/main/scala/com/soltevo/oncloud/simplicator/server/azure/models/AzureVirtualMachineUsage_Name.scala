/*
 * Pairs a usage entry's name value with its localized value.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureVirtualMachineUsage_Name(value: String, localizedValue: String)
