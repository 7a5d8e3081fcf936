/*
 * Changes a working environment's instance type in one sequential Future chain, stopping and
 * restarting the instances around the change only when the status is ON.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.ChangeInstanceTypeFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._

import scala.concurrent.Future

class ChangeInstanceTypeFlow(executor: ChangeInstanceTypeFlowExecutor)
    extends BaseClient {

  def startFlow(status: WorkingEnvironmentStatus): Future[String] = {
    for {
      // Read before anything changes, so postStartOperations gets the pre-change type info; a
      // failed step fails the whole chain and skips later steps.
      typeInfo <- executor.currentInstanceTypeInfo()
      _ <- if (status == ON) executor.stopInstances() else FSuccess()
      _ <- executor.changeInstanceType(status)
      _ <- if (status == ON) executor.startInstances() else FSuccess()
      _ <- if (status == ON) executor.postStartOperations(typeInfo) else FSuccess()
    } yield Success()

  }

}
