/*
 * Builds REST responses that describe AWS VPCs from lookups made through the AWS client. A single
 * VPC is fetched by id with explicit credentials and region. Listing all VPCs uses the current
 * user's stored credentials and joins each VPC with the subnets and security groups that carry its
 * id. The companion object holds the pure mapping from client messages to response types.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.rest.aws._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{SecurityGroup, Subnet, Vpc, _}

import scala.concurrent.Future

/**
 * Implementation for Vpc related operations
 **/
class VpcOperations extends AwsClient with DaoFactory{

  def vpc(awsCredentials: AwsCredentialsWithRegion, vpcId: String): Future[VpcBasicResponse] = {

    // When the lookup returns no VPC, the returned Future fails with ResourceNotFoundException
    // instead of completing empty.
    awsClient.describeVpcById(awsCredentials.credentials, awsCredentials.region, vpcId).map(_.fold(throw new ResourceNotFoundException(s"Vpc $vpcId is not found"))(createVpcResponse))

  }

  import VpcOperations._

  def vpcs(region: String): Future[Seq[VpcExtendedResponse]] = {
    val awsCredentials = makeUserDao().currentUser.awsCredentials
    val vpcsF = awsClient.describeVpcs(awsCredentials, region)
    val subnetsF = awsClient.describeSubnets(awsCredentials, region)
    val securityGroupsF = awsClient.describeSecurityGroups(awsCredentials, region)

    // All requests are started up front and combined afterwards
    val identityDataF = awsClient.describeIdentityData()
    // The combined Future fails if any one of these lookups fails, so no partial list is returned.
    for {
      vpcs <- vpcsF
      subnets <- subnetsF
      securityGroups <- securityGroupsF
      identityData <- identityDataF
    } yield
      // Each VPC is matched to its own subnets and groups by vpcId.
      vpcs map toExtendedVpcResponse(subnets, securityGroups)
  }

  private def createVpcResponse(vpc: Vpc) = VpcBasicResponse(vpc.vpcId, vpc.state.toString, vpc.cidrBlock, convert(vpc.tags), vpc.default)

}

object VpcOperations {

  /**
   * Sent unchanged in every subnet response.
   */
  val MIN_REQUIRED_IPS = 8

  /**
   * Tag keys are unique, so each key yields one entry.
   */
  def convert(tags: Map[String, String]): Seq[VpcTagResponse] = tags.map(tag => VpcTagResponse(tag._1,tag._2)).toSeq

  def toExtendedVpcResponse(subnets: Seq[Subnet], securityGroups: Seq[SecurityGroup])(vpc: Vpc): VpcExtendedResponse = {
    val subnetsByVpc: Map[String, Seq[Subnet]] = subnets.groupBy(_.vpcId)
    val securityGroupsByVpc: Map[String, Seq[SecurityGroup]] = securityGroups
      // Drop security groups without vpc
      .filter(_.vpcId.isDefined)
      .groupBy(_.vpcId.get)

    // A VPC with no matching subnets or groups gets empty lists.
    VpcExtendedResponse(vpc.vpcId, vpc.state.toString, vpc.cidrBlock, convert(vpc.tags), vpc.default,
      subnetsByVpc.getOrElse(vpc.vpcId, Seq())
        // NOTE: Do not report pending Subnets
        .filter(_.state == SubnetState.available).map(createSubnetResponse),
      securityGroupsByVpc.getOrElse(vpc.vpcId, Seq()).map(createSecurityGroupResponse),
      vpc.tenancy.toString
    )
  }

  private def createSecurityGroupResponse(securityGroup: SecurityGroup) = SecurityGroupResponse(securityGroup.securityGroupId, securityGroup.description, securityGroup.name)

  /**
   * The subnet's "Name" tag becomes an optional name, which is None when the tag is absent.
   */
  private def createSubnetResponse(subnet: Subnet) = SubnetResponse(subnet.subnetId, subnet.cidrBlock, subnet.tags.get("Name"), subnet.availabilityZone, subnet.availableIps, MIN_REQUIRED_IPS)

}
