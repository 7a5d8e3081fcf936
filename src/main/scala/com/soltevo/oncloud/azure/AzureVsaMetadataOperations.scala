/*
 * Serves Azure metadata used when creating working environments. It lists configured regions
 * matched against the account's Azure locations, optionally with virtual networks and security
 * groups grouped per location. It also reports network requirements, lists tag keys from resource
 * groups, and checks whether the account already has an environment with a requested marketplace
 * SKU. Every Azure lookup uses the current user's credentials from the user DAO, and results are
 * futures chained in for-comprehensions.
 */
package com.soltevo.oncloud.azure

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.manifest.AzureConfiguration
import com.soltevo.oncloud.config.{AzureConfigService, ConfigClient, ConfigService}
import com.soltevo.oncloud.flow.executor.AzureCreateVsaValidatorExecutor
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.expands.ExpandFillerHelper._
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.vsa.{AzureNetworkRequirementsResponse, AzureValidateSubscribedToOntapCloudRequest, AzureValidateSubscribedToOntapCloudResponse}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorBadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.Future
import scala.util.control.NonFatal

class AzureVsaMetadataOperations extends AzureClient with Persistence.DaoFactory {

  lazy val configClient = new ConfigClient

  lazy val configService = ConfigService

  val userDao = makeUserDao()

  /**
   * The three futures are created before the for-comprehension, so the config, location and
   * network lookups run at the same time rather than one after another.
   */
  def regions(fields: Seq[Expand] = Seq()): Future[Seq[AzureRegionResponse]] = {
    val regionsF = configClient.azureRegions()
    val locationsF: Future[Seq[Location]] = allLocations(azureCredentials).recover {
      // Only a Simplicator bad-request failure becomes a BadRequestException; any other failure
      // reaches the caller unchanged.
      case e: SimplicatorBadRequestException => throw new BadRequestException("Failed to retrieve Azure regions due to bad Azure credentials or connection problems", e)
    }
    val vnetF = fields.fillNoRecur("vnets", extendedNetworksInfo)
    for {
      regions <- regionsF
      locations <- locationsF
      // A location is kept only if its display name equals a configured region name: with config
      // names "East US" and Azure locations "East US" and "West US", only "East US" remains.
      filteredLocations = locations.filter(loc => regions.map(_.name).contains(loc.displayName))
      vnets <- vnetF
    } yield buildRegionsResponse(filteredLocations, vnets)
  }

  /**
   * The network maps are keyed by the location's internal name, not its display name; a location
   * with no networks gets empty lists, so its network data is never None when the map Option is
   * present.
   */
  private def buildRegionsResponse(filteredLocations: Seq[Location], vnetO: Option[(Map[String, Seq[VirtualNetwork]], Map[String, Seq[SecurityGroup]])]) = {
    filteredLocations.map { location =>
      val netExO = vnetO.map { vnetData =>
        val vnets = vnetData._1.getOrElse(location.name, Seq())
        val sgs = vnetData._2.getOrElse(location.name, Seq())
        toNetworkExtendedResponse(vnets, sgs)
      }
      AzureRegionResponse(location.displayName, location.name, netExO)
    }
  }

  /**
   * Read on every call, so each lookup uses whoever is the current user at that moment.
   */
  def azureCredentials: AzureCredentials = userDao.currentUser.azureCredentials

  def storageAccountTypes = Future.successful(AzureHelperMethods.storageAccounts)

  def validateRegion(region: String): Future[String] = {
    // Matches on the internal name and yields the input unchanged; an unknown region fails the
    // future with BadRequestException.
    regions().map(_.find(_.name == region).map(_ => region)
        .getOrElse(throw new BadRequestException(s"Invalid Azure region $region")))
  }

  private def toNetworkExtendedResponse(vnets: Seq[VirtualNetwork], sgs: Seq[SecurityGroup]) = {

    def fillCidrData(cidr: String, subnets: Seq[Subnet]): AzureVirtualNetworkCidrData = {
      val vnet = new SubnetUtils(cidr)
      // keep only the subnets whose first address lies inside this CIDR block
      val subnetData = subnets
        .filter(subnet => vnet.getInfo.isInRange(new SubnetUtils(subnet.cidrBlock).getInfo.getAllAddresses.toSeq.head))
        .map(subnet => AzureSubnetResponse(subnet.id, subnet.cidrBlock, subnet.name, subnet.availableIps))

      AzureVirtualNetworkCidrData(cidr, subnetData)
    }

    AzureNetworkExtendedResponse(
      vnets.map { vnet =>
        // Each CIDR block of a network is checked against all of that network's subnets, so a
        // subnet appears under the block that contains it.
        AzureVirtualNetworkResponse(vnet.name, vnet.id, vnet.cidrBlocks.map(cidr => fillCidrData(cidr, vnet.subnets)), vnet.resourceGroup,
          vnet.tags.map { case (key: String, value: String) => TagResponse(key, value) }.toSeq)
      },
      sgs.map(sg => AzureSecurityGroupResponse(sg.id, sg.name, sg.resourceGroup))
    )
  }

  def extendedNetworksInfo: Future[(Map[String, Seq[VirtualNetwork]], Map[String, Seq[SecurityGroup]])] = {
    for {
      // The security-group call starts only after the network call completes, because it sits
      // inside the flatMap.
      vnets <- allVirtualNetworks(azureCredentials).map(_.groupBy(_.location))
      sgs <- allSecurityGroups(azureCredentials).map(_.groupBy(_.location))
    } yield (vnets, sgs)
  }

  def extendedNetworkInfoByRegion(region: String): Future[AzureNetworkExtendedResponse] = {
    for {
      // The region is compared with each resource's location field, the same key that
      // extendedNetworksInfo groups by.
      vnets <- allVirtualNetworks(azureCredentials).map(_.filter(_.location == region))
      sgs <- allSecurityGroups(azureCredentials).map(_.filter(_.location == region))
    } yield toNetworkExtendedResponse(vnets, sgs)
  }

  def networkRequirements: Future[AzureNetworkRequirementsResponse] = Future(AzureNetworkRequirementsResponse(AzureCreateVsaValidatorExecutor.NUMBER_OF_REQUIRED_IPS))

  def skuForWe(we: VsaWorkingEnvironment): Future[Option[String]] = {
    // Any non-fatal failure is logged and becomes None, so one broken environment does not fail
    // the whole subscription check.
    configurationByVsa(we).map(c => Some(c.marketplace.sku)).recoverWith {
      case NonFatal(e) =>
        logger.info(s"Failed retrieving marketplace configuration for working environment $we", e)
        Future.successful(None)
    }
  }

  def azureMetadataConfiguration(vsaMetadata: VsaMetadataRequest, region: String): Future[AzureConfiguration] = {
    configService.azureMetadataConfiguration(vsaMetadata, region)
  }

  def azureVsas: Seq[VsaWorkingEnvironment] = {
    AzureVsaWorkingEnvironmentOperations.getAzureVsas(None)
  }

  def configurationByVsa(we: VsaWorkingEnvironment): Future[AzureConfiguration] = new AzureConfigService(we).configurationByVsa()

  def validateSubscribedToOntapCloud(request: AzureValidateSubscribedToOntapCloudRequest): Future[AzureValidateSubscribedToOntapCloudResponse] = {
    for {
      requestedSku <- azureMetadataConfiguration(request.vsaMetadata, request.region).map(_.marketplace.sku)
      existingSkus = azureVsas.map(skuForWe)
      // Environments whose SKU could not be read are dropped by the flatten. If the requested SKU
      // is "a" and the existing results are Some("b") and None, the response carries the
      // no-environments message.
      skus <- Future.sequence(existingSkus).map(_.flatten)
      response = if (!skus.contains(requestedSku))
        AzureValidateSubscribedToOntapCloudResponse(Some(s"No working environments with marketplace sku $requestedSku in account"))
      else
        AzureValidateSubscribedToOntapCloudResponse()
    } yield response
  }

  def tagKeys(): Future[Seq[Seq[AzureTagKey]]] = {
    allResourceGroups(azureCredentials).map { rgs =>
      rgs.map { rg =>
        // Each tag becomes a key with a single value, and keys are not merged across resource
        // groups; that is why the result is nested one level per group.
        rg.tags.map { case (k, v) => AzureTagKey(key = k, values = Seq(v)) }.toSeq
      }
    }
  }
}

case class AzureNoLicenseForProductException(failureInfo: String) extends RuntimeException(failureInfo)

case class AzureTagKey(key: String, values: Seq[String])
