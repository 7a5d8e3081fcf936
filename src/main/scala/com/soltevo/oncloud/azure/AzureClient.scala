/*
 * Wraps an Azure protocol client in future-based calls for resource groups, virtual machines,
 * disks, networks, storage accounts and deployments, and adds polling for long-running operations.
 * Mutating calls go through performLongOperation, which turns the returned ticket into a
 * QueryForOperationCompletion. An implicit conversion then lets a trailing
 * waitForOperationToComplete block poll a status lookup until the operation leaves the in-progress
 * state. Retry counts and intervals come from lazily read monitor settings. A failed operation
 * fails the future with an exception, and purchase-validation errors are first parsed into a
 * readable message.
 */
package com.soltevo.oncloud.azure

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.common.vsa.OperationsData.{AddressAndPort, ClusterSetupAddresses}
import com.soltevo.oncloud.common.{BaseClient, RequestContext}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions

/**
 * Named Tag constants; all of them share the same value and differ only by name.
 */
object Tags {

  case class Tag(name: String, value: String)

  val CIDR_TAG = Tag("cidr", "")
  val ID_TAG = Tag("WorkingEnvironmentId", "")
  val DIAGNOSTICS_TAG = Tag("DiagnosticsStorageAccount", "")
  val PREMIUM_TAG = Tag("PremiumStorageAccount", "")
  val PLATFORM_SERIAL_NUMBER = Tag("PlatformSerialNumber", "")
  val ENCRYPTION_TYPE = Tag("EncryptionType", "")
}

/**
 * Target type for the JSON parsed in parsePurchaseValidationError; the capitalised field name
 * matches the JSON key that the parser looks for in the message text.
 */
case class AzureErrorDescription(ErrorDescription: String)

object AzureClient extends Loggable {

  /**
   * Lazy, so the monitor settings are read on first use and not when the object is initialised;
   * delay and retries are the default polling interval and cycle count for every wait below.
   */
  lazy val settings = SettingsCache.monitorSettings
  lazy val delay = settings.interval
  lazy val retries = settings.maxRetries

  /**
   * Lets a Future[QueryForOperationCompletion] take a trailing waitForOperationToComplete block,
   * which is how every performLongOperation call in the trait is chained to its status monitor.
   */
  implicit def FutureOfWaitTo(future: Future[QueryForOperationCompletion]): FutureWaitForCompletion = {
    FutureWaitForCompletion(future)
  }

  case class FutureWaitForCompletion(f: Future[QueryForOperationCompletion]) {
    /**
     * Shorthand that uses the settings' retries and delay, for callers that pass only a monitor
     * function.
     */
    def waitForOperationToComplete(monitor: String => Future[OperationStatus])(implicit ec: ExecutionContext): Future[String] = {
      f flatMap (_.waitForOperationToComplete(retries, delay, monitor))
    }

    /**
     * Lets a caller stretch the polling budget; deployVirtualMachineTemplate passes a larger cycle
     * count while keeping the default delay.
     */
    def waitForOperationToComplete(cycles: Int = retries, duration: FiniteDuration = delay, monitor: String => Future[OperationStatus])(implicit ec: ExecutionContext): Future[String] = {
      f flatMap (_.waitForOperationToComplete(cycles, duration, monitor))
    }
  }

  /**
   * Pairs the id returned by a long-running request with a display name used only in log lines and
   * exception messages; the implicit actor system and execution context are captured here for the
   * polling.
   */
  case class QueryForOperationCompletion(opId: String, opName: String)(implicit actorSystem: ActorSystem, ec: ExecutionContext) {
    def waitForOperationToComplete(cycles: Int, duration: FiniteDuration, monitor: String => Future[OperationStatus]) = {
      // The predicate marks an inprogress status as incomplete, so monitor(opId) is polled again
      // until another status comes back or the cycles run out; whatever status comes last is
      // matched below.
      Workflow.retryWhileIncomplete(cycles, duration, monitor(opId)) {
        ret => ret.status == LongOperationStatus.inprogress
      } flatMap { finalRet =>
        finalRet.status match {
          case LongOperationStatus.succeeded =>
            logger.info(s"Operation $opName finished successfully")
            // Success yields FSuccess, so callers get no payload from the operation itself.
            FSuccess
          case LongOperationStatus.failed =>
            val errorMessage: String = finalRet.errors.getOrElse("")
            logger.error(s"Operation $opName failed $errorMessage")
            // Purchase-validation failures get their own exception type, carrying the parsed
            // description, so deployVirtualMachineTemplate can pick them out in its recoverWith.
            if (errorMessage.contains("ResourcePurchaseValidationFailed")) {
              throw new PurchaseValidationFailure(parsePurchaseValidationError(errorMessage))
            } else throw OperationFailedException(s"Operation $opName failed $errorMessage")
          // Reached for any status other than succeeded or failed, including inprogress when every
          // polling cycle was used up.
          case _ =>
            logger.error(s"Operation $opName wasn't completed")
            throw OperationWasntFinishedException(s"Operation $opName wasn't completed")
        }
      }
    }
  }

  // Extracts a readable description from an Azure purchase validation error, falling back to a generic hint
  def parsePurchaseValidationError(purchaseValidationErrorErrorMessage: String): String = {

    val defaultErrorMessage = "Legal terms and conditions have not been accepted for ONTAP Cloud. To enable your subscription: 1. Go to the Azure Marketplace. 2. Search for 'NetApp ONTAP Cloud for Azure (BYOL)' or 'NetApp ONTAP Cloud for Azure (PAYGO)'. 3." +
      " At the bottom of the page, click the 'Want to deploy programmatically? Get started' link. 4. Select your subscription, move it 'Enable' and click save."

    // Sixteen characters long, so the description starts sixteen characters after the prefix's
    // index.
    val errorMessagePrefix = "Error message: '"
    var parsedErrorMessage: String = ""

    // Example: for text containing Error message: '{"ErrorDescription":"[Terms not accepted]"}'
    // the slice runs from just after the prefix up to and including the closing brace, yielding
    // {"ErrorDescription":"[Terms not accepted]"}; after JSON parsing, brackets and double quotes
    // are dropped, giving Terms not accepted.
    if (purchaseValidationErrorErrorMessage.contains("ErrorDescription")) {
      val firstIndex = purchaseValidationErrorErrorMessage.indexOf(errorMessagePrefix)
      // Searches for a closing brace followed by a single quote only after the prefix, and the
      // slice ends at secondIndex + 1 so that the brace stays in the JSON text.
      val secondIndex = purchaseValidationErrorErrorMessage.indexOf("}\'", firstIndex + errorMessagePrefix.length)
      val errorDescription = purchaseValidationErrorErrorMessage.substring(firstIndex + errorMessagePrefix.length, secondIndex + 1)

      val errorAsJson: AzureErrorDescription = JsonSupport.fromJson(errorDescription, classOf[AzureErrorDescription])
      parsedErrorMessage = errorAsJson.ErrorDescription.filterNot("[]\"".toSet)

    } else if (purchaseValidationErrorErrorMessage.contains(errorMessagePrefix)) {
      val firstIndex = purchaseValidationErrorErrorMessage.indexOf(errorMessagePrefix)
      val secondIndex = purchaseValidationErrorErrorMessage.indexOf("\'", firstIndex + errorMessagePrefix.length)
      val errorDescription = purchaseValidationErrorErrorMessage.substring(firstIndex + errorMessagePrefix.length, secondIndex)
      parsedErrorMessage = errorDescription
    } else parsedErrorMessage = defaultErrorMessage

    parsedErrorMessage
  }
}

trait AzureClient extends BaseClient {

  /**
   * A def, so AzureProtocol(...) is called on every use with the current request context and cache
   * flag, rather than being held in a field.
   */
  protected def azureClient = AzureProtocol(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, RequestContext.toOccmContext(requestContext))

  import AzureClient._

  def createResourceGroup(cred: AzureCredentials, location: String, name: String, tags: Map[String, String]) =
    azureClient.createResourceGroup(cred, CreateResourceGroupRequest(name, location, tags))

  /**
   * Sends the delete, then polls the resource-group status lookup with the returned operation id
   * until it finishes.
   */
  def deleteResourceGroup(cred: AzureCredentials, name: String) = performLongOperation("Delete Resource Group") {
    azureClient.deleteResourceGroup(cred, DeleteResourceGroupRequest(name))
  } waitForOperationToComplete { opId =>
    azureClient.describeResourceGroupOperationStatus(cred, Filter("status", opId))
  }

  def deployment(cred: AzureCredentials, vsaName: String) = {
    azureClient.describeDeployment(cred, toResourceGroupName(vsaName), toDeploymentName(vsaName))
  }

  def allVirtualMachines(cred: AzureCredentials) =
    azureClient.describeAllVirtualMachine(cred)

  def virtualMachine(cred: AzureCredentials, resourceGroupName: String, instance: String) = {
    // Turns a missing VM into a failed future with a RuntimeException naming the instance and
    // group; use virtualMachineOption to get an Option instead.
    virtualMachineOption(cred, resourceGroupName, instance).map {
      _.getOrElse(throw new RuntimeException(s"Virtual Machine $instance in resource group $resourceGroupName not found"))
    }
  }

  def virtualMachineOption(cred: AzureCredentials, resourceGroupName: String, instance: String) =
    azureClient.describeVirtualMachine(cred, resourceGroupName, toInstanceName(instance))

  def deployVirtualMachineTemplate(cred: AzureCredentials,
                                   resourceGroupName: String,
                                   deploymentName: String,
                                   params: Map[String, String],
                                   securityGroupId: String,
                                   template: String,
                                   ontapVersion: String) = {
    // The security group argument replaces any networkSecurityGroupId already present in params.
    val uparams = params.updated("networkSecurityGroupId", securityGroupId)

    val opRes = performLongOperation("Deploy VM Template") {
      azureClient.deployVirtualMachine(cred, resourceGroupName, DeploymentRequest(deploymentName, uparams, template))
    } waitForOperationToComplete((retries * 1.5f).toInt, delay, { vsa =>
      azureClient.describeDeployment(cred, resourceGroupName, vsa).map(_.status)

    })
    // Turns the purchase-validation failure into an OperationFailedException with the same parsed
    // message; other failures pass through unchanged.
    opRes.recoverWith {
      case e: PurchaseValidationFailure => throw OperationFailedException(e.getMessage)
    }
  }

  def deploySecurityGroupTemplate(cred: AzureCredentials, resourceGroupName: String, deploymentName: String, params: Map[String, String], template: String) = performLongOperation("Deploy SG Template") {
    azureClient.deploySecurityGroup(cred, resourceGroupName, DeploymentRequest(deploymentName, params, template))
  } waitForOperationToComplete { vsa =>
    azureClient.describeDeployment(cred, resourceGroupName, vsa).map(_.status)
  }

  def startVM(cred: AzureCredentials, resourceGroupName: String, instance: String) = performLongOperation("Start Vm") {
    azureClient.startVM(cred, resourceGroupName, StartVMRequest(toInstanceName(instance)))
  } waitForOperationToComplete { opId =>
    azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
  }

  def stopVM(cred: AzureCredentials, resourceGroupName: String, instance: String) =
    stopOrDeallocateVM(cred, resourceGroupName, instance, deallocate = false)

  def deallocateVM(cred: AzureCredentials, resourceGroupName: String, instance: String) =
    stopOrDeallocateVM(cred, resourceGroupName, instance, deallocate = true)

  /**
   * Both paths wait on the same VM operation-status lookup; only the request type and the log name
   * differ.
   */
  protected def stopOrDeallocateVM(cred: AzureCredentials, resourceGroupName: String, instance: String, deallocate: Boolean) = {
    def performOperation() = {
      val operation = if (deallocate) "Deallocate" else "Stop"
      performLongOperation(s"$operation Vm") {
        if (deallocate) azureClient.deallocateVM(cred, resourceGroupName, DeallocateVMRequest(toInstanceName(instance)))
        else azureClient.stopVM(cred, resourceGroupName, StopVMRequest(toInstanceName(instance)))
      } waitForOperationToComplete { opId =>
        azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
      }
    }

    for {
      _ <- performOperation()
      // Runs only after the operation reports success, then watches the VM until its state reads
      // stopped; deallocation waits for that same stopped state.
      _ <- Workflow.monitorTrue(virtualMachine(cred, resourceGroupName, instance).map(_.status == OperationalState.stopped))(actorSystem)
    } yield Success
  }

  def addDisks(cred: AzureCredentials, resourceGroupName: String, instance: String, disks: Seq[DataDisk], storageAccountName: String) = performLongOperation("Add Disks") {
    azureClient.addDisks(cred, resourceGroupName, AddDisksRequest(toInstanceName(instance), disks, storageAccountName))
  } waitForOperationToComplete { opId =>
    azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
  }

  def modifyVmSize(cred: AzureCredentials, resourceGroupName: String, instance: String, vmSize: String) = performLongOperation("Modify VM size") {
    azureClient.modifyVmSize(cred, resourceGroupName, ModifyVmSizeRequest(toInstanceName(instance), vmSize))
  } waitForOperationToComplete { opId =>
    azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
  }

  def attachNics(cred: AzureCredentials, resourceGroupName: String, vmName: String, nicIds: Seq[String]) =
    performLongOperation("Attach Network Interfaces") {
      azureClient.attachNetworkInterfaces(cred, resourceGroupName, AttachNicsRequest(vmName, nicIds))
    } waitForOperationToComplete { opId =>
      azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
    }

  def removeDisks(cred: AzureCredentials, resourceGroupName: String, instance: String, disks: Seq[DataDisk]) =
    // Workflow.retryAction gets 5 and the monitor delay, and wraps the request together with its
    // status polling as one unit.
    Workflow.retryAction(5, delay)(performLongOperation("Remove Disks") {
      azureClient.removeDisks(cred, resourceGroupName, RemoveDisksRequest(toInstanceName(instance), disks))
    } waitForOperationToComplete { opId =>
      azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
    })

  def addTagsToVM(cred: AzureCredentials, resourceGroupName: String, instance: String, tags: Map[String, String]) =
    performLongOperation("Add Tags to VM") {
      azureClient.tagVirtualMachine(cred, resourceGroupName, AddVirtualMachineTagsRequest(toInstanceName(instance), tags))
    } waitForOperationToComplete { opId =>
      azureClient.describeVirtualMachineOperationStatus(cred, Filter("status", opId))
    }

  def allLocations(cred: AzureCredentials) = azureClient.describeAllLocations(cred)

  def allVirtualNetworks(cred: AzureCredentials) = azureClient.describeAllVirtualNetworks(cred)

  def virtualNetworkFromSubnetId(cred: AzureCredentials, subnetId: String) = {
    // Keeps everything before /subnets/, so a path ending in /virtualNetworks/v1/subnets/s1 yields
    // the one ending in /virtualNetworks/v1; subnetId must contain /subnets/.
    virtualNetwork(cred, subnetId.substring(0, subnetId.indexOf("/subnets/")))
  }

  def virtualNetwork(cred: AzureCredentials, vnetId: String) =
    azureClient.describeVirtualNetwork(cred, "", vnetId)

  def subnet(cred: AzureCredentials, subnetId: String) =
    azureClient.describeSubnet(cred, "", subnetId)

  def createStorageAccount(cred: AzureCredentials, resourceGroupName: String, location: String, tags: Map[String,
    String], accountType: StorageAcountType.Type, useEncryption: Boolean) = {

    // Workflow.retryAction gets 3 and the monitor delay; the account name is generated inside the
    // retried block, so it belongs to what each attempt evaluates, and it becomes the result once
    // creation completes.
    Workflow.retryAction(3, delay) {
      for {
        acctName <- AzureVsaWorkingEnvironmentOperations.generateUniqueStorageAccountName()
        _ <- performLongOperation("Create Storage Account") {
          azureClient.createStorageAccount(cred, resourceGroupName, CreateStorageAccountRequest(StorageAccount(acctName, location, tags, accountType, useEncryption)))

        } waitForOperationToComplete { opId =>
          azureClient.describeStorageAccountCreationOperationStatus(cred, Filter("status", opId))
        }
      } yield acctName
    }
  }

  def createSnapshot(cred: AzureCredentials, resourceGroupName: String, storageAccountName: String, blobName: String) =
    azureClient.createSnapshot(cred, resourceGroupName, CreateSnapshotRequest(storageAccountName, blobName))

  def createSnapshot(cred: AzureCredentials, resourceGroupName: String, vhdId: String) =
    azureClient.createSnapshotFromVhdId(cred, resourceGroupName, CreateSnapshotRequestUsingVhdId(vhdId))

  def allNicsInResourceGroup(cred: AzureCredentials, resourceGroupName: String) =
    azureClient.describeAllNetworkInterfaces(cred, resourceGroupName)

  def createNic(cred: AzureCredentials, resourceGroupName: String, name: String, location: String, securityGroupId: String, subnetId: String, allocation: String) = performLongOperation("Create Network Interface") {
    azureClient.createNetworkInterface(cred, resourceGroupName, CreateNicRequest(name, location, securityGroupId, subnetId, allocation))
  } waitForOperationToComplete { opId =>
    azureClient.describeVirtualNetworkOperationStatus(cred, Filter("status", opId))
  }

  def resourceGroup(cred: AzureCredentials, resourceGroupName: String) =
    azureClient.describeResourceGroupByFilter(cred, Filter("name", resourceGroupName))

  def modifyResourceGroupTags(cred: AzureCredentials, resourceGroupName: String, location: String, tags: Map[String,
    String]) =
    azureClient.modifyResourceGroupTags(cred, resourceGroupName, ModifyResourceGroupTagsRequest(location, tags))

  def allResourceGroups(cred: AzureCredentials) = azureClient.describeAllResourceGroups(cred)

  def clusterSetupAddresses(cred: AzureCredentials, resourceGroupName: String) = for {
    interfaces <- azureClient.describeAllNetworkInterfaces(cred, resourceGroupName)

    // Interfaces are picked by name substring; head fails the future with NoSuchElementException
    // if any of nic0 to nic3 is absent, while nic4 and nic5 are optional and become null when
    // missing.
    nodeMgmt = interfaces.filter(_.name.contains("nic0")).head
    clusterMgmt = interfaces.filter(_.name.contains("nic1")).head
    intercluster = interfaces.filter(_.name.contains("nic2")).head
    nfsCifs = interfaces.filter(_.name.contains("nic3")).head
    // Each found interface is given a fixed port label, e0a to e0f, according to its nic number.
    iscsi = interfaces.find(_.name.contains("nic4")).map(i => AddressAndPort(i.privateIp, "e0e"))
    svmMgmt = interfaces.find(_.name.contains("nic5")).map(i => AddressAndPort(i.privateIp, "e0f"))

  } yield ClusterSetupAddresses(
    AddressAndPort(nodeMgmt.privateIp, "e0a"),
    null,
    AddressAndPort(clusterMgmt.privateIp, "e0b"),
    iscsi.orNull,
    AddressAndPort(nfsCifs.privateIp, "e0d"),
    AddressAndPort(intercluster.privateIp, "e0c"),
    svmMgmt.orNull
  )

  def getSecurityGroup(cred: AzureCredentials, resourceGroupName: String, securityGroupName: String) =
    azureClient.describeSecurityGroup(cred, resourceGroupName, securityGroupName)

  def getSecurityGroupById(cred: AzureCredentials, securityGroupId: String) =
    azureClient.describeSecurityGroupByFilter(cred, Filter("id", securityGroupId))

  def allSecurityGroups(cred: AzureCredentials) = azureClient.describeSecurityGroups(cred)

  def diagnosticsBootLog(cred: AzureCredentials, resourceGroupName: String, StorageAccountName: String) =
    azureClient.describeBootDiagnostics(cred, resourceGroupName, StorageAccountName)

  def checkStorageAccountNameAvailability(cred: AzureCredentials, storageAccountName: String) = {

    azureClient.checkStorageAccountAvailability(cred, "", CheckStorageAccountAvailabilityRequest(storageAccountName))
  }

  def deleteDisk(cred: AzureCredentials, resourceGroupName: String, vhdId: String) = {
    azureClient.deleteDisk(cred, resourceGroupName, DeleteDiskRequest(vhdId))
  }

  def describeVirtualMachineSizeInfo(cred: AzureCredentials, region: String, vmSize: String) = {
    azureClient.describeVirtualMachineSizeInfo(cred, Filter("region", region)).map {
      // Looks for an exact size match among the sizes listed for the region; if there is none, the
      // future fails with a RuntimeException.
      _.find(_.size == vmSize).getOrElse(throw new RuntimeException(s"size info wasn't found vm size $vmSize"))
    }
  }

  def subscriptionVmUsage(cred: AzureCredentials, region: String) =
    azureClient.describeSubscriptionUsage(cred, Filter("region", region))

  /**
   * f is by-name and is evaluated once here; only the ticket id is kept, wrapped with opName so
   * that the implicit conversion above can attach the polling step.
   */
  protected def performLongOperation(opName: String)(f: => Future[AzureLongDurationResponseTicket]) = {
    f.map(_.id).map { opId => QueryForOperationCompletion(opId, opName) }
  }
}
