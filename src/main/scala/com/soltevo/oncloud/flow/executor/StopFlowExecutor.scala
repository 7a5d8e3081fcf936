/*
 * Declares the stop flow for an executor: it lists instances, stops them and the internal
 * instances, takes snapshots, saves console logs and runs pre-stop commands.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.BaseClient

import scala.concurrent.Future

import StopFlowExecutor._

trait StopFlowExecutor extends BaseClient {
  def instancesToStop(): Future[Seq[Instance]]

  def stopInstances(instances: Seq[Instance]): Future[String]

  def stopInternalInstances(): Future[String]

  def takeSnapshots(instances: Seq[Instance]): Future[String]

  def saveConsoleLogs(instances: Seq[Instance]): Future[String]

  def runPreStopCommands(): Future[String]
}

object StopFlowExecutor {
  /**
   * A structural type, so any object with these two vals fits, and its members are reached through
   * reflection.
   */
  type Instance = {
    val instanceId: String
    val ipAddress: String
  }
}
