/*
 * Finds Azure virtual machines in one region that carry the id tag but are not yet registered,
 * gathers each one's network interfaces, virtual network and subnet, and turns them into discovery
 * responses. The validator then picks the response whose id matches a recovery request and builds
 * a working-environment request from it. That request is finally translated into a Vsa using the
 * cluster address and credentials.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.Tags._
import com.soltevo.oncloud.azure.{AzureClient, DiscoveredAzureVSAResponse, RecoverAzureVSARequest}
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.VirtualMachine
import com.soltevo.oncloud.simplicator.client.azure.{AzureMessages => msg}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironmentType

import scala.concurrent.Future

case class AzureDiscoveredWorkingEnvironmentRequest(name:String, publicId:String,
                                   tenantPublicId:String,region:String,vpcId:String, clusterAddress:String, clusterCredentials: ClusterCredentials)

object AzureDiscoveredWorkingEnvironmentRequest {
  /**
   * Takes name, public id, region, vnet id and cluster address from the discovered response, and
   * tenant and credentials from the caller, so the vnet id fills the vpcId slot.
   */
  def apply(response: DiscoveredAzureVSAResponse, tenantId:String, clusterCredentials: ClusterCredentials): AzureDiscoveredWorkingEnvironmentRequest = {
    new AzureDiscoveredWorkingEnvironmentRequest(
      response.name,
      response.publicId,
      tenantId,
      response.region,
      response.vnetId,
      response.clusterAddress,
      clusterCredentials
    )
  }
}

class AzureVsaDiscoveryExecutor(region:String)
  extends VsaDiscoveryExecutor[DiscoveredAzureVSAResponse, AzureDiscoveredWorkingEnvironmentRequest](region)
  with AzureClient with Persistence.DaoFactory
{
  override type VsaInstance = VirtualMachine

  case class InstanceData(vm:msg.VirtualMachine, vnet:msg.VirtualNetwork,
                          subnet:msg.Subnet, nics:Seq[msg.NetworkInterface])
  override type DiscoverInstanceData = InstanceData
  override val vsaType = VsaWorkingEnvironmentType.AZURE

  override def newWorkingEnvironments(): Future[Seq[VsaInstance]] = {
    // only VMs carrying the id tag and located in this executor's region
    def filterForOccmAndRegion(vm:VirtualMachine) : Boolean = {
      // The region match ignores case, so "WestEurope" and "westeurope" count as the same
      // location.
      vm.tags.contains(ID_TAG.name) &&
      vm.location.toLowerCase == region.toLowerCase
    }
    def filterForExists(vm:VirtualMachine) : Boolean = {
      // Receives the tag as an Option; a machine counts as existing when this returns true and is
      // then dropped by filterNot.
      filterInstanceAlreadyExist(vm.tags.get(ID_TAG.name))
    }

    // Both filters run on the listed machines once the future completes: first tag and region,
    // then removal of already known ones.
    allVirtualMachines(azureCredentials()).map(_.filter(filterForOccmAndRegion)).map(_.filterNot(filterForExists))
  }

  def azureCredentials(): msg.AzureCredentials = requestContext.currentUser.azureCredentials

  override def toDiscoveredVsaResponse(data: DiscoverInstanceData): DiscoveredAzureVSAResponse = {
    DiscoveredAzureVSAResponse(
      name = data.vm.name,
      id = data.vm.id,
      publicId = data.vm.tags.getOrElse(ID_TAG.name, ""),
      region = data.vm.location.toLowerCase,
      vnetName = data.vnet.name,
      vnetId = data.vnet.id,
      subnetId = data.subnet.id,
      subnetName = data.subnet.name,
      resourceGroup = data.vm.resourceGroup,
      clusterAddress = data.nics.filter(ni => ni.name.contains("nic1")).head.privateIp,
      recoverable = true)
  }

  override def discoverInstancesData(instances: Seq[VsaInstance]): Future[Seq[DiscoverInstanceData]] = {
    // resolves the network data of a VM from the subnet of its first NIC
    def toDiscoverInstanceData(instance:msg.VirtualMachine): Future[Option[InstanceData]] = {
      (for {
        // Lists every interface in the machine's resource group, not only this machine's, and the
        // first of them decides the subnet.
        nics <- FutureOpt(allNicsInResourceGroup(azureCredentials(), instance.resourceGroup))
        vnet <- FutureOpt(virtualNetworkFromSubnetId(azureCredentials(), nics.head.subnetId))
        // Yields nothing when the vnet has no subnet with that id, so the machine is skipped.
        subnet <- FutureOpt(vnet.subnets.find(_.id == nics.head.subnetId))
      } yield InstanceData(instance, vnet,subnet, nics)).future
    }

    // Resolves all machines concurrently, and flatten drops those that yielded no data.
    Future.traverse(instances) {toDiscoverInstanceData}.map(_.flatten)
  }

  override protected def translateToVsa(request: AzureDiscoveredWorkingEnvironmentRequest): Vsa = {
    Vsa(request.clusterAddress, request.clusterCredentials, AzureHelperMethods.toDeploymentName(request.name))
  }
}

class AzureVsaDiscoverValidatorExecutor(request: RecoverAzureVSARequest) extends VsaDiscoverValidatorExecutor[DiscoveredAzureVSAResponse, AzureDiscoveredWorkingEnvironmentRequest] {
  /**
   * Throws BadRequestException when no discovered response has the requested id.
   */
  override def validate(response: Seq[DiscoveredAzureVSAResponse]): AzureDiscoveredWorkingEnvironmentRequest = {
    response.find(_.id == request.id).map(discovered =>
      AzureDiscoveredWorkingEnvironmentRequest(
        discovered,request.tenantId, request.clusterCredentials
      )
    ).getOrElse(throw new BadRequestException("Could not find Azure VSA with requested id in region"))
  }
}
