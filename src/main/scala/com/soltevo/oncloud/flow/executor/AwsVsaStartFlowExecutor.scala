/*
 * Starts a stopped AWS working environment by supplying the hooks of StartFlowExecutor, with a
 * single-node class and an HA subclass. The single-node class reads instance information as its
 * stack parameters, finds the instances to start by stack id and fails the license check when the
 * subscription has expired. It then starts the data broker and the VMs. The HA subclass keeps the
 * lookup and license check, but starts the mediator before the data broker. After its instances
 * run, it waits until every cluster node reports connected and then checks that the HA status is
 * ON.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.{InstanceInformation, toAwsInstanceHelper}
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations}
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterFailoverResponse, ClusterFailoverState}
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.status.AwsHaClusterStatusCalculator
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.control.NonFatal

class AwsVsaStartFlowExecutor(val workingEnvironment: VsaWorkingEnvironment) extends StartFlowExecutor(workingEnvironment) with AwsClient {

  override type StackParameters = InstanceInformation
  override type VsaInstance = StopFlowExecutor.Instance

  lazy val ipaOperations = new IpaOperations
  lazy val instanceUtils = new AwsInstanceOperations
  lazy val cloudSyncOperations = new AwsCloudSyncOperations

  override def stackParameters(): Future[StackParameters] = awsClient.instanceInformation(workingEnvironment)

  /**
   * Every instance tagged with the environment's stack id is returned, so all of them are started.
   */
  override def instancesToStart(): Future[Seq[StopFlowExecutor.Instance]] = awsClient.instancesByStackId(
    workingEnvironment.awsCredentials, workingEnvironment.region, workingEnvironment.vsa.stackId).map(_.map(AwsInstance(_)))

  /**
   * The expiry check uses the platform-license flag taken from the stack parameters, and an
   * expired subscription fails the future with BadRequestException.
   */
  override def checkLicense(params: StackParameters) =
    ipaOperations.isLicenseExpired(workingEnvironment, OFF, params.platformLicenseExists) map { expired =>
      if (expired) {
        throw new BadRequestException(
          s"ONTAP Cloud ${workingEnvironment.name} cannot start since its subscription was expired")
      } else {
        Success()
      }
    }

  override def startInternalInstances() = {
    // A data broker failure is logged and turned into Success, so it never blocks the start.
    cloudSyncOperations.startDataBroker(workingEnvironment).recover {
      case NonFatal(e) =>
        logger.error(s"Failed to start data broker instance for working environment ${workingEnvironment.name} , error: ", e)
        Success()
    }
  }

  override def startInstances(instances: Seq[VsaInstance]) = {
    // Future.traverse starts all instances concurrently, and any single failure fails the whole
    // result. An empty sequence completes at once.
    Future.traverse(instances) { instance =>
      instanceUtils.startAmazonInstance(workingEnvironment.awsCredentials, workingEnvironment.region, instance.instanceId)
    } flatMap (_ => FSuccess)
  }
}

class AwsHaStartFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends AwsVsaStartFlowExecutor(workingEnvironment) {

  lazy val mediatorOperations = new MediatorOperations
  lazy val instanceOperations = new AwsInstanceOperations
  lazy val awsHaClusterStatusCalculator = new AwsHaClusterStatusCalculator
  /**
   * ConfigDao takes the actor system explicitly, and being lazy it is built only when the monitor
   * interval is first needed.
   */
  lazy val configDao: ConfigDao = new ConfigDao()(actorSystem)

  /**
   * As a def, each evaluation recalculates the cluster status afresh.
   */
  def ontapStatus =
    awsHaClusterStatusCalculator.calculate(workingEnvironment).map(_.status)

  override def startInternalInstances() = {
    // The mediator must start first, and its failure is not recovered, so it fails this step; only
    // the data broker's error is logged and discarded.
    mediatorOperations.startMediator(workingEnvironment).flatMap { _ =>
      cloudSyncOperations.startDataBroker(workingEnvironment).recover {
        case NonFatal(e) =>
          logger.error(s"Failed to start data broker instance for working environment ${workingEnvironment.name} , error: ", e)
      }.map(_ => Success())
    }
  }

  override def startInstances(instances: Seq[VsaInstance]) =
    Future.traverse(instances) { instance =>
      awsClient.startInstance(workingEnvironment.awsCredentials, workingEnvironment.region, instance.instanceId)
    }.map(_ => Success())

  override def waitForInstanceBeReady(instances: Seq[VsaInstance]) = {

    // The configured monitor interval sets the spacing of the node-connection retries below.
    configDao.getDuration(ConfigPaths.MONITOR_INTERVAL).flatMap { waitTimeInterval =>
      serializeFutures(instances) { instance =>
        instanceUtils.isInstanceRunningWithMonitor(
          workingEnvironment.awsCredentials, workingEnvironment.region, instance.instanceId)
      }.flatMap { response =>
        // If instances are running, make sure the nodes inside of both instances are connected
        Workflow.retryWhileIncompleteWithException(
          retryCount = 30,
          retryInterval = waitTimeInterval,
          exception = new RuntimeException("Not all nodes' states were connected"))(
          callable =
            zapiClient.describeClusterFailover(workingEnvironment.zapiCredentials))(
          predicate = (response: ClusterFailoverResponse) => {
            // The predicate is true while at least one node is not connected. With 30 retries at a
            // 10-second interval the wait is about five minutes. An empty failover list counts as
            // all connected.
            !response.storageFailoverInfos.forall { failoverInfo =>
              failoverInfo.node.state == ClusterFailoverState.connected
            }
          }).flatMap { response =>
          // A status other than ON, or any failure of this check, is only logged as a warning, so
          // the start still ends in Success.
          Workflow.monitorTrue(ontapStatus.map(_ == ON), retries = 3, retryInterval = 15.seconds).recover {
            case _ => logger.warn(s"HA Status of $workingEnvironment is not 'ON'")
          }.map(_ => Success())
        }
      }
    }
  }
}
