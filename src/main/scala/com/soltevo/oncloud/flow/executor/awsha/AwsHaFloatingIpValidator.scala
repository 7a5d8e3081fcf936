/*
 * Checks whether three floating IPs and a set of route tables can be used for an AWS HA working
 * environment, and reports the outcome as a validation response. The validate method runs its
 * checks one after another in a Future for-comprehension, so the first failing check stops the
 * rest. Some checks return a failed Future, while others throw a BadRequestException inside a map
 * or flatMap, which also fails the Future. The companion object turns BadRequestException failures
 * into a negative response carrying the message.
 */
package com.soltevo.oncloud.flow.executor.awsha

import org.apache.commons.net.util.SubnetUtils

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.rest.ha.AwsHaFloatingIpValidationResponse
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.IpAddress
import com.soltevo.oncloud.rest.validation.PatternValidators.unpimpIpAddress
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Messages.RouteTable

import scala.concurrent.Future

class AwsHaFloatingIpValidator(awsCredentials: AwsCredentials, data: AwsHaFloatingIpValidationData) extends AwsClient {
  def validate() = {
    for {
      // floatingIps is a Set, so duplicate addresses are already merged and lower the size below
      // 3.
      _ <- if (data.floatingIps.size != 3) Future.failed(new BadRequestException("3 unique Floating IPs are required")) else FSuccess
      _ <- if (data.routeTablesIds.isEmpty) Future.failed(new BadRequestException("At least one route table is required")) else FSuccess
      vpc <- awsClient.describeVpcById(awsCredentials, data.region, data.vpcId).map { vpcOption =>
        vpcOption.getOrElse(throw new BadRequestException(s"VPC with id ${data.vpcId} does not exist"))
      }
      // Every requested route table id must belong to the VPC. The full VPC list is kept for the
      // uniqueness check at the end.
      allRouteTables <- awsClient.describeRouteTablesByVpc(awsCredentials, data.region, data.vpcId).map { vpcRouteTables =>
        data.routeTablesIds foreach { id =>
          if (!vpcRouteTables.map(_.routeTableId).contains(id)) {
            throw new BadRequestException(s"Route table with id $id not found")
          }
        }
        vpcRouteTables
      }
      _ <- noReservedIps(data.floatingIps)
      _ <- validateFloatingIpsNotInAccountVpcs(data.floatingIps)
      _ <- floatingIpsUnique(allRouteTables)
    } yield Success
  }

  /**
   * Only the route tables named in the request are searched, and every clashing IP is collected
   * before a single error is raised.
   */
  def floatingIpsUnique(allRouteTablesInVpc: Seq[RouteTable]) = {
    val routeTablesToAddTo = allRouteTablesInVpc.filter(routeTable => data.routeTablesIds.contains(routeTable.routeTableId))

    def validateIps(routeTables: Seq[RouteTable]) = {
      // an IP is taken when some route table already has a /32 route for it
      def ipExistsInRoutes(ip: IpAddress, routes: Seq[RouteTable]) = {
        routes.exists { rt =>
          rt.routes.filter(r => r.destinationCidrBlock.isDefined && r.destinationCidrBlock.get.endsWith("/32")) exists { route =>
            new SubnetUtils(route.destinationCidrBlock.get).getInfo.getNetworkAddress == ip._1
          }
        }
      }
      var violations: Seq[String] = Seq.empty
      data.floatingIps foreach { ip =>
        if (ipExistsInRoutes(unpimpIpAddress(ip), routeTables)) {
          violations :+= ip
        }
      }
      val pluralSuffix = if (violations.size > 1) "s" else ""
      if (violations.nonEmpty)
        throw new BadRequestException(s"A routing rule already exists for floating IP$pluralSuffix: ${violations.mkString(", ")}")
      FSuccess
    }

    validateIps(routeTablesToAddTo)
  }

  /**
   * Every VPC in the region is checked, not only the target VPC.
   */
  def validateFloatingIpsNotInAccountVpcs(floatingIps: Set[String]) = {
    def validateIpsNotInCidr(cidr: String, ips: Set[String]) = {
      val vpcSubnetInfo = new SubnetUtils(cidr).getInfo
      val invalidIps = Seq(vpcSubnetInfo.getNetworkAddress, vpcSubnetInfo.getBroadcastAddress)
      ips foreach { floatingIp =>
        if (invalidIps.contains(floatingIp) || floatingIp.endsWith(".0")) {
          throw new BadRequestException(s"Invalid floating IP $floatingIp")
        }
        if (vpcSubnetInfo.isInRange(floatingIp)) {
          throw new BadRequestException("Floating IPs must be out of the range of the account's VPCs")
        }
      }
      Success
    }

    for {
      allVpcs <- awsClient.describeVpcs(awsCredentials, data.region)
      // Any exception thrown here fails the Future returned by the for-comprehension.
      _ = allVpcs.foreach { vpc =>
        validateIpsNotInCidr(vpc.cidrBlock, floatingIps)
      }
    } yield Success
  }

  def noReservedIps(floatingIps: Set[String]) = {
    def subnetUtilsInfo(cidr: String) = {
      val subnetUtils = new SubnetUtils(cidr)
      // Inclusive counting makes each block's first and last address count as in range. Without it
      // the /32 block would match nothing.
      subnetUtils.setInclusiveHostCount(true)
      subnetUtils.getInfo
    }

    val reservedIps = Seq(
      subnetUtilsInfo("0.0.0.0/8"),
      subnetUtilsInfo("127.0.0.0/8"),
      subnetUtilsInfo("224.0.0.0/4"),
      subnetUtilsInfo("240.0.0.0/4"),
      subnetUtilsInfo("255.255.255.255/32")
    )

    if (floatingIps.exists(ip => reservedIps.exists(_.isInRange(ip)))) {
      Future.failed(new BadRequestException("Floating IPs contain reserved IP address"))
    } else FSuccess
  }
}

object AwsHaFloatingIpValidationData {
  def apply(request: CreateAwsHaWorkingEnvironmentRequest): AwsHaFloatingIpValidationData = {
    AwsHaFloatingIpValidationData(
      request.haParams.floatingIps,
      request.haParams.routeTableIds getOrElse Seq.empty,
      request.vpcId,
      request.region
    )
  }
}

case class AwsHaFloatingIpValidationData(
  floatingIps: Set[String],
  routeTablesIds: Seq[String],
  vpcId: String,
  region: String
)

object AwsHaFloatingIpValidator extends BaseClient {
  def toValidationResponse(validator: AwsHaFloatingIpValidator): Future[AwsHaFloatingIpValidationResponse] = {
    // Only BadRequestException is recovered; any other failure still fails the returned Future.
    validator.validate().map(_ => AwsHaFloatingIpValidationResponse(true, Nil)).recover {
      case e: BadRequestException =>
        AwsHaFloatingIpValidationResponse(false, Seq(e.getMessage))
    }
  }
}
