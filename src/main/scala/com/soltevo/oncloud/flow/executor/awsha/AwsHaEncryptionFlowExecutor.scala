/*
 * Sets up the key manager for an HA working environment on AWS and picks the name for its client
 * certificate. Both paths start by fetching the working environment's stack. Node names come from
 * nodeOperations, while each node's management address and subnet come from the stack's outputs
 * and parameters. For each node, awsModule looks up the subnet's CIDR, which is passed to
 * zapiClient with the address and the key manager port. A missing stack value fails the returned
 * Future with ResourceNotFoundException.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.vsa.OperationsData.AddressAndPort
import com.soltevo.oncloud.flow.executor.BaseEncryptionFlowExecutor
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.modules.operations.aws._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentialsWithRegion, Stack}
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AwsHaEncryptionFlowExecutor(vsa: VsaWorkingEnvironment)
  extends BaseEncryptionFlowExecutor(vsa) {

  /**
   * Built on first use, which only setupKeyManager triggers.
   */
  lazy val nodeOperations = new NodeOperations()
  val awsModule = AwsModule()(actorSystem)

  // Sets up the key manager on both HA nodes, node 1 first, then node 2
  override def setupKeyManager(): Future[String] = {
    awsClient.vsaStack(vsa.awsCredentials, vsa.region, vsa.stackId) flatMap { stack =>
      for {
        (node1Name, node2Name) <- nodeOperations.haNodeNames(vsa.zapiCredentials, vsa.awsCredentials, vsa.region, stack.id)
        kmPort <- keyManagerPort
        // Node 2 starts only after node 1's setup succeeds, so a failure on node 1 skips node 2.
        _ <- setupKeyManagerPerNode(1, node1Name, stack, kmPort)
        _ <- setupKeyManagerPerNode(2, node2Name, stack, kmPort)
      } yield Success
    }
  }

  override def clientCertificateCommonName(): Future[String] = {
    awsClient.vsaStack(vsa.awsCredentials, vsa.region, vsa.stackId) map { s =>
      // The common name is node 1's instance ID, read from the stack outputs.
      val node1InstanceId = s.outputs.getOrElse("Node1InstanceID", throw new ResourceNotFoundException(s"Unable to retrieve Node1InstanceID for working environment ${vsa.name}"))
      (s, node1InstanceId)
    } map { p =>
      val (stack, node1InstanceId) = p
      node1InstanceId
    }
  }

  private def setupKeyManagerPerNode(nodeIndex: Int, nodeName: String, stack: Stack, kmPort: String) : Future[String] = {
    // The output key names differ in shape between the nodes, so each is spelled out; any index
    // other than 1 reads node 2's key.
    val nodeMgmtOutputParam = if (nodeIndex == 1) {
      "Node1NodeMgmtNetworkPrimaryIPAddress"
    } else {
      "Node2NodeMgmtPrimaryIPAddress"
    }
    val nodeMgmt = stack.outputs.getOrElse(nodeMgmtOutputParam, throw new ResourceNotFoundException(s"Unable to retrieve $nodeMgmtOutputParam for working environment ${vsa.name}"))
    // The parameter name is built from the index; for example, index 2 looks up "Node2Subnet".
    val subnetId = stack.parameter(s"Node${nodeIndex}Subnet").getOrElse(throw new ResourceNotFoundException(s"Unable to retrieve Node${nodeIndex}Subnet stack parameter for working environment ${vsa.name}"))
    awsModule.awsOperations.cidrBlock(AwsCredentialsWithRegion(vsa.awsCredentials, vsa.region), subnetId) flatMap { subnetCidr =>
      // The ZAPI response is discarded, and the Future completes with Success once the call
      // finishes.
      zapiClient.setupKeyManager(vsa.zapiCredentials, setupKeyManagerRequest(AddressAndPort(nodeMgmt, "e0a"), subnetCidr, kmPort, Some(nodeName))) map { _ =>
        Success
      }
    }
  }
}
