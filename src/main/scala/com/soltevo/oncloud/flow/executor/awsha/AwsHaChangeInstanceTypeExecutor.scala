/*
 * Changes the instance type of an AWS HA working environment's nodes, choosing the path from the
 * environment's status. When it is ON, only the nodes not yet at the requested type go through the
 * non-disruptive HA update flow, with ASUP messages sent around it and the debug log level raised
 * from off for its duration. Otherwise all instances are changed at once, and a failure triggers a
 * rollback. The rollback reads the stack's instances once and moves those at the requested type
 * back to the type an unchanged instance still holds.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.flow.NonDisruptiveHaUpdateFlows
import com.soltevo.oncloud.flow.executor.{AwsVsaChangeInstanceTypeExecutor, NonDisruptiveHaUpdateExecutor}
import com.soltevo.oncloud.rest.occm.ConfigSettings
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, InstanceState}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SendAsup
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ON, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._

import com.soltevo.oncloud._

import scala.concurrent.Future
import scala.util.{Failure, Success => TrySuccess}

class AwsHaChangeInstanceTypeExecutor(override val we: VsaWorkingEnvironment, override val request: LicenseAndInstanceTypeModificationRequest)
  extends AwsVsaChangeInstanceTypeExecutor(we, request)
  with ZapiClient {
  val nonDisruptiveHaUpdateFlows = new NonDisruptiveHaUpdateFlows(new NonDisruptiveHaUpdateExecutor(we))
  val nodeOperations = new NodeOperations
  val configSettings = new ConfigSettings

  /**
   * Stop and start both return an already-successful future, so this class never stops or starts
   * its instances by itself.
   */
  override def stopInstances(): Future[String] = FSuccess

  override def startInstances(): Future[String] = FSuccess

  override def changeInstanceType(status: WorkingEnvironmentStatus): Future[String] = {
    if (status == ON) {
     nonDisruptiveChange()
    } else {
      disruptiveChange()
    }
  }

  def nonDisruptiveChange(): Future[String] = {
    // Computed once and shared, so the starting, completed and failed ASUPs all go to the same
    // nodes: those whose type differs from the requested one.
    val haNodesToUpdateF = nodeOperations.haNodes(we).map(_.filterNot(_.instance.instanceType == request.instanceType))

    def sendAsup(message: String) = haNodesToUpdateF.flatMap(nodes => Future.traverse(nodes )(node =>
      zapiClient.sendOntapCloudAsup(we.zapiCredentials, SendAsup(node.clusterNode.nodeName, message))))

    // Remembers whether the level was off before the change, so the final step can restore it; any
    // other level is left as it is.
    val originalDebugLevelIsOffF = configSettings.debugLogLevel.map(_ == "off")

    val nduProcess =
      for {
        debugLogLevelOff <- originalDebugLevelIsOffF
        _ <- if (debugLogLevelOff) configSettings.updateDebugLogLevel("debug") else FSuccess
        _ <- sendAsup("Starting NDU license/instance type change")
        _ <- haNodesToUpdateF.flatMap(nonDisruptiveHaUpdateFlows.executeOnStoppedNodeFlow(updateToNewInstanceType, rollbackInstanceTypeChanges)(_))
      } yield Success

    nduProcess
      .andThenFuture {
        case TrySuccess(_) => sendAsup("Completed NDU license/instance type change")
        case _ => sendAsup("Failed NDU license/instance type change")
      }
      .andThenFuture {
        // Runs after the ASUP step whatever the outcome, and switches the level back off only if
        // it was off at the start.
        case _ => originalDebugLevelIsOffF.flatMap(origLevelOff => if (origLevelOff) configSettings.updateDebugLogLevel("off") else Future.successful(()))
      }
  }

  def disruptiveChange(): Future[String] = {
    changeInstanceTypeAllInstances() andThenFuture {
      // Errors raised by the rollback itself are recovered to Success.
      case Failure(_) => rollbackInstanceTypeChanges() recover { case _ => Success }
    }
  }

  def rollbackInstanceTypeChanges(): Future[String] = {
    val instancesF = awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId)

    // restores the instance type of the instances that were not changed
    def revertInstanceType(instance: Instance): Future[String] = {
      for {
        // Example: if one instance is already at the requested type and its partner still has its
        // old type, the partner's type is taken as the original; instancesF is fetched once and
        // reused for every instance.
        originalInstanceType <- instancesF.map(_.filterNot(_.instanceType == request.instanceType)).map(_.head.instanceType)
        _ <- updateInstanceType(instance, originalInstanceType)
      } yield Success
    }

    for {
      instances <- instancesF
      // If every instance is stopped, the affected instances are retyped directly and in parallel;
      // otherwise only HA nodes at the requested type go through the stopped-node flow.
      vsaStatusOff = instances.forall(_.state == InstanceState.stopped)
      haInstancesToRevert = instances.filter(_.instanceType == request.instanceType)
      _ <- if (haInstancesToRevert.isEmpty) FSuccess
      else {
        if (vsaStatusOff) {
          Future.traverse(haInstancesToRevert)(revertInstanceType).map(_ => Success)
        } else {
          nodeOperations.haNodes(we)
            .map(_.filter(_.instance.instanceType == request.instanceType))
            .flatMap(nodesToUpdate => nonDisruptiveHaUpdateFlows
              .executeOnStoppedNodeFlow(revertInstanceType)(nodesToUpdate).map(_ => Success))
        }
      }
    } yield Success
  }
}
