/*
 * Declares a typed contract for Azure operations; the message types it carries are in
 * AzureMessages. Each AzureProtocol method pairs a JAX-RS HTTP verb with a path template, takes
 * AzureCredentials first and returns a Future. The companion's apply returns either a configured
 * mock or a client that ClientFactory builds from the trait. Long-running writes return an
 * AzureLongDurationResponseTicket, while the opStatus endpoints report an OperationStatus whose
 * enumerations are read from provider strings by fromString. The companion also holds deployment
 * parameter-name strings and a table pairing mutating method names with describe-method cache
 * entries.
 */
package com.soltevo.oncloud.simplicator.client.azure

import javax.ws.rs._

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

import scala.concurrent.{ExecutionContext, Future}

/**
 * Every method takes AzureCredentials first. Resource-scoped calls add a resourceGroupName, and
 * most writes take one request case class from AzureMessages.
 */
trait AzureProtocol {

  /**
   * Creation and modifyResourceGroupTags return a plain String, while deleteResourceGroup returns
   * a ticket, so only deletion of a group is tracked as a long-duration operation here.
   */
  @POST @Path("/azure/resourceGroups")
  def createResourceGroup(credentials:AzureCredentials, request: CreateResourceGroupRequest): Future[String]

  /**
   * Deletion hands back a ticket id instead of waiting. describeResourceGroupOperationStatus is
   * the resource-group endpoint that reports an OperationStatus for a filter.
   */
  @DELETE @Path("/azure/resourceGroups/delete")
  def deleteResourceGroup(credentials:AzureCredentials, request: DeleteResourceGroupRequest): Future[AzureLongDurationResponseTicket]

  @GET @Path("/azure/resourceGroups")
  def describeAllResourceGroups(credentials:AzureCredentials): Future[Seq[ResourceGroup]]

  /**
   * Shares /azure/resourceGroups with describeAllResourceGroups and differs only in the query
   * part, where the template names filter.key and filter.value. The Option result covers a filter
   * that matches no group.
   */
  @GET @Path("/azure/resourceGroups?key={filter.key}&value={filter.value}")
  def describeResourceGroupByFilter(credentials:AzureCredentials, filter: Filter): Future[Option[ResourceGroup]]

  /**
   * Uses PUT on the same path that createResourceGroup POSTs to. The group is named by
   * resourceGroupName, and the request carries only location and tags.
   */
  @PUT @Path("/azure/resourceGroups")
  def modifyResourceGroupTags(credentials:AzureCredentials, resourceGroupName: String, request: ModifyResourceGroupTagsRequest): Future[String]

  @GET @Path("/azure/resourceGroups/opStatus?key={filter.key}&value={filter.value}")
  def describeResourceGroupOperationStatus(credentials:AzureCredentials, filter: Filter): Future[OperationStatus]

  @GET @Path("/azure/virtualMachines")
  def describeAllVirtualMachine(credentials:AzureCredentials): Future[Seq[VirtualMachine]]

  /**
   * The {vmName} placeholder matches the vmName parameter. resourceGroupName is a separate
   * argument that does not appear in the template.
   */
  @GET @Path("/azure/virtualMachines/{vmName}")
  def describeVirtualMachine(credentials:AzureCredentials, resourceGroupName: String, vmName: String): Future[Option[VirtualMachine]]

  /**
   * stopVM and deallocateVM are separate endpoints, but OperationalState.fromString maps both
   * "stopped" and "deallocated" to stopped. A VirtualMachine read back afterwards therefore does
   * not show which of the two was used.
   */
  @POST @Path("/azure/virtualMachines/stop")
  def stopVM(credentials:AzureCredentials, resourceGroupName: String, request: StopVMRequest): Future[AzureLongDurationResponseTicket]

  @POST @Path("/azure/virtualMachines/deallocate")
  def deallocateVM(credentials:AzureCredentials, resourceGroupName: String, request: DeallocateVMRequest): Future[AzureLongDurationResponseTicket]

  @POST @Path("/azure/virtualMachines/start")
  def startVM(credentials:AzureCredentials, resourceGroupName: String, request: StartVMRequest): Future[AzureLongDurationResponseTicket]

  @GET @Path("/azure/virtualMachines/opStatus?key={filter.key}&value={filter.value}")
  def describeVirtualMachineOperationStatus(credentials:AzureCredentials, filter: Filter): Future[OperationStatus]

  /**
   * The request names the instance, the storage account and each DataDisk with its lun, size in
   * GB, vhdId and caching string. The disks are added under one ticket rather than one per disk.
   */
  @POST @Path("/azure/virtualMachines/disks")
  def addDisks(credentials:AzureCredentials, resourceGroupName: String, request: AddDisksRequest): Future[AzureLongDurationResponseTicket]

  @POST @Path("/azure/virtualMachines/nics")
  def attachNetworkInterfaces(credentials:AzureCredentials, resourceGroupName: String, request: AttachNicsRequest): Future[AzureLongDurationResponseTicket]

  /**
   * Uses PUT where the other VM actions use POST. The request repeats the VM name next to the new
   * size string.
   */
  @PUT @Path("/azure/virtualMachines/modify-size")
  def modifyVmSize(credentials: AzureCredentials, resourceGroupName: String, req: ModifyVmSizeRequest): Future[AzureLongDurationResponseTicket]

  /**
   * Uses DELETE on the same path that addDisks POSTs to. RemoveDisksRequest reuses the full
   * DataDisk shape even though it is a removal.
   */
  @DELETE @Path("/azure/virtualMachines/disks")
  def removeDisks(credentials:AzureCredentials, resourceGroupName: String, request: RemoveDisksRequest): Future[AzureLongDurationResponseTicket]

  @PUT @Path("/azure/virtualMachines/tags")
  def tagVirtualMachine(credentials:AzureCredentials, resourceGroupName: String, request: AddVirtualMachineTagsRequest): Future[AzureLongDurationResponseTicket]

  /**
   * DeploymentRequest carries a template string, a string-to-string parameter map and a deployment
   * name. describeDeployment takes a deployment name of the same kind to read the outcome back.
   */
  @POST @Path("/azure/resourceGroups/deployments/virtualMachine")
  def deployVirtualMachine(credentials:AzureCredentials, resourceGroupName: String, request: DeploymentRequest): Future[AzureLongDurationResponseTicket]

  @GET @Path("/azure/virtualMachines/sizeInfo?key={filter.key}&value={filter.value}")
  def describeVirtualMachineSizeInfo(credentials:AzureCredentials, filter: Filter): Future[Seq[VirtualMachineSizeInfo]]

  @GET @Path("/azure/virtualMachines/usage?key={filter.key}&value={filter.value}")
  def describeSubscriptionUsage(credentials:AzureCredentials, filter: Filter): Future[Seq[VirtualMachineUsage]]

  /**
   * Takes the same DeploymentRequest shape and returns a ticket like deployVirtualMachine; only
   * the path differs.
   */
  @POST @Path("/azure/resourceGroups/deployments/securityGroup")
  def deploySecurityGroup(credentials:AzureCredentials, resourceGroupName: String, request: DeploymentRequest): Future[AzureLongDurationResponseTicket]

  /**
   * The Deployment returned embeds an OperationStatus, so its progress is read from this call
   * rather than from an opStatus endpoint.
   */
  @GET @Path("/azure/resourceGroups/deployments/{deployId}")
  def describeDeployment(credentials:AzureCredentials, resourceGroupName: String, deploymentName: String): Future[Deployment]

  @GET @Path("/azure/virtualNetworks")
  def describeAllVirtualNetworks(credentials:AzureCredentials): Future[Seq[VirtualNetwork]]

  @GET @Path("/azure/virtualNetworks/{id}")
  def describeVirtualNetwork(credentials:AzureCredentials, resourceGroupName: String, id: String): Future[Option[VirtualNetwork]]

  @GET @Path("/azure/virtualNetworks/networkInterfaces")
  def describeAllNetworkInterfaces(credentials:AzureCredentials,resourceGroupName: String): Future[Seq[NetworkInterface]]

  /**
   * Uses PUT on the same path that createNetworkInterface POSTs to. ChangeNicAllocationType gives
   * the NIC name and the allocation as plain strings.
   */
  @PUT @Path("/azure/virtualNetworks/networkInterfaces")
  def changeNicAllocation(credentials:AzureCredentials, resourceGroupName: String, request: ChangeNicAllocationType): Future[AzureLongDurationResponseTicket]

  @POST @Path("/azure/virtualNetworks/networkInterfaces")
  def createNetworkInterface(credentials:AzureCredentials, resourceGroupName: String, request: CreateNicRequest): Future[AzureLongDurationResponseTicket]

  @GET @Path("/azure/virtualNetworks/opStatus?key={filter.key}&value={filter.value}")
  def describeVirtualNetworkOperationStatus(credentials:AzureCredentials, filter: Filter): Future[OperationStatus]

  @GET @Path("/azure/virtualNetworks/securityGroups")
  def describeSecurityGroups(credentials:AzureCredentials): Future[Seq[SecurityGroup]]

  @GET @Path("/azure/virtualNetworks/securityGroups/{secuirtyGroup}")
  def describeSecurityGroup(credentials:AzureCredentials, resourceGroupName:String, secuirtyGroup: String): Future[Option[SecurityGroup]]

  @GET @Path("/azure/virtualNetworks/securityGroups?key={filter.key}&value={filter.value}")
  def describeSecurityGroupByFilter(credentials:AzureCredentials, filter: Filter): Future[Option[SecurityGroup]]

  @GET @Path("/azure/virtualNetworks/subnets/{id}")
  def describeSubnet(credentials:AzureCredentials, resourceGroupName: String, id: String): Future[Option[Subnet]]

  @GET @Path("/azure/locations")
  def describeAllLocations(credentials:AzureCredentials): Future[Seq[Location]]

  @POST @Path("/azure/storageAccounts")
  def createStorageAccount(credentials: AzureCredentials, resourceGroupName: String, request: CreateStorageAccountRequest): Future[AzureLongDurationResponseTicket]

  /**
   * Returns Option[String] rather than Boolean, so the answer is carried as an optional string.
   */
  @POST @Path("/azure/storageAccounts/availability")
  def checkStorageAccountAvailability(credentials: AzureCredentials, resourceGroupName: String, request: CheckStorageAccountAvailabilityRequest): Future[Option[String]]

  @GET @Path("/azure/storageAccounts/{storageAccountName}")
  def describeStorageAccountByName(credentials: AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[Option[StorageAccount]]

  /**
   * Snapshots come in two forms: this one takes an account and blob name, and
   * createSnapshotFromVhdId takes a single vhdId. Both return a String immediately instead of a
   * ticket.
   */
  @POST @Path("/azure/storageAccounts/snapshot")
  def createSnapshot(credentials: AzureCredentials, resourceGroupName: String, request: CreateSnapshotRequest): Future[String]

  @POST @Path("/azure/storageAccounts/snapshotid")
  def createSnapshotFromVhdId(credentials: AzureCredentials, resourceGroupName: String ,request: CreateSnapshotRequestUsingVhdId): Future[String]

  @GET @Path("/azure/storageAccounts/opStatus?key={filter.key}&value={filter.value}")
  def describeStorageAccountCreationOperationStatus(credentials:AzureCredentials, filter: Filter): Future[OperationStatus]

  @GET @Path("/azure/storageAccounts/bootDiagnostics/{storageAccountName}")
  def describeBootDiagnostics(credentials:AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[String]

  /**
   * Disks are identified only by vhdId here, the same id that DataDisk, Disk and VhdSnapShot
   * carry.
   */
  @DELETE @Path("/azure/storageAccounts/disks")
  def deleteDisk(credentials:AzureCredentials, resourceGroupName: String, request: DeleteDiskRequest): Future[String]

  @GET @Path("/azure/storageAccounts/snapshot/{storageAccountName}")
  def describeSnapShots(credentials:AzureCredentials, resourceGroupName: String, storageAccountName: String): Future[Seq[VhdSnapShot]]
}

/**
  * obtain an instance of this protocol
  */
object AzureProtocol {

  /**
   * The implicit parameters let callers get a client with AzureProtocol.apply when an ActorSystem,
   * ExecutionContext, hook, cache flag and OccmContext are in implicit scope. getOrElse evaluates
   * its argument lazily, so when mockAzureClient holds a value ClientFactory.client is never
   * called.
   */
  def apply(implicit actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, oc: OccmContext) =
    SimplicatorSettings.mockAzureClient.getOrElse(
      ClientFactory.client[AzureProtocol](onCompletionHook, cacheEnabled,
        ProxyServerSettings.defaultProxy)
    )

  /**
   * Each val name is its string value with a param prefix, except paramStorageDiskContainerNamee
   * and paramBootDiagStorageAccountNamee. Their val names end in a doubled e that the string
   * values do not have.
   */
  val paramInstanceName = "instanceName"
  val paramStorageAccountName = "storageAccountName"
  val paramStorageDiskContainerNamee = "storageDiskContainerName"
  val paramAdminPassword = "adminPassword"

  val paramMarketplaceOffer = "marketplaceOffer"
  val paramMarketplaceSKU = "marketplaceSKU"
  val paramMarketplaceVersion = "marketplaceVersion"
  val paramBootDiagStorageAccountNamee = "bootDiagStorageAccountName"
  val paramSubnetId = "subnetId"
  val paramInstanceType = "instanceType"

  val paramPlatformSerialNumber = "platformSerialNumber"
  val paramLocation = "location"
  val paramNetworkSecurityGroupId = "networkSecurityGroupId"
  val paramNumNICs = "numNICs"

  /**
   * Each pair is a mutating method name and the describe-method names its comment calls cache
   * entries; names are written as "AzureProtocol.method". Only eleven writes appear, and
   * attachNetworkInterfaces, createNetworkInterface and the storage writes have no
   * pair. The tag and deploy VM entries list both the VM and resource-group describes.
   */
  val evictionEntries = Seq[(String, Seq[String])](
      // entity name (receiver of action)                   // cache entries
      ("AzureProtocol.createResourceGroup"                , List("AzureProtocol.describeResourceGroupByFilter",
                                                                "AzureProtocol.describeAllResourceGroups")),

      ("AzureProtocol.deleteResourceGroup"                , List("AzureProtocol.describeResourceGroupByFilter",
                                                                "AzureProtocol.describeAllResourceGroups")),

      ("AzureProtocol.modifyResourceGroupTags"            , List("AzureProtocol.describeResourceGroupByFilter",
                                                                "AzureProtocol.describeAllResourceGroups")),

      ("AzureProtocol.stopVM"                             , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.deallocateVM"                       , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.startVM"                            , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.addDisks"                          , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.modifyVmSize"                       , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.removeDisks"                       , List("AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine")),

      ("AzureProtocol.tagVirtualMachine"                  , List("AzureProtocol.describeResourceGroupByFilter",
                                                                "AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine",
                                                                "AzureProtocol.describeAllResourceGroups")),

      ("AzureProtocol.deployVirtualMachine"               , List("AzureProtocol.describeResourceGroupByFilter",
                                                                "AzureProtocol.describeVirtualMachine",
                                                                "AzureProtocol.describeAllVirtualMachine",
                                                                "AzureProtocol.describeAllResourceGroups"))
    )
}
