/*
 * Stops the AWS instances of a working environment as part of a stop flow. The base executor finds
 * the stack's running instances and stops them all at once through AWS. It also saves console logs
 * or takes snapshots for each instance, and before the stop it shuts down the data broker. The HA
 * subclass first asks ZAPI to shut each node down, matching nodes by LIF address, and stops
 * through AWS instead if that fails. It then monitors each instance until it has stopped, stops
 * the mediator, and may set a don't-fragment flag before the data broker step.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.flow.executor.StopFlowExecutor.Instance
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations}
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.operations.workingenvironments.AwsHaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState
import com.soltevo.oncloud.simplicator.client.zapi.Messages.DontFragFlag
import com.soltevo.oncloud.simplicator.client.zapi.Messages.Lif
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ShutdownNodeRequest
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.control.NonFatal
import com.soltevo.oncloud.futures.serializeFutures

/**
 * The id and private address of an EC2 instance: the instance the start and stop flows work with.
 */
case class AwsInstance(instanceId: String, ipAddress: String)

object AwsInstance {
  def apply(instance: com.soltevo.oncloud.simplicator.client.aws.Messages.Instance): AwsInstance =
    AwsInstance(instance.instanceId, instance.privateIpAddress)
}

class AwsVsaStopFlowExecutor(val workingEnvironment: VsaWorkingEnvironment) extends StopFlowExecutor with AwsClient with Loggable {

  lazy val instanceUtils = new AwsInstanceOperations
  lazy val cloudSyncOperations = new AwsCloudSyncOperations

  /**
   * Only instances in the running state are returned, so already stopped instances are never
   * stopped again or handed to the later steps.
   */
  def instancesToStop(): Future[Seq[Instance]] = {
    awsClient.instancesByStackId(workingEnvironment.awsCredentials, workingEnvironment.region, workingEnvironment.vsa.stackId)
      .map(_.filter(_.state == InstanceState.running).map(AwsInstance(_)))
  }

  /**
   * All stop calls run concurrently. If any one fails the combined future fails, and on success
   * the per-instance results are dropped in favour of FSuccess().
   */
  override def stopInstances(instances: Seq[Instance]): Future[String] = {
    Future.traverse(instances) { i =>
      instanceUtils.stopAmazonInstance(workingEnvironment.awsCredentials, workingEnvironment.region, i.instanceId)
    } flatMap { _ =>
      FSuccess()
    }
  }

  def stopDataBroker() = {
    // A non-fatal failure is logged and turned into Success(), so a data broker problem never
    // blocks the rest of the stop flow.
    cloudSyncOperations.stopDataBroker(workingEnvironment) recover {
      case NonFatal(e) =>
        logger.error(s"Failed to stop data broker instance for working environment ${workingEnvironment.name} , error: ", e)
        Success()
    }
  }

  /**
   * There is nothing internal to stop for a single node, so this step completes immediately.
   */
  def stopInternalInstances(): Future[String] = FSuccess()

  def saveConsoleLogs(instances: Seq[Instance]) = {
    Future.traverse(instances) { i => awsClient.saveInstanceConsoleLogByInstance(workingEnvironment.awsCredentials, workingEnvironment.region, i.instanceId) } flatMap { _ => FSuccess() }
  }

  def takeSnapshots(instances: Seq[Instance]) = {
    Future.traverse(instances) { i => awsClient.takeSnapshotForInstance(i.instanceId, workingEnvironment) } flatMap { _ => FSuccess() }
  }

  def runPreStopCommands() = stopDataBroker()
}

class AwsHaStopFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends AwsVsaStopFlowExecutor(workingEnvironment) with ZapiClient {

  lazy val mediatorOperations = new MediatorOperations
  lazy val awsHaWorkingEnvironmentOperations: AwsHaWorkingEnvironmentOperations = new AwsHaWorkingEnvironmentOperations

  override def stopInstances(instances: Seq[Instance]): Future[String] = {

    // Returning early skips the ZAPI LIF lookup when there is nothing to stop.
    if (instances.isEmpty) return FSuccess()

    def shutdownInstances() = {
      Future.traverse(instances) { i =>
        instanceUtils.stopAmazonInstance(workingEnvironment.awsCredentials, workingEnvironment.region, i.instanceId)
      } flatMap { _ =>
        FSuccess[String]()
      }
    }

    def shutdownNodes() = {
      for {
        lifs <- zapiClient.describeLifs(workingEnvironment.zapiCredentials)
        // If an instance's IP matches no LIF, nodeName throws inside the for-comprehension, which
        // fails this future and so triggers the AWS fallback.
        nodes = instances.map(i => nodeName(lifs, i.ipAddress))
        results <- Future.traverse(nodes) { node => zapiClient.shutdownNode(workingEnvironment.zapiCredentials, ShutdownNodeRequest(node, true)) }
      } yield Success()
    }

    // If the nodes cannot be shut down through ZAPI, stop the instances through AWS
    shutdownNodes() recoverWith {
      // The pattern catches every failure, whether from the LIF lookup, a node match or any
      // shutdownNode call.
      case _ => shutdownInstances()
    } flatMap { _ =>
      // Monitoring runs whichever path stopped the instances, and Success() is produced only once
      // monitoring has finished for every instance.
      serializeFutures(instances) { i =>
        instanceUtils.monitorInstanceStopping(workingEnvironment.awsCredentials, workingEnvironment.region, i.instanceId)
      } map { _ =>
        Success()
      }
    }
  }

  override def stopInternalInstances() = {
    mediatorOperations.stopMediator(workingEnvironment)
  }

  override def runPreStopCommands() = {

    def sendDontFrag() = {
      def getInstance = {
        // Only the first instance's type is checked. An empty result makes head throw, which fails
        // sendDontFrag.
        awsClient.instancesByStackId(workingEnvironment.awsCredentials, workingEnvironment.region, workingEnvironment.vsa.stackId).map(_.head)
      }
      awsHaWorkingEnvironmentOperations.isSupportDoNotDefrag(workingEnvironment, getInstance.map(_.instanceType)).flatMap {
        case true =>
          zapiClient.setDontFragFlag(workingEnvironment.zapiCredentials, DontFragFlag(1))
        case false => FSuccess()
      }
    }

    // The flag is set before the data broker is stopped, and a failure in sendDontFrag skips
    // stopDataBroker.
    sendDontFrag() flatMap { _ => stopDataBroker() }

  }

  private def nodeName(lifs: Seq[Lif], ipAddress: String): String = {
    lifs.find(_.address == ipAddress).map(_.node).getOrElse(throw new RuntimeException(s"Lif with ip $ipAddress not found in ${lifs.mkString(",")}"))
  }

}
