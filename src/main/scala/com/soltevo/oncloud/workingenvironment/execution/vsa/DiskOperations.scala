/*
 * Assigns disks to nodes through the ZAPI client and waits until each change shows up in the disk
 * listing. Assignment first sends the assign request under retry, then polls the disk list until
 * the named disk reports the requested owner node. The second method polls until no disk name
 * contains a colon. Both give Success or fail with the timeout exception they pass to the workflow
 * helper.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{AssignDisksRequest, ZapiCredentials}
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.workingenvironment.execution._

class DiskOperations extends ZapiClient {

  def assignDiskToNodeAndPool(zapiCredentials: ZapiCredentials, diskName: String, nodeName: String, pool: Int) = {
    Workflow.retryAction(
      BasicVsaCreateFlowExecutor.GENERAL_WORKFLOW_RETRIES, Settings(actorSystem).RetryInterval) {
        // The pool is always sent wrapped in Some.
        zapiClient.assignDisks(zapiCredentials, new AssignDisksRequest(nodeName, diskName, Some(pool)))
      }.flatMap { _ =>
      // wait until the disk shows up as owned by the requested node
      Workflow.monitor(
        zapiClient.describeDisks(zapiCredentials).map { disks =>
          // Both name and owner must match, so a disk still owned by another node yields None.
          disks.find(disk => disk.name == diskName && disk.ownerNode == nodeName)
        },
        onTimeout = new RuntimeException(s"Timeout reached while waiting for disk $diskName to be assigned to node $nodeName")
      ).map { _ =>
        Success
      }
    }
  }

  def monitorDisksFinalNames(zapiCredentials: ZapiCredentials) = {

    // a disk name still containing ":" is not final yet
    Workflow.monitorTrue(
      zapiClient.describeDisks(zapiCredentials).map { disks =>
        // One name such as "a:b" keeps this false; it becomes true only when every name lacks a
        // colon.
        !disks.exists(disk => disk.name.contains(":"))
    },
      failure = new RuntimeException(s"Timeout reached while waiting for all disks to get their final names")
    ).map { _ =>
        Success
    }
  }

}
