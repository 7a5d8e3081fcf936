/*
 * Starts instances through the executor, checks the license, waits for the instances to be ready,
 * then starts the CIFS server, ending with a report.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.StartFlowExecutor
import com.soltevo.oncloud.futures.Success

class StartVsaFlow(protected val executor: StartFlowExecutor) extends BaseClient with Loggable {

  def startFlow() = {
    // These start calls are made before the for-block, so they are issued before the license check
    // is even requested.
    val instancesF = executor.instancesToStart()
    val startInstancesF = instancesF.flatMap(executor.startInstances(_))
    val startInternalInstancesF = executor.startInternalInstances()
    (for {
      params <- executor.stackParameters()
      _ <- executor.checkLicense(params)
      instances <- instancesF
      _ <- startInternalInstancesF
      _ <- startInstancesF
      _ <- executor.waitForInstanceBeReady(instances)
      _ <- executor.startCifsServer()
    } yield Success).andThen {
      case _ => executor.sendWEReport()
    }
  }
}
