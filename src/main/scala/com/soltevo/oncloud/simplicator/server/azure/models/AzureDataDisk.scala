/*
 * One entry of a virtual machine's storageProfile.dataDisks as Azure Resource Manager reads and
 * writes it: the disk's name, its size (absent for a disk Azure has not sized yet), LUN, the blob
 * that holds its VHD, how it is created ("Empty" for a new disk) and its caching mode.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDataDisk(name: String, diskSizeGB: Option[Int], lun: Int, vhd: AzureUri, createOption: String, caching: String)
