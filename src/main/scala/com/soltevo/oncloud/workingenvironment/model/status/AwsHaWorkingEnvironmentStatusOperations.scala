/*
 * Computes the status of an AWS high-availability ONTAP working environment in two parts. The
 * ONTAP side runs a fixed chain of asynchronous checks through ZAPI, the AWS client and the
 * mediator. Each check fails its future with a degraded or failed exception, and that exception is
 * turned into a WorkingEnvironmentStatusExtended. Authentication, connection and other non-fatal
 * errors become FAILED results. The cloud side reads the EC2 states of the stack's instances and
 * folds them into ON, OFF, FAILED or DEGRADED.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, InstanceState}
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorConnectionException}
import com.soltevo.oncloud.simplicator.client.mediator.Messages.MediatorConnectionInfo
import com.soltevo.oncloud.simplicator.client.mediator.{MediatorStatusCode, MediatorStatusMessages}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ClusterFailoverState.connected
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironmentStatus, VsaWorkingEnvironment}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._
import com.soltevo.oncloud.workingenvironment.model.status.AwsHaWorkingEnvironmentStatusOperations.{HaDegradedStatusException, HaFailedStatusException}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.control.NonFatal

class AwsHaWorkingEnvironmentStatusOperations extends VsaWorkingEnvironmentStatusOperations with AwsClient with ZapiClient {

  /**
   * A fresh calculator is built on each call, so its lazy mediator and aggregate helpers are
   * created at most once per status calculation.
   */
  override protected def calculateOntapStatus(workingEnvironment: VsaWorkingEnvironment) = {
    val calculator = new AwsHaClusterStatusCalculator
    calculator.calculate(workingEnvironment)
  }

  def calculateCloudStatus(vsa: VsaWorkingEnvironment) = {
      val cloudStatusCalculator = new AwsHaCloudStatusCalculator(vsa)
      cloudStatusCalculator.calculateCloudStatus()
  }
}

/**
 * Each of the two exceptions carries a readable reason, which calcClusterStatus copies into
 * extendedFailureReason. The degraded exception maps to DEGRADED and the failed exception maps to
 * FAILED.
 */
object AwsHaWorkingEnvironmentStatusOperations {
  case class ExtendedFailureReason(source: String, id: String, reason: String)
  case class HaDegradedStatusException(message: String) extends Exception(message)
  case class HaFailedStatusException(message: String) extends Exception(message)

  val noProviderVolumesMessage = "does not have any provider volumes attached"
}  

class AwsHaClusterStatusCalculator extends Loggable with AwsClient with ZapiClient with MediatorClient {
  lazy val mediatorOperations = new MediatorOperations
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  def calcClusterStatus(vsa: VsaWorkingEnvironment) = {
    // Exactly one unhealthy node gives DEGRADED with that node's name, and two unhealthy nodes
    // give FAILED. Any other count, including zero, passes.
    def checkNodesHealthy() = {
      for {
        nodes <- zapiClient.describeNodes(vsa.zapiCredentials)
        	unHealthyNodes = nodes.filter(!_.isNodeHealthy)
        	_ <- unHealthyNodes.length match {
          			case 1 => Future.failed(HaDegradedStatusException(s"Node ${unHealthyNodes.head.nodeName} is not healthy"))
          			case 2 => Future.failed(HaFailedStatusException("Both nodes are not healthy"))
          			case _ => FSuccess()
        		}
      } yield Success()
    }
    
    def checkNodesInstancesAreRunning() = {
      for {
        // The cluster is degraded if any instance of the stack is not running. find stops at the
        // first such instance, so only that one is named, falling back to its instance id when it
        // has no name.
        instances <- awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.vsa.stackId)
        _ <- instances.find(_.state != InstanceState.running)
          		.fold(FSuccess())(i => Future.failed(HaDegradedStatusException(s"Node instance ${i.name.getOrElse(i.instanceId)} in state '${i.state}'")))
      } yield Success()
    }
    
    def checkMediatorInstanceIsRunning() = {
      for {
        instance <- mediatorOperations.mediatorInstance(vsa)
        _ <- if (instance.state == InstanceState.running) FSuccess() else Future.failed(HaDegradedStatusException(s"Mediator instance in state '${instance.state}'"))	
      } yield Success()
    }
    
    def checkMediatorStatus() = {
      for {
        instance <- mediatorOperations.mediatorInstance(vsa)
        // Any non-fatal error in the HTTP call to the mediator is replaced by a degraded
        // exception. An unreachable mediator therefore yields DEGRADED rather than reaching the
        // connection handling in calculate.
        status <- mediatorClient.describeMediatorStatus(MediatorConnectionInfo(instance.privateIpAddress)).recoverWith {
          				case NonFatal(e) => Future.failed(HaDegradedStatusException("Failed to establish HTTP connection to the mediator"))
        			}
        _ <- if (status.code != MediatorStatusCode.SYSTEM_UP) {
          		logger.info(s"Mediator reported an error status: status code: ${status.code}, status message: ${status.message}")
          		Future.failed(HaDegradedStatusException(MediatorStatusMessages.message(status.code)))
        		} else FSuccess()
      } yield Success()
    }

    def checkNodesTakeoverPossible() = {
      for {
        resp <- zapiClient.describeClusterFailover(vsa.zapiCredentials)
          		// Only entries that report takeover info are judged, and the get calls rely on the
          		// isDefined test in this same predicate.
          		infoO = resp.storageFailoverInfos.find(info => info.takeoverInfo.isDefined && !info.takeoverInfo.get.takeoverPossible)
          		_ <- infoO.fold(FSuccess())(i => Future.failed(HaDegradedStatusException(s"Takeover by node ${i.node.name} is not possible because: ${i.takeoverInfo.get.takeoverNotPossibleReason}")))
      } yield Success()
    }
    
    def checkNodesConnected() = {
      for {
        info <- zapiClient.describeClusterFailover(vsa.zapiCredentials)
        // Every node must report the failover state connected, and the first node that does not is
        // named together with its state description.
        _ <- info.storageFailoverInfos.find(_.node.state != connected)
          	.fold(FSuccess()) { n =>
          		Future.failed(HaDegradedStatusException(s"Node ${n.node.name} should be in failover state 'connected', but is in state '${n.node.state}' (${n.node.stateDescription})"))
          	}
      } yield Success()
    }

    def checkAggregatesMirrored() = {
      for {
        aggregates <- zapiClient.describeAggregates(vsa.zapiCredentials)
        // Only online aggregates are checked, so an offline unmirrored aggregate does not degrade
        // the cluster.
        _ <- aggregates.find(aggr => aggr.state == "online" && !aggr.mirrored)
          	.fold(FSuccess())(aggr => Future.failed(HaDegradedStatusException(s"Aggregate ${aggr.name} is not mirrored")))
      } yield Success()
    }
    
    // The checks run one after another, and the first failed future skips the rest. The order
    // therefore decides which reason is reported. For example, two unhealthy nodes stop at FAILED
    // before any instance or mediator call is made.
    val statusF = for {
      _ <- checkNodesHealthy()
      _ <- checkNodesInstancesAreRunning()
      _ <- checkMediatorInstanceIsRunning()
      _ <- checkMediatorStatus()
      _ <- checkNodesTakeoverPossible()
      _ <- checkNodesConnected()
      _ <- checkAggregatesMirrored()
    } yield WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)
    
    // Only the two HA exceptions are recovered here. ZAPI authentication or connection errors
    // leave the future failed and are handled in calculate.
    statusF recover {
      case HaDegradedStatusException(reason) => 
        logger.warn(s"Calculated DEGRADED status with reason: $reason")
        WorkingEnvironmentStatusExtended(DEGRADED, "HA cluster is not highly available", extendedFailureReason = Some(reason))
      case HaFailedStatusException(reason) => 
        logger.warn(s"Calculated FAILED status with reason: $reason")
        WorkingEnvironmentStatusExtended(FAILED, reason, extendedFailureReason = Some(reason))
    }
  }

  def calculate(workingEnvironment: VsaWorkingEnvironment) = {
    val statusF = calcClusterStatus(workingEnvironment) recover {
          case HaDegradedStatusException(reason) => 
          	logger.warn(s"Calculated DEGRADED status with reason: $reason")
          	WorkingEnvironmentStatusExtended(DEGRADED, "HA cluster is not highly available", extendedFailureReason = Some(reason))
        }

    // Remaining failures become FAILED results. Bad ONTAP credentials and lost connections get
    // their own failure causes, and any other non-fatal error keeps its message. The returned
    // future therefore fails only on fatal errors.
    statusF recoverWith {
      case e: SimplicatorAuthenticationException =>
        Future.successful(new WorkingEnvironmentStatusExtended(FAILED,
          "Cloud Manager cannot communicate with ONTAP Cloud because the password defined " +
            "in Cloud Manager is incorrect", FailureCauses.invalidOntapCredentials))
      case e: SimplicatorConnectionException =>
        Future.successful(new WorkingEnvironmentStatusExtended(FAILED,
          s"Unable to calculate working environment status. ${e.getMessage}", FailureCauses.noCloudProviderConnection))
      case NonFatal(e) =>
        Future.successful(new WorkingEnvironmentStatusExtended(FAILED, e.getMessage))
    }
  }
}

class AwsHaCloudStatusCalculator(vsa: VsaWorkingEnvironment) extends VsaCloudStatusCalculator(vsa) {

  /**
   * Instance states are fetched concurrently with Future.traverse, and one failed lookup fails the
   * whole result. For example, stopped plus running is neither all stopped, all running nor all
   * terminated or missing, so it yields DEGRADED. Terminated plus not-found yields FAILED. An
   * empty stack is handed to computeStatusForNotFoundInstance.
   */
  override def statusOfStackInstances(stackInstances: Seq[Instance]) = {
    if (stackInstances.isEmpty) {
      computeStatusForNotFoundInstance(vsa.awsCredentials)
    } else {
      for {
        statuses <- Future.traverse(stackInstances) { s => awsClient.describeInstanceStatus(vsa.awsCredentials, vsa.region, s.instanceId) }
      } yield {
        if (statuses.forall(_.status == InstanceState.stopped)) WorkingEnvironmentStatusExtended(OFF)
        else if (statuses.forall(_.status == InstanceState.running)) WorkingEnvironmentStatusExtended(ON)
        else if (statuses.forall(is => is.status == InstanceState.terminated || is.status == InstanceState.`not-found`)) WorkingEnvironmentStatusExtended(FAILED)
        else WorkingEnvironmentStatusExtended(DEGRADED)
      }
    }
  }
}
