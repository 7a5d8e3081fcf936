/*
 * Runs maintenance flows over HA nodes. rebootNodeFlow reboots each node with takeover.
 * executeOnStoppedNodeFlow shuts each node down with takeover, runs a caller-given action on its
 * instance and starts it again with giveback. Both pass the node list to serializeFutures and map
 * its result to Success.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.NonDisruptiveHaUpdateExecutor
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode

import scala.concurrent.Future
import scala.util.Failure

class NonDisruptiveHaUpdateFlows(executor: NonDisruptiveHaUpdateExecutor) extends BaseClient {

  import com.soltevo.oncloud.futures._

  def rebootNodeFlow(nodes: Seq[HaNode]): Future[String] = {
    serializeFutures(nodes)(executor.rebootWithTakeover).map(_ => Success)
  }

  /**
   * The separate nodes parameter list lets callers fix action and recoverAction first and supply
   * nodes later; recoverAction defaults to FSuccess.
   */
  def executeOnStoppedNodeFlow(action: Instance => Future[String],
                               recoverAction: () => Future[String] = () => FSuccess
                              )(nodes: Seq[HaNode]): Future[String] = {
    def updateNodeFlow(node: HaNode): Future[String] = for {
      _ <- executor.shutDownWithTakeover(node)
      _ <- action(node.instance) andThenFuture {
        // The error handler brings the node back with giveback and then calls recoverAction; any
        // failure along this path is turned into Success.
        case Failure(e) =>
          // return to a healthy node if action failed
          executor.startUpWithGiveback(node) flatMap (_ => recoverAction()) recover { case _ => Success }
      }
      // This is reached after the action step and returns the node with giveback.
      _ <- executor.startUpWithGiveback(node)
    } yield Success

    serializeFutures(nodes)(updateNodeFlow) map (_ => Success)
  }

}
