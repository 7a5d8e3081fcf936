/*
 * Exposes Azure virtual-machine operations as spray routes: each branch matches a path prefix and
 * a verb helper from AzureRoutes, which yields credentials, resource group and a body or filter.
 * The branch then calls the matching service method and maps its result through toJson, using
 * formats from JsonSupport. State changes use POST, PUT or DELETE with a body, and lookups use
 * GET.
 */
package com.soltevo.oncloud.simplicator.server.azure.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.AzureRoutes
import spray.routing.{Directives, Route}

/**
  * Defines routes for Azure virtual machines.
  */
trait VirtualMachineRoutes extends Directives with ServerRoutes with AzureRoutes {

  /**
   * Alternatives joined by ~ are tried top to bottom, so the fixed prefixes are checked before
   * path(Segment) can take a segment such as "stop" as a VM name.
   */
  val virtualMachineRoutes: Route = {

    import JsonSupport._

    pathPrefix("stop") {
      azurePost() { r: AzureRequestParamsWithEntity[StopVMRequest] =>
        r.service.stopVM(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("deallocate") {
      azurePost() { r: AzureRequestParamsWithEntity[DeallocateVMRequest] =>
        r.service.deallocateVM(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("start") {
      azurePost() { r: AzureRequestParamsWithEntity[StartVMRequest] =>
        r.service.startVM(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("opStatus") {
      // The three filtered GETs pass only the credentials and the filter to the service, with no
      // resource group.
      azureFilteredGet() { r: AzureRequestParamsWithFilter =>
        r.service.describeVirtualMachineOperationStatus(r.creds, r.filter).map(toJson(_))
      }
    } ~
    pathPrefix("sizeInfo") {
      azureFilteredGet() { r: AzureRequestParamsWithFilter =>
        r.service.describeVirtualMachineSizeInfo(r.creds, r.filter).map(toJson(_))
      }
    } ~
    pathPrefix("usage") {
      azureFilteredGet() { r: AzureRequestParamsWithFilter =>
        r.service.describeSubscriptionUsage(r.creds, r.filter).map(toJson(_))
      }
    } ~
    pathPrefix("disks") {
      // One "disks" prefix serves two verbs: POST adds disks, and if that branch does not match,
      // DELETE with a body removes them.
      azurePost() { r: AzureRequestParamsWithEntity[AddDisksRequest] =>
        r.service.addDisks(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      } ~
      azureDeleteWithEntity() { r: AzureRequestParamsWithEntity[RemoveDisksRequest] =>
        r.service.removeDisks(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("tags") {
      azurePut() { r: AzureRequestParamsWithEntity[AddVirtualMachineTagsRequest] =>
        r.service.tagVirtualMachine(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("modify-size") {
      azurePut() { r: AzureRequestParamsWithEntity[ModifyVmSizeRequest] =>
        r.service.modifyVmSize(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    pathPrefix("nics") {
      azurePost() { r: AzureRequestParamsWithEntity[AttachNicsRequest] =>
        r.service.attachNetworkInterfaces(r.creds, r.resourceGroup, r.entity).map(toJson(_))
      }
    } ~
    path(Segment) { vmName =>
      azureGet() { r: AzureRequestParams =>
        r.service.describeVirtualMachine(r.creds, r.resourceGroup, vmName).map(toJson(_))
      }
    } ~
    azureGet() { r: AzureRequestParams =>
      r.service.describeAllVirtualMachine(r.creds).map(toJson(_))
    }
  }
}
