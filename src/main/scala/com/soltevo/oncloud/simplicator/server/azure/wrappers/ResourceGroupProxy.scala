/*
 * Creates and deletes Azure resource groups and polls the status of long-running operations.
 * Deletion only starts the operation and returns a ticket holding its status link. A caller then
 * passes that link to getOpStatus until the status settles.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import com.microsoft.azure.management.resources.{ResourceManagementService, ResourceManagementClient}
import com.microsoft.azure.management.resources.models.ResourceGroup
import com.microsoft.windowsazure.Configuration
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages

import scala.concurrent.{Future, ExecutionContext}

object ResourceGroupProxy {

  def apply(config: Configuration)(implicit ec: ExecutionContext): ResourceGroupProxy = {
    return new ResourceGroupProxy(config)
  }

}

class ResourceGroupProxy(config: Configuration)(implicit ec: ExecutionContext) extends BaseProxy() {

  private val resourceManagementClient: ResourceManagementClient = ResourceManagementService.create(config)

  def create(name: String, location: String): Future[String] = {
    // The SDK's response is discarded, so a completed future always carries futures.Success, while
    // SDK failures fail the future.
    resourceManagementClient.getResourceGroupsOperations.createOrUpdateAsync(name, new ResourceGroup(location)) map { res =>
      futures.Success
    }
  }

  def delete(name: String): Future[AzureMessages.AzureLongDurationResponseTicket] = {
    resourceManagementClient.getResourceGroupsOperations().beginDeletingAsync(name) map { r =>
      AzureMessages.AzureLongDurationResponseTicket(r.getOperationStatusLink)
    }
  }

  def getOpStatus(opId: String): Future[AzureMessages.OperationStatus] = {
    resourceManagementClient.getLongRunningOperationStatusAsync(opId) map { s =>
      // The SDK status is matched by its string form through LongOperationStatus.fromString.
      AzureMessages.OperationStatus(AzureMessages.LongOperationStatus.fromString(s.getStatus.toString))
    }
  }
}
