/*
 * Wraps Azure compute management calls for one subscription configuration and turns the SDK's
 * asynchronous results into Scala futures of the client message types. Power operations and disk
 * additions only start long-running Azure operations. They return a ticket holding the
 * async-operation reference, which getOpStatus can poll later. Adding disks is a chain: fetch the
 * current VM, append disks to its storage profile, then submit the whole VM as an update.
 * Deployment builds its own resource-management client on each call and applies a template in
 * incremental mode.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import com.microsoft.azure.management.compute.models.VirtualMachine
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._

import com.microsoft.azure.management.compute.ComputeManagementService

import com.microsoft.windowsazure.Configuration

import com.microsoft.azure.management.resources.ResourceManagementService
import com.microsoft.azure.management.resources.models.DeploymentMode
import com.microsoft.azure.utility.ResourceHelper

import scala.collection.JavaConverters._

import scala.concurrent.{ ExecutionContext, Future }

class VirtualMachineProxy(config: Configuration)(implicit ec: ExecutionContext) extends BaseProxy {

  /**
   * One compute client is built at construction and shared by every method of this instance.
   */
  private val computeManagementClient = ComputeManagementService.create(config)

  def startVM(resourceGroup: String, vmName: String): Future[AzureLongDurationResponseTicket] = {
    // The ticket wraps the operation reference from the begin call, so callers poll getOpStatus to
    // learn when the start has finished.
    val apiResult = computeManagementClient.getVirtualMachinesOperations.beginStartingAsync(resourceGroup, vmName)
    apiResult.map(r => AzureLongDurationResponseTicket(r.getAzureAsyncOperation))
  }

  def stopVM(resourceGroup: String, vmName: String): Future[AzureLongDurationResponseTicket] = {
    val apiResult = computeManagementClient.getVirtualMachinesOperations.beginPoweringOffAsync(resourceGroup, vmName)
    apiResult.map(r => AzureLongDurationResponseTicket(r.getAzureAsyncOperation))
  }

  def restartVM(resourceGroup: String, vmName: String): Future[AzureLongDurationResponseTicket] = {
    val apiResult = computeManagementClient.getVirtualMachinesOperations.beginRestartingAsync(resourceGroup, vmName)
    apiResult.map(r => AzureLongDurationResponseTicket(r.getAzureAsyncOperation))
  }

  def getOpStatus(opId: String): Future[OperationStatus] = {
    val apiResult = computeManagementClient.getLongRunningOperationStatusAsync(opId)
    // The SDK status is converted through its string form, so LongOperationStatus.fromString must
    // recognise every name the SDK can report.
    apiResult.map(s => OperationStatus(LongOperationStatus.fromString(s.getStatus.toString)))
  }

  def addDisks(resourceGroupName: String, instanceName: String, disks: Seq[DataDisk]): Future[AzureLongDurationResponseTicket] = {
    // Appends the requested disks to the VM's data disks and submits the updated VM
    def addDisks(vm: VirtualMachine, disks: Seq[DataDisk]): Future[AzureLongDurationResponseTicket] = {
      // This is the fetched VM's own Java list, so new disks are appended in place after the
      // existing ones. LUNs are passed through unchecked, so a clash with an attached disk is only
      // reported by Azure.
      val existingDisks = vm.getStorageProfile.getDataDisks
      for (disk <- disks) {
        val azureDisk = new com.microsoft.azure.management.compute.models.DataDisk()
        azureDisk.setLun(disk.lun)
        azureDisk.setName(disk.name)
        azureDisk.setDiskSizeGB(disk.diskSizeGB)
        // "Empty" asks Azure to create a new blank disk of diskSizeGB rather than attach an
        // existing one.
        azureDisk.setCreateOption("Empty")
        existingDisks.add(azureDisk)
      }
      vm.getStorageProfile.setDataDisks(existingDisks)

      // The whole VM is submitted with its other settings as fetched, so the only change the
      // update carries is the added disks.
      val apiResFuture = computeManagementClient.getVirtualMachinesOperations.beginCreatingOrUpdatingAsync(resourceGroupName, vm)
      apiResFuture.map(res => AzureLongDurationResponseTicket(res.getAzureAsyncOperation))
    }

    val apiResFuture = computeManagementClient.getVirtualMachinesOperations.getAsync(resourceGroupName, instanceName)
    val instanceFuture = apiResFuture.map(res => res.getVirtualMachine)
    // The update cannot start until the fetch completes. A failed fetch fails the returned future,
    // and no update is sent.
    for {
      vm <- instanceFuture
      ticket <- addDisks(vm, disks)
    } yield ticket
  }

  def deploy(resourceGroupName: String, params: Map[String, String], deploymentName: String): Future[String] = {

    val resourceManagementClient = ResourceManagementService.create(config)

    val uri = "https://deploy-templates.example/templates/cloud-dot-occm-withdefault.json"

    // Incremental mode keeps resources in the group that the template does not mention. The call
    // runs directly rather than inside a Future, so its exceptions are thrown to the caller.
    try ResourceHelper.createTemplateDeploymentFromURI(resourceManagementClient, resourceGroupName, DeploymentMode.Incremental, deploymentName, uri, "1.0.0.0",
      params.asJava)
    finally resourceManagementClient.close()

    // The returned future is already complete and holds only the deployment name that was passed
    // in.
    Future.successful(deploymentName)
  }
}

object VirtualMachineProxy {

  def apply(config: Configuration)(implicit ec: ExecutionContext) = new VirtualMachineProxy(config)
}
