/*
 * The request, response and model types the Azure client protocol (AzureProtocol) carries, kept
 * apart from the client so that code holding Azure credentials or models needs no client.
 */
package com.soltevo.oncloud.simplicator.client.azure

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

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
