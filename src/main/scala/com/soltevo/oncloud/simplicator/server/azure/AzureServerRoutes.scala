/*
 * Combines the Azure resource route traits into one spray route that dispatches on the first path
 * segment. The alternatives joined by ~ are tried in order until one accepts the request.
 */
package com.soltevo.oncloud.simplicator.server.azure

import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.routes._
import spray.routing.Directives

trait AzureServerRoutes
  extends Directives
    with ServerRoutes
    with VirtualMachineRoutes
    with ResourceGroupsRoutes
    with VirtualNetworksRoute
    with LocationRoutes
    with StorageAccountRoutes {

  val azureRoutes = {
    pathPrefix("virtualMachines") {
      virtualMachineRoutes
    } ~
      pathPrefix("resourceGroups") {
        resourceGroupRoutes
      } ~
      pathPrefix("virtualNetworks") {
        virtualNetworkRoutes
      } ~
      pathPrefix("locations") {
        locationRoutes
      } ~
      pathPrefix("storageAccounts") {
        storageAccountRoutes
      }
  }

}
