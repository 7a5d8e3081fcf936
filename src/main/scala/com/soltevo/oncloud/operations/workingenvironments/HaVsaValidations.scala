/*
 * Validates the high-availability parts of a working-environment creation request against AWS,
 * overriding the VsaValidations checks. Each check returns a Future[String] that completes with
 * the success value or fails with BadRequestException. The IP check adds up the node and mediator
 * needs for each subnet and runs the inherited per-subnet check on every subnet concurrently. The
 * other checks read haParameters and look up the named key pair or IAM role through awsClient.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials

import scala.concurrent.Future

object HaVsaValidations {

  /**
   * The number of free addresses each node subnet needs; the amounts are added together when
   * subnets are shared.
   */
  val REQUIRED_IPS_FOR_NODE_SUBNET = 7
  val REQUIRED_IPS_FOR_MEDIATOR_SUBNET = 1
}

class HaVsaValidations extends VsaValidations {
  override def verifyEnoughAvailableIpsExist(request: CreateVSAWorkingEnvironmentRequest,
                                             credentials: AwsCredentials): Future[String] = {
    val haParams = request.haParamsSafe
    val requiredIPsPerSubnet = List(
      haParams.node1SubnetId -> HaVsaValidations.REQUIRED_IPS_FOR_NODE_SUBNET,
      haParams.node2SubnetId -> HaVsaValidations.REQUIRED_IPS_FOR_NODE_SUBNET,
      haParams.mediatorSubnetId -> HaVsaValidations.REQUIRED_IPS_FOR_MEDIATOR_SUBNET
    )
    // Subnets may be shared between nodes, so sum the requirements per subnet
    val totalRequiredIpsPerSubnet: Map[String, Int] = requiredIPsPerSubnet.groupBy(_._1).mapValues(_.map(_._2).sum)
    // Example: node1 and node2 in subnet A and the mediator in B gives A -> 14 and B -> 1, so two
    // lookups run. If any lookup fails, the whole result fails.
    Future.traverse(totalRequiredIpsPerSubnet) {
      case (subnetId, requiredIps) => verifyEnoughAvailableIpsExist(credentials, request.region, subnetId, requiredIps)
    } map { _ => Success }
  }

  override def verifyDifferentFloatingIPs(request: CreateVSAWorkingEnvironmentRequest): Future[String] = {
    // If haParameters is missing, this throws before any Future exists, so the caller gets the
    // exception directly.
    val params = request.haParameters.getOrElse(throw new RuntimeException("Missing HA parameters"))
    val dataFIP = params.dataFloatingIP
    val clusterFIP = params.clusterFloatingIP
    if (dataFIP == clusterFIP) {
      Future.failed(new BadRequestException("Data Floating IP and Cluster Floating IP must be different"))
    } else FSuccess
  }

  override def verifyKeyPairExists(request: CreateVSAWorkingEnvironmentRequest,
                                   credentials: AwsCredentials,
                                   region: String): Future[String] = {
    val params = request.haParameters.getOrElse(throw new RuntimeException("Missing HA parameters"))
    awsClient.describeKeyPairs(credentials, region) map {
      // Only the mediator key pair name is checked. If no key pair matches, the returned Future
      // fails.
      _.find(_.name == params.mediatorKeyPairName)
        .fold(throw new BadRequestException(s"KeyPair ${params.mediatorKeyPairName} does not exist"))(_ => Success)
    }
  }

  override def verifyIamRoleExists(request: CreateVSAWorkingEnvironmentRequest, credentials: AwsCredentials): Future[String] = {
    val params = request.haParameters.getOrElse(throw new RuntimeException("Missing HA parameters"))
    awsClient.describeIamRoles(credentials) map {
      // Each entry that comes back is compared directly with iamRoleName.
      _.find(_ == params.iamRoleName)
        .fold(throw new BadRequestException(s"IAM role with name ${params.iamRoleName} does not exist"))(_ => Success)
    }
  }

}
