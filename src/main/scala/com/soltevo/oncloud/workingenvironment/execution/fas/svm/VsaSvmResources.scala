/*
 * SVM resource lookups and setup over ZAPI for VSA systems. Aggregate lookup lists the cluster's
 * aggregates and picks the default data aggregate by name. VLAN search always fails, and user
 * creation is a no-op. LIF creation derives a netmask from the CIDR, then starts an iSCSI data LIF
 * and a general data LIF at the same time and waits for both.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.operations.aggregates.VsaAggregateOperations
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.execution.fas.model.Model._
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.{ExecutionContext, Future}

class VsaSvmResources(val zapiClient: ZapiProtocol)
                     (implicit val ec: ExecutionContext, val actorSystem: ActorSystem)
  extends SvmResources {

  /**
   * The result depends only on the aggregate name matching DEFAULT_DATA_AGGR. If no aggregate has
   * that name, the returned future fails with IllegalStateException.
   */
  def findAggregate(credentials: ZapiCredentials, requiredCapacity: Capacity): Future[Aggregate] = {
    zapiClient.describeAggregates(credentials).map { aggregates =>
      aggregates.find(_.name == VsaAggregateOperations.DEFAULT_DATA_AGGR) getOrElse
        (throw new IllegalStateException(s"Could not find aggregate ${VsaAggregateOperations.DEFAULT_DATA_AGGR}"))
    }
  }

  /**
   * Always returns a failed future, so any caller that chains on it fails too.
   */
  def findVlan(credentials: ZapiCredentials, vlanId: Int): Future[VlanPort] =
    Future.failed(new UnsupportedOperationException("I should never search for a vlan in VSA"))

  /**
   * Completes at once with an empty string and sends no ZAPI request.
   */
  override def createSvmUsers(clusterCredentials: ZapiCredentials, svmCredentials: SvmCredentials, svmName: String): Future[String] =
    Future.successful("")

  // Create 2 LIFs:
  // - iscsi data LIF for iscsi communication.
  // - data LIF
  override def createLifs(credentials: ZapiCredentials, svmName: String, vlanConfig: VlanPort, networkConfig: NetworkConfig): Future[String] = {

    val netmask: String = new SubnetUtils(networkConfig.cidr).getInfo.getNetmask
    // Create iscsi data LIF for iscsi communication
    val iscsiLifFuture = createLif(credentials,
      CreateLifRequest(svmName, "iscsi", LifRole.data, "localhost", vlanConfig.port,
        networkConfig.svmMgmtIp, netmask, None, Seq(Protocol.iscsi)), svmName)

    // Create the data LIF
    val dataLifFuture = createDataLif(credentials, svmName, vlanConfig, networkConfig, netmask)

    // Both futures were created above, so the two LIF requests run concurrently. The iSCSI result
    // is discarded, and the data LIF's string becomes the result. If either request fails, the
    // whole future fails.
    for {
      k <- iscsiLifFuture
      routingGroupName <- dataLifFuture
    } yield routingGroupName
  }
}
