/*
 * Maps storage-account HTTP requests to Azure service calls by chaining route alternatives with ~,
 * which spray tries in order until one matches. Each handler gets r from the azureGet/azurePost
 * helpers, calls one service method with r.creds and mostly r.resourceGroup, and maps most results
 * through JsonSupport.toJson.
 */
package com.soltevo.oncloud.simplicator.server.azure.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.AzureRoutes
import spray.routing.Directives

trait StorageAccountRoutes extends Directives with ServerRoutes with AzureRoutes {
  val storageAccountRoutes =
    path("availability") {
      azurePost[CheckStorageAccountAvailabilityRequest]() { r =>
        r.service.checkStorageAccountAvailability(r.creds, r.resourceGroup, r.entity).map(JsonSupport.toJson(_))
      }
    } ~
    pathPrefix("snapshotid") {
      // Placed before the "snapshot" branch so the longer literal is tried first.
      azurePost[CreateSnapshotRequestUsingVhdId]() { r =>
        r.service.createSnapshotFromVhdId(r.creds, r.resourceGroup, r.entity).map(JsonSupport.toJson(_))
      }
    } ~
    pathPrefix("snapshot") {
      // A name segment makes this a GET listing snapshots for that account; otherwise control
      // falls to the POST below.
      pathPrefix(Segment) { storageAccountName =>
        azureGet() { r =>
          r.service.describeSnapShots(r.creds, r.resourceGroup, storageAccountName).map(JsonSupport.toJson(_))
        }
      } ~
      azurePost[CreateSnapshotRequest]() { r =>
        r.service.createSnapshot(r.creds, r.resourceGroup, r.entity).map(JsonSupport.toJson(_))
      }
    } ~
    pathPrefix("bootDiagnostics") {
      pathPrefix(Segment) { storageAccountName =>
        azureGet() { r =>
          r.service.describeBootDiagnostics(r.creds, r.resourceGroup, storageAccountName)
        }
      }
    } ~
    path("disks") {
      azureDeleteWithEntity[DeleteDiskRequest]() { r =>
        r.service.deleteDisk(r.creds, r.resourceGroup, r.entity)
      }
    } ~
    azurePost[CreateStorageAccountRequest]() { r =>
      r.service.createStorageAccount(r.creds, r.resourceGroup, r.entity).map(JsonSupport.toJson(_))
    } ~
    pathPrefix("opStatus") {
      azureFilteredGet() { r =>
        r.service.describeStorageAccountCreationOperationStatus(r.creds, r.filter).map(JsonSupport.toJson(_))
      }
    } ~
    pathPrefix(Segment) { storageAccountName =>
      azureGet() { r =>
        r.service.describeStorageAccountByName(r.creds, r.resourceGroup, storageAccountName).map(JsonSupport.toJson(_))
      }
    }
}
