/*
 * Serves the Azure protocol by building a new REST client for each call (resource group, virtual
 * machine, network or storage) and passing it fields taken from the request message, the path
 * arguments or a filter's value. Every method goes through closeAfter, so a client is used for
 * exactly one call and is closed once that call's future completes, whether it succeeds or fails.
 * No client is cached or shared between calls. Operations that start long-running work return a
 * ticket, and the matching describe…OperationStatus methods pass a filter's value to the same kind
 * of client's checkOpStatus.
 */
package com.soltevo.oncloud.simplicator.server.azure

import akka.actor.ActorSystem
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.simplicator.server.azure.client._

import scala.concurrent.{ExecutionContext, Future}

/**
 * Leaves the actor system, execution context and proxy settings abstract, so whatever mixes this
 * trait in must define them.
 */
trait ConcreteAzureService extends AzureProtocol {
  implicit val actorSystem: ActorSystem
  /**
   * Runs the close callback registered in closeAfter, so closing happens on this context rather
   * than on the caller's thread.
   */
  implicit val ec: ExecutionContext
  implicit val proxy: ProxySettings

  // Runs fn against the client and closes the client once the returned future completes
  private def closeAfter[T <: AzureRestBaseClient, U](baseClient: T)(fn: ((T) => Future[U])): Future[U] = {
    // fn is invoked right away on the caller's thread; only the completion of the future it
    // returns is asynchronous.
    val ret = fn(baseClient)
    // The future made by andThen is discarded and the original ret is returned, so a caller can
    // see the result before close has run, and an exception thrown by close never reaches the
    // caller.
    ret.andThen{case _ ⇒ baseClient.close()}
    ret
  }

  override def createResourceGroup(credentials: AzureCredentials, request: CreateResourceGroupRequest): Future[String] = {
    // A group client built from credentials alone is enough here, because the group name, location
    // and tags all come from the request.
    closeAfter(AzureResourceGroupClient(credentials)){_.createResourceGroup(request.groupName,request.location, request.tags)}
  }

  override def deleteResourceGroup(credentials: AzureCredentials, request: DeleteResourceGroupRequest): Future[AzureLongDurationResponseTicket] = {
    // Returns a ticket rather than waiting, since deleting a group is a long-running operation.
    closeAfter(AzureResourceGroupClient(credentials)){_.deleteResourceGroup(request.groupName)}
  }

  override def describeResourceGroupOperationStatus(credentials: AzureCredentials, filter: Filter): Future[OperationStatus] = {
    // The filter's value is passed as the identifier for checkOpStatus, with no check on the
    // filter's name.
    closeAfter(AzureResourceGroupClient(credentials)){_.checkOpStatus(filter.value)}
  }

  override def describeResourceGroupByFilter(credentials: AzureCredentials, filter: Filter): Future[Option[ResourceGroup]] = {
    // Yields None rather than a failure when the lookup finds no group, as far as the Option
    // result type allows.
    closeAfter(AzureResourceGroupClient(credentials)){_.resourceGroup(filter.value)}
  }

  override def modifyResourceGroupTags(credentials: AzureCredentials, resourceGroupName: String, request: ModifyResourceGroupTagsRequest): Future[String] = {
    // The group name comes from the path argument, while the location and tags come from the
    // request body.
    closeAfter(AzureResourceGroupClient(credentials)){_.modifyTags(resourceGroupName,request.location,request.tags)}
  }

  override def describeAllResourceGroups(credentials: AzureCredentials): Future[Seq[ResourceGroup]] = {
    closeAfter(AzureResourceGroupClient(credentials)){_.allResourceGroups}
  }

  override def deployVirtualMachine(credentials: AzureCredentials, resourceGroupName: String, request: DeploymentRequest): Future[AzureLongDurationResponseTicket] = {
    // Sends the caller's deployment name, parameters and template unchanged to deployVM.
    closeAfter(AzureResourceGroupClient(credentials)){_.deployVM(resourceGroupName,request.deploymentName,request.params,request.template)}
  }

  override def deploySecurityGroup(credentials: AzureCredentials, resourceGroupName: String, request: DeploymentRequest): Future[AzureLongDurationResponseTicket] = {
    // Takes the same arguments as deployVirtualMachine but calls deploySG on the client.
    closeAfter(AzureResourceGroupClient(credentials)){_.deploySG(resourceGroupName,request.deploymentName,request.params,request.template)}
  }

  override def describeDeployment(credentials: AzureCredentials, resourceGroupName: String, deploymentName: String): Future[Deployment] = {
    closeAfter(AzureResourceGroupClient(credentials)){_.deployment(resourceGroupName,deploymentName)}
  }

  override def startVM(credentials: AzureCredentials, resourceGroupName: String, request: StartVMRequest): Future[AzureLongDurationResponseTicket] = {
    // The VM client is bound to one group and one VM at construction, so start needs no arguments.
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.vmName)){_.start}
  }

  override def stopVM(credentials: AzureCredentials, resourceGroupName: String, request: StopVMRequest): Future[AzureLongDurationResponseTicket] = {
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.vmName)){_.stop}
  }

  override def deallocateVM(credentials: AzureCredentials, resourceGroupName: String, request: DeallocateVMRequest): Future[AzureLongDurationResponseTicket] = {
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.vmName)){_.deallocate}
  }

  override def describeVirtualMachineOperationStatus(credentials: AzureCredentials, filter: Filter): Future[OperationStatus] = {
    // Builds a VM client from credentials alone, since status checks are keyed only by the
    // filter's value.
    closeAfter(AzureVirtualMachineClient(credentials)){_.checkOpStatus(filter.value)}
  }

  override def addDisks(credentials: AzureCredentials, resourceGroupName: String, request: AddDisksRequest): Future[AzureLongDurationResponseTicket] = {
    // request.instanceName is used twice: once to bind the client to a VM and again as an argument
    // to addDisks.
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.instanceName)){_.addDisks(request.disks,request.storageAccountName,request.instanceName)}
  }

  override def removeDisks(credentials: AzureCredentials, resourceGroupName: String, request: RemoveDisksRequest): Future[AzureLongDurationResponseTicket] = {
    // Disk removal, like addDisks, binds the client to the VM and also passes its name to the
    // client method.
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.instanceName)){_.removeDisks(request.disks,request.instanceName)}
  }

  override def tagVirtualMachine(credentials: AzureCredentials, resourceGroupName: String, request: AddVirtualMachineTagsRequest): Future[AzureLongDurationResponseTicket] = {
    // Only the request's tags are sent; the VM is already fixed by the client's binding.
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, request.instanceName)){_.tag(request.tags)}
  }

  override def describeAllVirtualMachine(credentials: AzureCredentials): Future[Seq[VirtualMachine]] = {
    // Lists VMs through an unbound client, so no group narrows the listing.
    closeAfter(AzureVirtualMachineClient(credentials)){_.virtualMachines}
  }

  override def describeVirtualMachine(credentials: AzureCredentials, resourceGroupName: String, vmName: String): Future[Option[VirtualMachine]] = {
    // vmName goes into the client's binding rather than into the virtualMachine call.
    closeAfter(AzureVirtualMachineClient(credentials, resourceGroupName, vmName)){_.virtualMachine}
  }

  override def describeVirtualMachineSizeInfo(credentials: AzureCredentials, filter: Filter): Future[Seq[VirtualMachineSizeInfo]] = {
    // The filter's value is the only input to vmSizeInfo.
    closeAfter(AzureVirtualMachineClient(credentials)){_.vmSizeInfo(filter.value)}
  }

  override def describeSubscriptionUsage(credentials: AzureCredentials, filter: Filter): Future[Seq[VirtualMachineUsage]] = {
    // Subscription usage is served by the VM client's computeLimitation, using the filter's value.
    closeAfter(AzureVirtualMachineClient(credentials)){_.computeLimitation(filter.value)}
  }

  override def describeAllVirtualNetworks(credentials: AzureCredentials): Future[Seq[VirtualNetwork]] = {
    closeAfter(AzureNetworkClient(credentials)){_.virtualNetworks}
  }

  override def describeVirtualNetwork(credentials: AzureCredentials, resourceGroupName: String, id: String): Future[Option[VirtualNetwork]] = {
    // Both the group name and id are passed to the network client, which is built from credentials
    // alone.
    closeAfter(AzureNetworkClient(credentials)){_.virtualNetwork(resourceGroupName, id)}
  }

  override def describeAllNetworkInterfaces(credentials: AzureCredentials, resourceGroupName: String): Future[Seq[NetworkInterface]] = {
    closeAfter(AzureNetworkClient(credentials)){_.nics(resourceGroupName)}
  }

  override def changeNicAllocation(credentials: AzureCredentials, resourceGroupName: String, request: ChangeNicAllocationType): Future[AzureLongDurationResponseTicket] = {
    // Only the NIC's name and allocation come from the request; the group comes from the path.
    closeAfter(AzureNetworkClient(credentials)){_.setNicAllocation(resourceGroupName,request.name,request.allocation)}
  }

  override def createNetworkInterface(credentials: AzureCredentials, resourceGroupName: String, request: CreateNicRequest): Future[AzureLongDurationResponseTicket] = {
    closeAfter(AzureNetworkClient(credentials)){
      // Argument order matters: location, security group id, name, subnet id, then allocation.
      _.createNic(resourceGroupName, request.location, request.securityGroupId, request.name, request.subnetId, request.allocation)
    }
  }

  override def describeVirtualNetworkOperationStatus(credentials: AzureCredentials, filter: Filter): Future[OperationStatus] = {
    closeAfter(AzureNetworkClient(credentials)){_.checkOpStatus(filter.value)}
  }

  override def describeSecurityGroups(credentials: AzureCredentials): Future[Seq[SecurityGroup]] = {
    // Lists security groups with no group or filter argument.
    closeAfter(AzureNetworkClient(credentials)){_.securityGroups}
  }

  override def describeSecurityGroup(credentials: AzureCredentials, resourceGroupName: String, securityGroupName: String): Future[Option[SecurityGroup]] = {
    closeAfter(AzureNetworkClient(credentials)){_.securityGroup(resourceGroupName, securityGroupName)}
  }

  override def describeSecurityGroupByFilter(credentials: AzureCredentials, filter: Filter): Future[Option[SecurityGroup]] = {
    // Uses the single-argument securityGroup overload with the filter's value, unlike the
    // two-argument form above.
    closeAfter(AzureNetworkClient(credentials)){_.securityGroup(filter.value)}
  }

  override def describeAllLocations(credentials: AzureCredentials): Future[Seq[Location]] = {
    // Locations are read through a resource group client, not through a separate client.
    closeAfter(AzureResourceGroupClient(credentials)){_.locations}
  }

  override def createStorageAccount(credentials: AzureCredentials, resourceGroupName: String, request: CreateStorageAccountRequest): Future[AzureLongDurationResponseTicket] = {
    // The storage client is bound to the group, so createStorageAccount takes only the account
    // from the request.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.createStorageAccount(request.account)}
  }

  override def describeStorageAccountCreationOperationStatus(credentials: AzureCredentials, filter: Filter): Future[OperationStatus] = {
    // An unbound storage client answers status checks using only the filter's value.
    closeAfter(AzureStorageClient(credentials)){_.checkOpStatus(filter.value)}
  }

  override def describeStorageAccountByName(credentials: AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[Option[StorageAccount]] = {
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.storageAccount(storageAccountName)}
  }

  override def createSnapshot(credentials: AzureCredentials, resourceGroupName: String, request: CreateSnapshotRequest): Future[String] = {
    // Snapshot by storage account and blob name; createSnapshotFromVhdId below uses the
    // single-argument overload.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.takeSnapshot(request.account,request.blobName)}
  }

  override def createSnapshotFromVhdId(credentials: AzureCredentials, resourceGroupName: String, request: CreateSnapshotRequestUsingVhdId): Future[String] = {
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.takeSnapshot(request.vhdId)}
  }

  override def describeBootDiagnostics(credentials: AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[String] = {
    // The storage account name is the only argument passed to describeBootDiagnosticLog.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.describeBootDiagnosticLog(storageAccountName)}
  }

  override def checkStorageAccountAvailability(credentials: AzureCredentials, resourceGroupName: String, request: CheckStorageAccountAvailabilityRequest): Future[Option[String]] = {
    // The result is an optional string, passed back as is from checkAvailability.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.checkAvailability(request.accountName)}
  }

  override def deleteDisk(credentials: AzureCredentials, resourceGroupName: String, request: DeleteDiskRequest): Future[String] = {
    // A disk is removed by deleting its blob through the storage client, given the request's
    // vhdId.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.deleteBlob(request.vhdId)}
  }

  override def describeSnapShots(credentials: AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[Seq[VhdSnapShot]] = {
    // Lists snapshots for one storage account within the bound group.
    closeAfter(AzureStorageClient(credentials,resourceGroupName)){_.snapShots(storageAccountName)}
  }

  override def modifyVmSize(credentials: AzureCredentials, resourceGroupName: String, request: ModifyVmSizeRequest): Future[AzureLongDurationResponseTicket] = {
    // request.vmName is used both to bind the client and as the first argument to modifyVmSize.
    closeAfter(AzureVirtualMachineClient(credentials,resourceGroupName,request.vmName)){_.modifyVmSize(request.vmName,request.vmSize)}
  }

  override def attachNetworkInterfaces(credentials: AzureCredentials, resourceGroupName: String, request: AttachNicsRequest): Future[AzureLongDurationResponseTicket] = {
    // All NIC ids in the request are sent in one addNics call to the bound VM.
    closeAfter(AzureVirtualMachineClient(credentials,resourceGroupName,request.vmName)){_.addNics(request.ids)}
  }

  override def describeSubnet(credentials: AzureCredentials, resourceGroupName: String, id: String): Future[Option[Subnet]] = {
    // Only id is passed to the subnet lookup.
    closeAfter(AzureNetworkClient(credentials)){_.subnet(id)}
  }
}
