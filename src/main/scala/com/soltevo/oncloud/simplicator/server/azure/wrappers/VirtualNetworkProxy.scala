/*
 * Lists every virtual network the network client can see and converts each SDK object, together
 * with its subnets, into the client-side VirtualNetwork and Subnet messages. The implicit
 * JavaConversions import turns the SDK's Java collections into Scala ones, which is what lets
 * toSeq and toMap apply to them directly.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import com.microsoft.azure.management.network.{ NetworkResourceProviderClient, NetworkResourceProviderService }
import com.microsoft.windowsazure.Configuration
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._

import scala.collection.JavaConversions._

import scala.concurrent.{ ExecutionContext, Future }

class VirtualNetworkProxy(config: Configuration)(implicit ec: ExecutionContext) extends BaseProxy {
  val networkClient: NetworkResourceProviderClient = NetworkResourceProviderService.create(config)

  def getAll(): Future[Seq[VirtualNetwork]] = {
    // listAllAsync covers all networks rather than a single resource group, so getAll takes no
    // filter argument.
    val apiResFuture = networkClient.getVirtualNetworksOperations.listAllAsync()
    apiResFuture.map { res =>
      val azureVns = res.getVirtualNetworks.toSeq
      azureVns.map(vn => ConvertAzureVNToModel(vn))
    }
  }

  /**
   * Provisioning states arrive as strings and are parsed by ProvisioningState.fromString, the same
   * parser the subnet conversion uses.
   */
  private def ConvertAzureVNToModel(vn: com.microsoft.azure.management.network.models.VirtualNetwork): VirtualNetwork = {
    new VirtualNetwork(
      vn.getName,
      vn.getLocation,
      ProvisioningState.fromString(vn.getProvisioningState),
      vn.getTags.toMap,
      vn.getAddressSpace.getAddressPrefixes.toSeq,
      vn.getSubnets.toSeq.map(ConvertAzureSubnetToModel))
  }

  private def ConvertAzureSubnetToModel(subnet: com.microsoft.azure.management.network.models.Subnet): Subnet = {
    new Subnet(
      subnet.getName,
      subnet.getAddressPrefix,
      ProvisioningState.fromString(subnet.getProvisioningState))
  }
}

object VirtualNetworkProxy {
  def apply(config: Configuration)(implicit ec: ExecutionContext) = new VirtualNetworkProxy(config)
}
