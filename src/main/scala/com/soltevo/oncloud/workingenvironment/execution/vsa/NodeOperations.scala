/*
 * Resolves the two nodes of an HA working environment by joining stack outputs with cluster data.
 * Stack outputs give each node's instance id and cluster network IP, and the LIF list maps those
 * IPs to node names. haNodeNames is the shared step that haClusterNodes and haNodeNameByNodeIndex
 * build on, and haNodes pairs the instances with the cluster nodes. Every method returns a Future,
 * and a missing output or an unknown index fails that Future with an exception.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.simplicator.client.aws.{Messages => aws}
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => zapi}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

class NodeOperations extends ZapiClient with AwsClient {
  def haNodeNameByNodeIndex(index: Int, zapiCredentials: zapi.ZapiCredentials, awsCredentials: aws.AwsCredentials, region: String, stackId: String): Future[String] = {
    haNodeNames(zapiCredentials, awsCredentials, region, stackId).map {
      case (nodeName1, nodeName2) =>
        index match {
          case 1 => nodeName1
          case 2 => nodeName2
          // Only indexes 1 and 2 are accepted; for example, index 3 fails the Future with
          // ResourceNotFoundException. An empty name from an unmatched LIF is returned as is.
          case _ => throw new ResourceNotFoundException(s"Node $index not found")
        }
    }
  }

  /**
   * The instance lookup finishes before the cluster node lookup starts, and items are paired by
   * position. Both lists must hold two elements, or head and tail.head throw and the Future fails.
   */
  def haNodes(we: VsaWorkingEnvironment): Future[Seq[HaNode]] = for {
    haAwsInstances <- haAwsInstances(we)
    haClusterNodes <- haClusterNodes(we)
  } yield Seq(
    HaNode(instance = haAwsInstances.head, clusterNode = haClusterNodes.head),
    HaNode(instance = haAwsInstances.tail.head, clusterNode = haClusterNodes.tail.head)
  )

  // Picks the stack's instances whose ids are given by the Node1InstanceID / Node2InstanceID outputs
  def haAwsInstances(we: VsaWorkingEnvironment): Future[Seq[aws.Instance]] = for {
    stack <- awsClient vsaStack(we.awsCredentials, we.region, we.stackId)
    instances <- awsClient instancesByStackId(we.awsCredentials, we.region, we.stackId)

    instanceId1 = stack.outputs.getOrElse("Node1InstanceID", throw new RuntimeException(s"Node1InstanceID output parameter not found in stack with id ${we.stackId}"))
    instanceId2 = stack.outputs.getOrElse("Node2InstanceID", throw new RuntimeException(s"Node2InstanceID output parameter not found in stack with id ${we.stackId}"))
    instance1 = instances.find(_.instanceId == instanceId1)
    // Ids not found among the stack's instances are dropped by flatten, so the result holds zero
    // to two instances, node 1 first.
    instance2 = instances.find(_.instanceId == instanceId2)
  } yield Seq(instance1, instance2).flatten

  // Picks the cluster nodes whose names match the HA node names
  def haClusterNodes(we: VsaWorkingEnvironment): Future[Seq[zapi.ClusterNode]] = for {
    nodes <- zapiClient describeNodes we.zapiCredentials
    // This reloads the stack and the LIFs. A name is "" when no LIF matched, and "" matches no
    // node, so that node is dropped.
    haNodeNames <- haNodeNames(we.zapiCredentials, we.awsCredentials, we.region, we.stackId)
    node1 = nodes.find(_.nodeName == haNodeNames._1)
    node2 = nodes.find(_.nodeName == haNodeNames._2)
  } yield Seq(node1, node2).flatten

  def haNodeNames(zapiCredentials: zapi.ZapiCredentials, awsCredentials: aws.AwsCredentials, region: String, stackId: String): Future[(String, String)] = {

    val outputParamNameNode1 = "Node1ClusterNetworkPrimaryIPAddress"
    val outputParamNameNode2 = "Node2ClusterNetworkPrimaryIPAddress"
    for {
      stack <- awsClient.vsaStack(awsCredentials, region, stackId)

      clusterLifIp1 = stack.outputs.getOrElse(outputParamNameNode1, throw new ResourceNotFoundException(s"Output key $outputParamNameNode1 not found in stack $stackId"))
      clusterLifIp2 = stack.outputs.getOrElse(outputParamNameNode2, throw new ResourceNotFoundException(s"Output key $outputParamNameNode2 not found in stack $stackId"))

      lifs <- zapiClient describeLifs zapiCredentials
      // The lookup matches the exact address; when nothing matches, it yields "" instead of
      // failing.
      nodeName1 = lifs.find(_.address == clusterLifIp1).map(_.node).getOrElse("")
      nodeName2 = lifs.find(_.address == clusterLifIp2).map(_.node).getOrElse("")

    } yield (nodeName1, nodeName2)
  }

  /**
   * The "first" node is whichever node describeNodes lists first; an empty list fails with
   * ResourceNotFoundException.
   */
  def firstNode(zapiCredentials: zapi.ZapiCredentials): Future[zapi.ClusterNode] =
    zapiClient.describeNodes(zapiCredentials)
      .map(_.headOption)
      .map(_.getOrElse(throw new ResourceNotFoundException("No nodes found")))

  def virtualMachineAccountIdInfo(zapiCredentials: zapi.ZapiCredentials): Future[zapi.VirtualMachineInstanceInfo] =
    for {
      node <- firstNode(zapiCredentials)
      // The account-id info is queried by the first node's name.
      info <- zapiClient describeVirtualMachineAccountIdInfo(zapiCredentials, node.nodeName)
    } yield info

}

object NodeOperations {
  case class HaNode(instance: aws.Instance, clusterNode: zapi.ClusterNode)
}
