/*
 * Manages an AWS HA working environment. It validates and syncs the route tables that carry the
 * cluster's floating IPs, reads instance type features and the failover mode, and gathers the
 * mediator resources to tag. Route table updates follow one chain: floatingIps collects LIF
 * addresses from the cluster, currentRouteTables matches them against VPC routes that target the
 * stack's instances, and updateRouteTables adds and removes tables through the cluster API, then
 * backs up the mediator. updateRouteTables makes none of the checks in validateUpdateRouteTables.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.config.client.ConfigProtocol
import com.soltevo.oncloud.futures.{Success, serializeFutures}
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.metadata.InstanceTypeInfo
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.ha.UpdateRouteTablesRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.Route
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.workingenvironment.execution.vsa.AwsHaCreateFlowExecutor.INTERNAL_SECURITY_GROUP

import scala.concurrent.Future
import scala.util.control.NonFatal

class AwsHaWorkingEnvironmentOperations extends AwsClient with ZapiClient with MediatorClient {
  /**
   * Lazy, so MediatorOperations is built on first use and then shared by every method of this
   * instance.
   */
  lazy val mediatorOperations = new MediatorOperations

  /**
   * A failed status stops the chain before any mediator or AWS call. Mediator errors are rewrapped
   * as BadRequestException, and an empty request fails before the VPC lookup.
   */
  def validateUpdateRouteTables(vsa: VsaWorkingEnvironment, request: UpdateRouteTablesRequest, status: Future[ValidationResult]) = {
    for {
      _ <- status
      _ <- mediatorOperations.validateMediatorStatus(vsa).recover {
        case NonFatal(e) => throw new BadRequestException("Failed to validate route tables", e)
      }
      _ = {
        if (request.routeTableIds.isEmpty) throw new BadRequestException("At least one route table should be selected")
      }
      routeTablesInVpc <- awsClient.describeRouteTablesByVpc(vsa.awsCredentials, vsa.region, vsa.vpcId)
      _ = {
        for (r <- request.routeTableIds)
          // Every requested id must be a table in the VPC, and the first missing one fails the
          // future. With tables rtb-a and rtb-b, a request for rtb-a and rtb-x fails on rtb-x.
          if (!routeTablesInVpc.map(_.routeTableId).contains(r)) throw new BadRequestException(s"Route table $r not found")
      }
    } yield Success()
  }

  def currentRouteTables(vsa: VsaWorkingEnvironment, floatingIps: Seq[String]) = {
    // a route belongs to the VSA when it targets one of its instances and covers one of the floating IPs
    def routeTableAssociatedWithVsa(route: Route, instancesIds: Seq[String]): Boolean = {
      route.instanceId.fold(false)(id => instancesIds.contains(id)) && floatingIps.exists(ip => route.destinationCidrBlock.isDefined && route.destinationCidrBlock.get.startsWith(ip))
    }

    for {
      instancesIds <- awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId) map (_.map(_.instanceId))
      // A table counts as current if any one of its routes matches, and only the table ids are
      // kept.
      routeTablesIds <- awsClient.describeRouteTablesByVpc(vsa.awsCredentials, vsa.region, vsa.vpcId)
        .map(_
          .filter(_.routes.exists(routeTableAssociatedWithVsa(_, instancesIds)))
          .map(_.routeTableId))
    } yield routeTablesIds
  }

  def updateRouteTables(vsa: VsaWorkingEnvironment, request: UpdateRouteTablesRequest) = {
    for {
      floatingIps <- floatingIps(vsa)
      current <- currentRouteTables(vsa, floatingIps)
      toAdd = request.routeTableIds
      // toAdd is every requested id, even ones already current. With current [a, b] and a request
      // for [b, c], b and c are created and a is deleted.
      toDelete = current.filterNot(request.routeTableIds.contains)
      // All creations finish before any deletion starts, and the mediator backup runs only after
      // both succeed.
      _ <- serializeFutures(toAdd) { r =>
        zapiClient.createExternalRouteTable(vsa.zapiCredentials, CreateExternalRouteTableRequest(r))
      }
      _ <- serializeFutures(toDelete) { r =>
        zapiClient.deleteExternalRouteTable(vsa.zapiCredentials, r)
      }
      _ <- mediatorOperations.backupMediator(vsa)
    } yield Success()
  }

  def floatingIps(vsa: VsaWorkingEnvironment) = {
    for {
      lifs <- zapiClient.describeLifs(vsa.zapiCredentials)
      // A data LIF qualifies only if its protocols are exactly cifs then nfs, in that order.
      // Cluster management addresses are added whatever their protocols.
      dataLifs = lifs.filter(l => l.role == LifRole.data && l.dataProtocols == Seq(Protocol.cifs.toString, Protocol.nfs.toString)).map(_.address)
      clusterMgmtLif = lifs.filter(_.role == LifRole.cluster_mgmt).map(_.address)
    } yield dataLifs ++ clusterMgmtLif
  }

  def currentInstanceTypeInfo(vsa: VsaWorkingEnvironment, instanceTypeF: Future[String]): Future[Option[InstanceTypeInfo]] = {
    val configService = ConfigService(vsa)
    for {
      currentType <- instanceTypeF
      lic <- configService.licenseByVsa()
      licInfo <- configService.licenseAndInstanceTypesForVsa()
    } yield licInfo.find(_.licenseType == lic.`type`).map(_.instanceTypes.filter(_.instanceType == currentType).head)
  }

  def isSupportDoNotDefrag(vsa: VsaWorkingEnvironment, instanceTypeF: Future[String]): Future[Boolean] = {
    // Gives false when no instance type info is found.
    currentInstanceTypeInfo(vsa, instanceTypeF).map(_.fold(false)(_.supportedFeatures.contains(ConfigProtocol.DONT_FRAGMENT)))
  }

  def failoverMode(vsa: VsaWorkingEnvironment): Future[String] = {
    // Reads the tag from the stack's first instance and gives an empty string if the tag is
    // absent. An empty stack fails the future.
    awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId).map(_.head.tags.getOrElse(CLOUD_ONTAP_HA_FAILOVER_MODE, ""))
  }

  /**
    * this function returns the VSA's HA AWS components Ids (mediator instance, mediator volumes,
    * internal SG, mediator eni's) vs. the tags to apply to them
    * The function collects all components by getting the mediator instance (single instance), its stack's internal SG,
    * its network interfaces and its volumes
    *
    * @param we VSA working environment
    * @return sequence of AWS component id vs. tags
    */
  def haResourceIdsToTag(we: VsaWorkingEnvironment): Future[Seq[(String, Map[String, String])]] = {

    for {
      mediatorInstance <- mediatorOperations.mediatorInstance(we)
      mediatorStackO <- awsClient.stackForInstance(we.awsCredentials, we.region)(mediatorInstance)
      // A mediator instance with no stack fails the whole future with the instance id in the
      // message.
      mediatorStack = mediatorStackO.getOrElse(throw new RuntimeException(s"Stack for mediator instance with instanceId ${mediatorInstance.instanceId} not found"))
      internalSecurityGroupIdO = mediatorStack.parameters.get(INTERNAL_SECURITY_GROUP)
      // Without the security group parameter, no tag lookup is made and the group adds nothing to
      // the result.
      internalSecurityGroupIdAndTagsO <- internalSecurityGroupIdO.map { securityGroupId =>
        awsClient.tagsByResourceId(we.awsCredentials, we.region, securityGroupId).map(securityGroupId -> _)
      }.flipFlop
      // Network interfaces and volumes take the mediator instance's tags, while the security group
      // keeps its own.
      mediatorNetworkInterfacesIdsTags <- awsClient.networkInterfacesByInstanceId(we.awsCredentials, we.region, mediatorInstance.instanceId).
        map(_.map(_.networkInterfaceId)).map(_.map(_ -> mediatorInstance.tags))
      mediatorVolumesIdsTags <- awsClient.volumesByInstanceId(we.awsCredentials, we.region, mediatorInstance.instanceId).map(_.map(_.volumeId)).
        map(_.map(_ -> mediatorInstance.tags))
    } yield Seq(mediatorInstance.instanceId -> mediatorInstance.tags) ++ internalSecurityGroupIdAndTagsO ++ mediatorNetworkInterfacesIdsTags ++ mediatorVolumesIdsTags
  }
}
