/*
 * Azure helpers that build resource names from a base string, convert between a disk's caching
 * mode and its storage account type, list the offered disk sizes per account type, and find this
 * host's IPv4 address asynchronously.
 */
package com.soltevo.oncloud.operations.workingenvironments

import java.net.{Inet6Address, NetworkInterface}

import com.soltevo.oncloud.azure.{AzureDiskSize, AzureStorageAccountTypeResponse}
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.modules.operations.azure.AzureClient
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.StorageAcountType
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import scala.collection.JavaConverters._

import scala.concurrent.Future

object AzureHelperMethods extends AzureClient {

  //Azure related Utility methods
  def toResourceGroupName(base: String) = base + "rg"

  def toInstanceName(base: String) = base

  def toDeploymentName(base: String) = base + "deployment"

  def toSecuirtyGroupName(base: String) = base.toLowerCase + "security"

  def generateStorageAccountName() = RandomUtils.nextId(15).toLowerCase()

  /**
   * Only 1023 is rounded up: 1023 becomes 1024, while 500 or 1022 pass through unchanged.
   */
  def toAzureSizeIfTera(dataDiskSize: Int): Int = if (dataDiskSize == 1023) 1024 else dataDiskSize

  def dataDiskCaching(storageType: String): String = {
    if (AzureMessages.StorageAcountType.fromString(storageType) == StorageAcountType.premiumLRS) "None" else "ReadOnly"
  }

  /**
   * Reverses dataDiskCaching: a "None" cache means Premium_LRS, and any other value falls back to
   * Standard_LRS.
   */
  def storageAccountType(disk: AzureMessages.DataDisk): String = {
    if (disk.caching == "None") "Premium_LRS" else "Standard_LRS"
  }

  /**
   * Each account type marks exactly one size, 1 terabyte, as the default.
   */
  val storageAccounts = Seq(
    AzureStorageAccountTypeResponse("Premium",
      Seq("Premium_LRS"),
      Seq(AzureDiskSize(500 gigabyte), AzureDiskSize(1 terabyte, isDefault = true))
    ),
    AzureStorageAccountTypeResponse("Standard",
      Seq("Standard_LRS"),
      Seq(AzureDiskSize(100 gigabyte), AzureDiskSize(500 gigabyte), AzureDiskSize(1 terabyte, isDefault = true))
    )
  )

  def privateIpOfOccm(): Future[String] = Future {
    val interfaces: Seq[NetworkInterface] = NetworkInterface.getNetworkInterfaces.asScala.toSeq
    val addrHead = (for {
      interface <- interfaces
      addr <- interface.getInetAddresses.asScala.toSeq
    } yield addr)
      .filter { addr =>
        !addr.isLoopbackAddress &&
          !addr.isInstanceOf[Inet6Address]
      }.head

    addrHead.getHostAddress
  }
}
