/*
 * Drives one node of an HA pair through shutdown, startup or reboot, using ZAPI calls for the
 * cluster and AWS calls for the node's instance. Each public method chains futures in strict order
 * and yields the Success constant only after its checks pass. The two private checks each hand a
 * boolean-producing ZAPI query to monitorTrue together with the exception used on failure. The
 * giveback check reads its aggregate retry limit from configuration first.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations}
import com.soltevo.oncloud.simplicator.client.Workflow._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import scala.concurrent.Future
import scala.util.Failure
import scala.util.control.NonFatal

class NonDisruptiveHaUpdateExecutor(we: VsaWorkingEnvironment) extends ZapiClient with AwsClient {
  lazy val instanceUtils = new AwsInstanceOperations()
  lazy val configDao = new ConfigDao(actorSystem)

  /**
   * The instance is started first, and the aggregate and failover checks run only after that start
   * future completes.
   */
  def startUpWithGiveback(node: HaNode): Future[String] = {
    instanceUtils.startAmazonInstance(we.awsCredentials, we.region, node.instance.instanceId) flatMap { _ =>
      verifyClusterStatusIsHa() map { _ => Success }
    }
  }

  def shutDownWithTakeover(node: HaNode): Future[String] = {
    // Takeover is verified before the instance stop is monitored, so a stopped instance is only
    // reported after its partner has taken over.
    zapiClient.shutdownNode(we.zapiCredentials,
      ShutdownNodeRequest(node.clusterNode.nodeName, false)) flatMap { _ =>

      verifyNodeInTakeover() flatMap {_ =>
        instanceUtils.monitorInstanceStopping(we.awsCredentials, we.region, node.instance.instanceId) map { _ =>
          Success
        }
      }
    }
  }

  def rebootWithTakeover(node: HaNode): Future[String] = {
    def nodeTakeover(enableVersioMismatch: Boolean) =
      zapiClient.nodeTakeover(we.zapiCredentials, NodeTakeoverRequest(node.clusterNode.nodeName, enableVersioMismatch))

    // if the takeover with version mismatch fails, try again without it
    nodeTakeover(enableVersioMismatch = true) recoverWith {
      case NonFatal(ex) =>
        nodeTakeover(enableVersioMismatch = false)
    } flatMap { _ =>
      // The reboot path runs the same takeover check and then the full giveback check.
      verifyNodeInTakeover() flatMap { _ =>
        verifyClusterStatusIsHa() map { _ => Success }
      }
    }
  }

  private def verifyNodeInTakeover(): Future[Boolean] = {
    monitorTrue(
      zapiClient.describeClusterFailover(we.zapiCredentials) map {
        // Exists on an empty failover list gives false, so a missing report never counts as being
        // in takeover.
        _.storageFailoverInfos exists {
          _.takeoverInfo exists {
            _.state == ClusterTakeoverState.in_takeover
          }
        }
      },
      failure = new RuntimeException("The node takeover was not completed successfully")
    )
  }

  private def verifyClusterStatusIsHa(): Future[String] = {
    // The configured retry limit applies only to the aggregate resync check; the connected check
    // passes no retries.
    configDao.getInt(ConfigPaths.AGGRS_RESYNC_MAX_RETRIES).flatMap { aggrResyncMaxRetries =>
      monitorTrue(
        zapiClient.describeAggregates(we.zapiCredentials) map { aggrs =>
          aggrs.forall {
            // A missing raidStatus fails the check, but an empty aggregate list passes at once.
            _.raidStatus.map(_.trim).contains("mirrored")
          }
        },
        retries = aggrResyncMaxRetries,
        failure = new RuntimeException("Timeout for aggregate resync operation")
      ) flatMap { _ =>
        monitorTrue(
          zapiClient.describeClusterFailover(we.zapiCredentials) map {
            // Forall also passes when no failover infos are returned.
            _.storageFailoverInfos forall {
              _.node.state == ClusterFailoverState.connected
            }
          },
          failure = new RuntimeException("The node giveback was not completed successfully")
        ) map { _ => Success }
      }
    } andThen {
      // on failure, query the aggregate giveback status as a side effect
      case Failure(_) =>
        // AndThen keeps the original failure as the result, and the recover stops this query's own
        // error from surfacing.
        zapiClient.describeAggregateGivebackStatus(we.zapiCredentials) recover { case _ => Success }
    }
  }
}
