/*
 * Maps the Azure resource-group HTTP endpoints onto service calls, each handler taking the request
 * context r and calling r.service with r.creds plus the resource group, filter or parsed entity.
 * Alternatives are joined with ~, so they are tried in order and the first one that matches
 * answers the request.
 */
package com.soltevo.oncloud.simplicator.server.azure.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.AzureRoutes
import spray.routing.Directives

trait ResourceGroupsRoutes extends Directives with ServerRoutes with AzureRoutes {
  val resourceGroupRoutes =
    pathPrefix("delete") {
      azureDeleteWithEntity[DeleteResourceGroupRequest]() { r =>
        r.service.deleteResourceGroup(r.creds, r.entity) map toJson
      }
    } ~
    pathPrefix("deployments") {
      pathPrefix("virtualMachine") {
        azurePost[DeploymentRequest]() { r =>
          r.service.deployVirtualMachine(r.creds, r.resourceGroup, r.entity) map toJson
        }
      } ~
      pathPrefix("securityGroup") {
        azurePost[DeploymentRequest]() { r =>
          r.service.deploySecurityGroup(r.creds, r.resourceGroup, r.entity) map toJson
        }
      } ~
      path(Segment) { deploymentName =>
        azureGet() {
          r => r.service.describeDeployment(r.creds, r.resourceGroup, deploymentName) map toJson
        }
      }
    } ~
    pathPrefix("opStatus") {
      azureFilteredGet() {
        r => r.service.describeResourceGroupOperationStatus(r.creds, r.filter) map toJson
      }
    } ~
    azureFilteredGet() {
      r => r.service.describeResourceGroupByFilter(r.creds, r.filter) map toJson
    } ~
    azureGet() { r =>
      r.service.describeAllResourceGroups(r.creds) map toJson
    } ~
    azurePut[ModifyResourceGroupTagsRequest]() { r =>
      r.service.modifyResourceGroupTags(r.creds, r.resourceGroup, r.entity) map toJson
    } ~
    azurePost[CreateResourceGroupRequest]() { r =>
      r.service.createResourceGroup(r.creds, r.entity)
    }
}
