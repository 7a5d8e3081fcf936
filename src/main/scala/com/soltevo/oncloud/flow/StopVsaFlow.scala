/*
 * Runs the stop workflow for a tenant's Vsa as a chain of futures, and delegates every operation
 * to the injected StopFlowExecutor, which binds it to one kind of environment. Each step starts
 * only when the previous future has completed. The returned future therefore yields Success only
 * if every step that was enabled has succeeded.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.StopFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable

import scala.concurrent.Future

/**
  * Supplies a set of "stop" operations that together comprise the business workflow of stopping a tenant's Vsa.
  * <p/>
  * The executor supplies the actual implementation required to perform the operations, against a specific
  * type of environment.
  *
  */
class StopVsaFlow(protected val executor: StopFlowExecutor) extends BaseClient with Loggable {

  /*
   * The stop steps run in sequence:
   * - a skipped optional step yields FSuccess
   * - a failed step breaks the for comprehension
   */
  /**
    * Start the stop business workflow
    *
    * @return Success once all steps have completed
    */
  def startFlow(takeSnapshots: Boolean, saveConsoleLogs: Boolean = true,
                stopInternalInstances: Boolean = true): Future[String] = {
    for {
      // The instance list is fetched once and reused by the stop, snapshot and console-log steps,
      // so all three act on the same set.
      instances <- executor.instancesToStop
      _ <- executor.runPreStopCommands
      _ <- executor.stopInstances(instances)
      _ <- if (stopInternalInstances) executor.stopInternalInstances else FSuccess
      // Snapshots and console logs run only after the instances and internal instances have been
      // stopped.
      _ <- if (takeSnapshots) executor.takeSnapshots(instances) else FSuccess
      _ <- if (saveConsoleLogs) executor.saveConsoleLogs(instances) else FSuccess
    } yield Success
  }
}
