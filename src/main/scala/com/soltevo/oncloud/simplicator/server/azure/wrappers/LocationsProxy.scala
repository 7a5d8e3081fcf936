/*
 * Lists the Azure locations available under the given configuration as name and display-name
 * pairs.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import com.microsoft.windowsazure.Configuration
import com.microsoft.windowsazure.management.{ManagementClient, ManagementService}

import com.soltevo.oncloud.simplicator.client.azure.AzureMessages

import scala.concurrent.{Future, ExecutionContext}
import scala.collection.JavaConversions.asScalaBuffer

object LocationsProxy {

  def apply(config: Configuration)(implicit ec: ExecutionContext): LocationsProxy = {
    return new LocationsProxy(config)
  }
}

class LocationsProxy(config: Configuration)(implicit ec: ExecutionContext) extends BaseProxy() {

  /**
   * Built once per proxy from the configuration and reused by every call.
   */
  val managementClient: ManagementClient = ManagementService.create(config)

  def getAll(): Future[Seq[AzureMessages.Location]] = {
    // listAsync yields a Java future, and calling map on it goes through the inherited conversion,
    // so one thread of ec blocks until the listing arrives.
    managementClient.getLocationsOperations.listAsync map { res =>
      res.getLocations.toSeq.map { l =>
        AzureMessages.Location(l.getName, l.getDisplayName)
      }
    }
  }

}
