/*
 * Builds the describe response of an HA pair on AWS: what the single-node executor gathers, for
 * the two node instances of the pair's stack, plus the HA part. That part asks the mediator (its
 * own instance) for its version and status, lists the route tables that point at the pair's
 * floating addresses, names the mediator versions newer than the running one that the config
 * service offers, and reads the pair's failover mode. A node that has taken over its partner is
 * reported in takeover.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.config.metadata.ha.MediatorMetadataVersion
import com.soltevo.oncloud.config.metadata.ha.MediatorMetadataVersion.MediatorMetadataVersionOrdering
import com.soltevo.oncloud.flow.executor.AwsDescribeFlowExecutor
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.operations.volumes.strategies.{AwsHaCapacityHelper, ProviderCapacityHelper}
import com.soltevo.oncloud.operations.workingenvironments.AwsHaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.vsa.{HaProperties, MediatorStatus, MediatorVersionInfo, OntapClusterProperties}
import com.soltevo.oncloud.simplicator.client.mediator.Messages.MediatorConnectionInfo
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterFailoverState, ClusterTakeoverState}
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future

class AwsHaDescribeFlowExecutor(override val vsa: VsaWorkingEnvironment) extends AwsDescribeFlowExecutor(vsa) with MediatorClient {

  override val providerCapacityHelper: ProviderCapacityHelper = new AwsHaCapacityHelper

  lazy val mediatorOperations = new MediatorOperations
  lazy val haOperations = new AwsHaWorkingEnvironmentOperations
  lazy val configClient = new ConfigClient

  override def haProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[HaProperties] =
    weStatusFuture.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        for {
          mediator <- mediatorOperations.mediatorInstance(vsa)
          info = MediatorConnectionInfo(mediator.privateIpAddress)
          version <- mediatorClient.describeMediatorVersion(info)
          status <- mediatorClient.describeMediatorStatus(info)
          floatingIps <- haOperations.floatingIps(vsa)
          routeTables <- haOperations.currentRouteTables(vsa, floatingIps)
          versions <- configClient.mediatorVersions()
          failoverMode <- haOperations.failoverMode(vsa)
        } yield HaProperties(
          MediatorVersionInfo(version.version, version.description, version.state),
          MediatorStatus(status.code, status.message),
          routeTables,
          versions.filter(candidate => isNewer(candidate.mediatorVersion, version.version)).sortBy(_.timeStamp),
          failoverMode)
      case _ => Future.successful(HaProperties.empty)
    }

  /**
   * Mediator versions (e.g. 1.1.0X2_1) compared as the config service orders them.
   */
  private def isNewer(candidate: String, current: String): Boolean =
    MediatorMetadataVersionOrdering.gt(MediatorMetadataVersion.parse(candidate), MediatorMetadataVersion.parse(current))

  override def ontapClusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[OntapClusterProperties] =
    super.ontapClusterProperties(fields, extendedStatusF).flatMap { properties =>
      if (properties.nodes.isEmpty) Future.successful(properties)
      else zapiClient.describeClusterFailover(vsa.zapiCredentials).map { failover =>
        properties.copy(nodes = properties.nodes.map(node => node.copy(inTakeover = failover.storageFailoverInfos.exists(info =>
          info.node.name == node.name && (info.node.state == ClusterFailoverState.in_takeover || info.takeoverInfo.exists(_.state == ClusterTakeoverState.in_takeover))))))
      }.recover { case _: Exception => properties }
    }
}
