/*
 * Finishes an AWS HA working environment that was launched with private IPs for its NAS
 * interfaces, by overriding the HA configuration step of AwsHaCreateFlowExecutor. It builds the
 * data and cluster-management LIFs through zapiClient, then sets cluster networking MTU, waits for
 * the cluster to report ON, and backs up the mediator. Every step is chained on the previous
 * Future, so the steps run strictly in order and the first failure skips the rest.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor._
import com.soltevo.oncloud.workingenvironment.model._

import scala.concurrent.Future
import com.soltevo.oncloud.workingenvironment.execution.vsa.AwsHaCreateFlowExecutor.HaNetworkInfo

class AwsHaPrivateIpsCreateFlowExecutor(
                                        override val workingEnvironment: VsaWorkingEnvironment,
                                        override val request: CreateAwsHaWorkingEnvironmentRequest,
                                        override val ontapEncryption: Option[OntapEncryptionInfo])
  extends AwsHaCreateFlowExecutor(workingEnvironment, request, ontapEncryption) {

  /**
   * Takes the node network details from haNetworkNodeInfo; createStackOutput is not read here.
   */
  override def configureHa(haNetworkNodeInfo: HaNetworkInfo, createStackOutput: CreateStackOutput): Future[String] = {

    // this method assumes that the stack was created with private IPs for the NAS LIFs,
    // which also means that the data LIFs are created here.
    def createPrivateIpLifs(): Future[String] =
      for {
        _ <- zapiClient.createLif(haNetworkNodeInfo.nodeManagementPrimaryCredentials,
          CreateLifRequest(svmName, s"${svmName}_data_lif1", LifRole.data,
            haNetworkNodeInfo.node1NetworkInfo.nodeName,
            haNetworkNodeInfo.node1NetworkInfo.nasAddressAndPort.port,
            haNetworkNodeInfo.node1NetworkInfo.nasAddressAndPort.privateAddress, haNetworkNodeInfo.node1NetworkInfo.subnetDetails.netmask, None,
            Seq(Protocol.cifs, Protocol.nfs), None, dnsUpdate = true))
        _ <- zapiClient.createLif(haNetworkNodeInfo.nodeManagementPrimaryCredentials,
          CreateLifRequest(svmName, s"${svmName}_data_lif2", LifRole.data,
            haNetworkNodeInfo.node2NetworkInfo.nodeName,
            haNetworkNodeInfo.node2NetworkInfo.nasAddressAndPort.port,
            haNetworkNodeInfo.node2NetworkInfo.nasAddressAndPort.privateAddress, haNetworkNodeInfo.node2NetworkInfo.subnetDetails.netmask, None,
            Seq(Protocol.cifs, Protocol.nfs), None, dnsUpdate = true))
        // Unlike the data LIFs, this is created under weName rather than svmName, always on node
        // 1, and with no protocols.
        _ <- zapiClient.createLif(haNetworkNodeInfo.nodeManagementPrimaryCredentials,
          CreateLifRequest(weName, "cluster-mgmt", LifRole.cluster_mgmt,
            haNetworkNodeInfo.node1NetworkInfo.nodeName,
            haNetworkNodeInfo.node1NetworkInfo.clusterManagementAddressAndPort.get.port,
            haNetworkNodeInfo.node1NetworkInfo.clusterManagementAddressAndPort.get.privateAddress, haNetworkNodeInfo.node1NetworkInfo.subnetDetails.netmask, None,
            Seq(), None, dnsUpdate = true))
      } yield Success()

    for {
      _ <- createPrivateIpLifs()
      _ <- setClusterNetworkingMtu(haNetworkNodeInfo)
      // Polls the computed cluster status until it equals ON, retrying on the
      // CLUSTER_MONITOR_RETRIES delays, and fails with the timeout exception if it never does.
      _ <- Workflow.monitorTrue(
        awsHaClusterStatusCalculator.calculate(workingEnvironment).map(_.status).map(_ == WorkingEnvironmentStatus.ON),
        retries = CLUSTER_MONITOR_RETRIES,
        failure = new RuntimeException("Timeout reached while waiting for working environment to be in status 'ON'"))
      // Runs only after the cluster is ON.
      _ <- mediatorOperations.backupMediator(workingEnvironment)
    } yield Success()
  }
}
