/*
 * Declares a typed contract for Azure operations together with the message types it carries. Each
 * AzureProtocol method pairs a JAX-RS HTTP verb with a path template, takes AzureCredentials first
 * and returns a Future. The companion's apply returns either a configured mock or a client that
 * ClientFactory builds from the trait. Long-running writes return an
 * AzureLongDurationResponseTicket, while the opStatus endpoints report an OperationStatus whose
 * enumerations are read from provider strings by fromString. The companion also holds deployment
 * parameter-name strings and a table pairing mutating method names with describe-method cache
 * entries.
 */
package com.soltevo.oncloud.simplicator.client.azure

import javax.ws.rs._

import akka.actor.ActorSystem
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.audit.{AuditableMessage, OnCompletionHook}
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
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
   * entries; names are written as "AzureProtocol.method". Only ten writes appear, and
   * deallocateVM, attachNetworkInterfaces, createNetworkInterface and the storage writes have no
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

// Azure specific requests

object AzureMessages {

  /**
   * Every request case class extends this, and so do StorageAccount, DataDisk, Disk and
   * SecurityGroup. All of them are therefore AuditableMessages.
   */
  trait AzureRequest extends AuditableMessage

  case class CreateResourceGroupRequest(groupName: String,
                                        location: String,
                                        tags: Map[String, String]) extends AzureRequest

  case class DeleteResourceGroupRequest(groupName: String) extends AzureRequest

  case class ModifyResourceGroupTagsRequest(location: String, tags: Map[String, String]) extends AzureRequest

  case class StopVMRequest(vmName: String) extends AzureRequest

  case class DeallocateVMRequest(vmName: String) extends AzureRequest

  case class StartVMRequest(vmName: String) extends AzureRequest

  case class CreateStorageAccountRequest(account: StorageAccount) extends AzureRequest

  /**
   * Serves both as the payload inside CreateStorageAccountRequest and as the
   * describeStorageAccountByName result. The annotation points jackson-module-scala at
   * StorageAcountTypeType so acountType can be read back as an enumeration Value.
   */
  case class StorageAccount(name: String, location: String, tags: Map[String, String],
                            @JsonScalaEnumeration(classOf[StorageAcountTypeType])
                            acountType: StorageAcountType.Type, encrypted: Boolean) extends AzureRequest

  object StorageAcountType extends Enumeration {
    type Type = Value
    val standardLRS, premiumLRS = Value

    /**
     * Matches after lowercasing, so "Standard_LRS" becomes "standard_lrs" and gives standardLRS,
     * and "PremiumLRS" gives premiumLRS. Any other string, such as "standard_grs", throws
     * SimplicatorException.
     */
    def fromString(status: String) = status.toLowerCase match {
      case "standard_lrs" | "standardlrs" => standardLRS
      case "premium_lrs" | "premiumlrs" => premiumLRS
      case _ => throw SimplicatorException(s"unknown status $status")
    }
  }

  class StorageAcountTypeType extends TypeReference[StorageAcountType.type]

  case class SetupStorageAccountRequest(account: String) extends AzureRequest

  case class CreateSnapshotRequest(account: String, blobName: String) extends AzureRequest

  case class CheckStorageAccountAvailabilityRequest(accountName: String) extends AzureRequest

  case class CreateSnapshotRequestUsingVhdId(vhdId: String) extends AzureRequest

  case class AddDisksRequest(instanceName: String, disks: Seq[DataDisk], storageAccountName: String) extends AzureRequest

  /**
   * One DataDisk both requests a disk and describes one on a VirtualMachine; lun and diskSizeGB
   * are plain Ints.
   */
  case class DataDisk (name: String, diskSizeGB: Int, lun: Int, vhdId: String, caching: String) extends AzureRequest

  case class RemoveDisksRequest(instanceName: String, disks: Seq[DataDisk]) extends AzureRequest

  case class AddVirtualMachineTagsRequest(instanceName: String, tags: Map[String, String]) extends AzureRequest

  case class DeploymentRequest(deploymentName: String, params: Map[String, String], template: String)
    extends AzureRequest

  case class DeleteDiskRequest(vhdId: String) extends AzureRequest

  case class ChangeNicAllocationType(name: String, allocation: String) extends AzureRequest

  case class CreateNicRequest(name: String, location: String, securityGroupId: String, subnetId: String, allocation: String) extends AzureRequest

  case class AttachNicsRequest(vmName: String, ids: Seq[String]) extends AzureRequest

  case class CreateSecurityGroup(name: String, location: String, rules: Seq[SecurityRule]) extends AzureRequest

  /**
   * SecurityRule and SecuirtyRuleProperties do not extend AzureRequest; only the enclosing
   * CreateSecurityGroup does.
   */
  case class SecurityRule(name: String, properties: SecuirtyRuleProperties)

  case class SecuirtyRuleProperties(description: String, protocol: String, sourcePortRange: String,
                                    destinationPortRange: String, sourceAddressPrefix: String, destinationAddressPrefix: String,
                                    access: String, priority: Int, direction: String)

  case class ModifyVmSizeRequest(vmName: String, vmSize: String) extends AzureRequest

  // end of requests

  // Azure specific responses

  case class AzureCredentials(subscriptionId: String, tenantId: String, applicationId: String, applicationKey: String)

  /**
   * A ticket is only an id string that stands in for a long-running call.
   */
  case class AzureLongDurationResponseTicket(id: String)

  /**
   * errors defaults to None, so a status built from the enumeration alone carries no error text.
   */
  case class OperationStatus(@JsonScalaEnumeration(classOf[LongOperationStatusType])
                             status: LongOperationStatus.Status, errors: Option[String] = None)

  class LongOperationStatusType extends TypeReference[LongOperationStatus.type]
  object LongOperationStatus extends Enumeration {
    type Status = Value
    val succeeded, inprogress, failed = Value

    /**
     * Several provider spellings fold into three states after lowercasing: "Accepted" and
     * "Running" give inprogress, and "Aborted" and "Canceled" give failed. The spelling
     * "cancelled" matches no case and throws SimplicatorException.
     */
    def fromString(status: String) = status.toLowerCase match {
      case "succeeded" | "success" => succeeded
      case "inprogress" | "pending" | "running" | "accepted" => inprogress
      case "failed" | "aborted" => failed
      case "canceled" => failed
      case _ => throw SimplicatorException(s"LongOperationStatus - unknown status $status")
    }
  }

  class ProvisioningStateType extends TypeReference[ProvisioningState.type]
  object ProvisioningState extends Enumeration {
    type State = Value
    val succeeded, inprogress, failed, updating, deleting = Value

    /**
     * Only the five exact lowercased names are accepted. "InProgress" becomes "inprogress" and
     * matches, while "in_progress" or "Deleted" throws.
     */
    def fromString(status: String) = status.toLowerCase match {
      case "succeeded" => succeeded
      case "inprogress" => inprogress
      case "failed" => failed
      case "deleting" => deleting
      case "updating" => updating
      case _ => throw SimplicatorException(s"ProvisioningState - unknown status $status")
    }
  }

  class OperationalStateType extends TypeReference[OperationalState.type]
  object OperationalState extends Enumeration {
    type State = Value
    val na, running, stopped, stopping, failed, starting = Value

    /**
     * Deallocation spellings fold into the stop states: "Deallocating" gives stopping and
     * "deallocated" gives stopped. No string maps to na, so na never comes out of fromString.
     */
    def fromString(status: String) = status.toLowerCase match {
      case "running" => running
      case "failed" => failed
      case "stopped" | "deallocated" => stopped
      case "stopping" | "deallocating" => stopping
      case "starting" => starting
      case _ => throw SimplicatorException(s"OperationalState - unknown status $status")
    }
  }

  /**
   * tags defaults to an empty map, so a group built without tags still has a non-null map.
   */
  case class ResourceGroup(name: String, id: String, location: String, tags: Map[String, String] = Map.empty)

  case class DeploymentOperation(state: String, status: String,
                                 targetName: String, targetType: String,
                                 errorMessage: Option[String])

  case class Deployment(id: String, name: String,
                        status: OperationStatus, timestamp: Long, parameters: Map[String, String])

  case class Subnet(name: String, id: String, cidrBlock: String, availableIps: Int)

  /**
   * resourceGroup is a plain field, so describeAllVirtualNetworks can return networks from several
   * groups in one list.
   */
  case class VirtualNetwork(name: String, id: String, location: String, tags: Map[String, String],
                            cidrBlocks: Seq[String], subnets: Seq[Subnet], resourceGroup: String)

  case class Location(name: String, displayName: String)

  /**
   * status is an OperationalState.State, deserialized through OperationalStateType. The OS disk is
   * a bare Disk holding only a name and vhdId, while data disks use the full DataDisk.
   */
  case class VirtualMachine(id: String, name: String, location: String,
                            tags: Map[String, String],
                            @JsonScalaEnumeration(classOf[OperationalStateType])
                            status: OperationalState.State,
                            disks: Seq[DataDisk], osDisk: Disk, resourceGroup: String, size: String)

  case class Disk(name: String, vhdId: String) extends AzureRequest

  /**
   * publicAddressId is the only optional field, for an interface with no public address.
   */
  case class NetworkInterface(name: String, id: String, privateIp: String, allocationMethd: String,
                              subnetId: String, publicAddressId: Option[String],
                              securityGroupId:String)

  /**
   * associatedResourceGroups is a list next to the group's own resourceGroup field.
   */
  case class SecurityGroup(name: String, location: String, id: String, tags: Map[String, String],
                           resourceGroup: String, associatedResourceGroups: Seq[String]) extends AzureRequest

  case class VirtualMachineSizeInfo(size: String, maxNumberOfDisks: Int, numberOfCores: Int)

  case class VhdSnapShot(vhdId: String, date: String)

  /**
   * currentValue and limit are Ints taken together, so the remaining quota is limit minus
   * currentValue.
   */
  case class VirtualMachineUsage(unit: String, currentValue: Int, limit: Int, value_name: String)

  /**
   * These three exceptions only carry a message to RuntimeException; none of them is thrown in the
   * code shown.
   */
  case class OperationWasntFinishedException(message: String) extends RuntimeException(message)

  case class OperationFailedException(message: String) extends RuntimeException(message)

  case class PurchaseValidationFailure(message: String) extends RuntimeException(message)

  // end of responses
}
