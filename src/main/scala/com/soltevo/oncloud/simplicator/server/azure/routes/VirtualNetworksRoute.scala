/*
 * Maps virtual-network requests onto Azure service calls for operation status, network interfaces,
 * security groups, subnets and networks. Each branch takes its request from an AzureRoutes
 * directive, calls one service method with its credentials and renders the result with
 * JsonSupport.toJson. Alternatives joined by ~ are tried in order.
 */
package com.soltevo.oncloud.simplicator.server.azure.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.AzureRoutes
import spray.routing.Directives

trait VirtualNetworksRoute extends Directives with ServerRoutes with AzureRoutes {
  val virtualNetworkRoutes =
    // Checked first so "opStatus" is never read as a network name by path(Segment) below.
    pathPrefix("opStatus") {
      azureFilteredGet() { r =>
        r.service.describeVirtualNetworkOperationStatus(r.creds, r.filter) map (JsonSupport.toJson(_))
      }
    } ~
      pathPrefix("networkInterfaces") {
        // The three verbs share this prefix; the request method picks the branch.
        azureGet() { r =>
          r.service.describeAllNetworkInterfaces(r.creds, r.resourceGroup) map (JsonSupport.toJson(_))
        } ~
          azurePut[ChangeNicAllocationType]() { r =>
            r.service.changeNicAllocation(r.creds, r.resourceGroup, r.entity) map (JsonSupport.toJson(_))
          } ~
          azurePost[CreateNicRequest]() { r =>
            r.service.createNetworkInterface(r.creds, r.resourceGroup, r.entity) map (JsonSupport.toJson(_))
          }
      } ~
      pathPrefix("securityGroups") {
        // A trailing segment selects one group by name; otherwise the listing branches below
        // apply.
        path(Segment) { securityGroup =>
          azureGet() { r =>
            r.service.describeSecurityGroup(r.creds, r.resourceGroup, securityGroup) map (JsonSupport.toJson(_))
          }
        } ~
          azureFilteredGet() { r =>
            r.service.describeSecurityGroupByFilter(r.creds, r.filter) map (JsonSupport.toJson(_))
          } ~
          azureGet() { r =>
            r.service.describeSecurityGroups(r.creds) map (JsonSupport.toJson(_))
          }
      } ~
      pathPrefix("subnets") {
        path(Segment) { subnet =>
          azureGet() { r =>
            r.service.describeSubnet(r.creds, r.resourceGroup, subnet) map (JsonSupport.toJson(_))
          }
        }
      } ~
      path(Segment) { name =>
        azureGet() { r =>
          r.service.describeVirtualNetwork(r.creds, r.resourceGroup, name) map (JsonSupport.toJson(_))
        }
      } ~
      azureGet() { r =>
        r.service.describeAllVirtualNetworks(r.creds) map (JsonSupport.toJson(_))
      }
}
