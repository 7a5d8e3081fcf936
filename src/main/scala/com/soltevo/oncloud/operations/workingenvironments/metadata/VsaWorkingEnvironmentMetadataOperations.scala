/*
 * Answers metadata queries for creating an AWS working environment. Regions and license types come
 * from the config client. VPCs, key pairs, route tables, tags and encryption keys come from
 * awsClient, using the current user's AWS credentials from requestContext. Validation methods turn
 * a missing lookup into a BadRequestException inside the returned Future. License checks ask
 * awsClient whether an instance may run; an absent failure yields Success(), while failure info
 * either becomes NoLicenseForProductException or is passed back in a response.
 */
package com.soltevo.oncloud.operations.workingenvironments.metadata

import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.manifest.Manifests.{ OntapLicenseType, Region }
import com.soltevo.oncloud.config.{ ConfigClient, ConfigService }
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.modules.operations.aws.{ AwsClient, AwsModule, NoLicenseForProductException }
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.ha.{ RouteTableResponse, RouteTableTag }
import com.soltevo.oncloud.rest.metadata.model.MetadataResponse
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages.{ AllowedToRunInstanceRequest, AllowedToRunInstanceResponse }

import scala.concurrent.Future

class VsaWorkingEnvironmentMetadataOperations extends AwsClient {

  /**
   * Built only on first use, when regions or licenses is first called.
   */
  lazy val configClient = new ConfigClient

  val awsModule = AwsModule.apply()

  def regions(): Future[Seq[Region]] = {
    configClient.awsRegions
  }

  def licenses(): Future[Seq[OntapLicenseType]] = {
    configClient.licenses
  }

  /**
   * The throw happens inside map, so an unknown code fails the returned Future rather than
   * throwing to the caller. A known code such as "us-east-1" resolves to the same string
   * unchanged.
   */
  def validateRegion(region: String): Future[String] = {
    regions.map(_.find(_.code == region).map(_ => region)
      .getOrElse(throw new BadRequestException("Invalid AWS region " + region)))
  }

  def validateVpcId(vpcId: String, region: String): Future[Messages.Vpc] = {
    // A lookup that finds no VPC fails the Future with BadRequestException naming the id.
    awsClient.describeVpcById(requestContext.currentUser.awsCredentials, region, vpcId).map(x => x.getOrElse(throw new BadRequestException(s"VPC with id $vpcId does not exist")))
  }

  def manifests(): Future[MetadataResponse] = {
    ConfigService.readAllManifests()
  }

  /**
   * Builds one EbsVolumeType per supported disk size. For each size it lists the names of the
   * volume types and license types that size supports. The size is marked default when its byte
   * count equals that of defaultEbsDiskSize.
   */
  def ebsVolumeTypes(): Future[Seq[EbsVolumeType]] = {
    licenses.map(allLicenseTypes ⇒

      CapacityConstants.supportedEbsDiskSizes.map(diskSize ⇒ {

        val supportedVolumeTypes = Messages.VolumeType.values.filter(volumeType ⇒ diskSize.isSupportedForVolumeType(volumeType)).toSeq.map(_ toString)

        val supportedLicenseTypes = allLicenseTypes.filter(licenseType ⇒ diskSize.isSupportedForLicenseType(licenseType))
          .map(_.name)

        val isDefaultSize = Capacity.modelCapacity2SimplicatorCapacity(diskSize.size).asBytes == CapacityConstants.defaultEbsDiskSize.asBytes

        EbsVolumeType(size = diskSize.size, supportedVolumeTypes = supportedVolumeTypes, supportedOccmLicenses = supportedLicenseTypes, isDefault = isDefaultSize)
      })
    )
  }

  def keyPairs(region: String): Future[Seq[Messages.KeyPair]] = {
    awsClient.describeKeyPairs(requestContext.currentUser.awsCredentials, region)
  }

  /**
   * Fetches key pairs for all regions concurrently through Future.traverse, so a failure in any
   * region fails the whole result. Each region code maps to its key pair names. If a region code
   * repeated, toMap would keep only the last entry.
   */
  def keyPairsByRegion(): Future[Map[String, Seq[String]]] = {
    for {
      rs ← regions
      keyPairsByregion ← Future.traverse(rs)(region ⇒ keyPairs(region = region.code).map(kps ⇒ region.code -> kps.map(_ name)))
    } yield keyPairsByregion.toMap
  }

  def networkRequirements(): Future[NetworkRequirementsResponse] = {
    import com.soltevo.oncloud.flow.executor.AwsCreateVsaValidatorExecutor
    import com.soltevo.oncloud.flow.executor.awsha.AwsHaCreateVsaValidatorExecutor
    // Reports the minimum subnet IP counts defined as constants on the non-HA and HA create
    // validators.
    Future.apply(NetworkRequirementsResponse(
      nonHaNodeMinimumRequiredIps = AwsCreateVsaValidatorExecutor.REQUIRED_IPS_FOR_VSA_SUBNET,
      haNodeMinimumRequiredIps = AwsHaCreateVsaValidatorExecutor.REQUIRED_IPS_FOR_NODE_SUBNET,
      haMediatorMinimumRequiredIps = AwsHaCreateVsaValidatorExecutor.REQUIRED_IPS_FOR_MEDIATOR_SUBNET
    ))
  }

  def routeTables(region: String, vpcId: String): Future[Seq[RouteTableResponse]] = {
    // Converts each route table into a RouteTableResponse, turning every tag map entry into a
    // RouteTableTag key/value pair. Only the converted sequence is returned.
    awsClient.describeRouteTablesByVpc(requestContext.currentUser.awsCredentials, region, vpcId)
      .map(routeTablesPerVpc ⇒ (routeTablesPerVpc, routeTablesPerVpc.map(rt ⇒ RouteTableResponse(rt.routeTableId, rt.isMainTable, rt.associations, rt.tags.map(tag ⇒ RouteTableTag(tag._1, tag._2)).toSeq))))
      .map(_._2)
  }

  /**
   * Returns one tag-key sequence per region in region order, not flattened.
   */
  def tagkeys(): Future[Seq[Seq[Messages.TagKey]]] = {
    regions.flatMap(rs ⇒
      Future.traverse(rs)(region ⇒ awsClient.describeTags(requestContext.currentUser.awsCredentials, region.code)))
  }

  def awsEncryptionKeys(region: String): Future[Seq[AwsEncryptionKey]] = {
    awsClient.describeEncryptionKeys(requestContext.currentUser.awsCredentials, region).map(_.map(AwsEncryptionKey(_)))
  }

  /**
   * No failure info means the instance may run and yields Success(). Failure info is thrown as
   * NoLicenseForProductException, which fails the Future in allowedToRunInstance.
   */
  def handleAllowedToRunInstanceResponse(response: AllowedToRunInstanceResponse): String = {
    response match {
      case AllowedToRunInstanceResponse(None)              ⇒ Success()
      case AllowedToRunInstanceResponse(Some(failureInfo)) ⇒ throw NoLicenseForProductException(failureInfo)
      case _                                               ⇒ throw NoLicenseForProductException("No license for product")
    }
  }

  def allowedToRunInstance(awsCredentials: Messages.AwsCredentials, region: String, instanceType: String, amiId: String, subnetId: String): Future[String] = {
    awsClient.allowedToRunInstance(awsCredentials, region, AllowedToRunInstanceRequest(instanceType, amiId, subnetId))
      .map(handleAllowedToRunInstanceResponse)
  }

  /**
   * The AMI must be resolved first because the run check needs its id. Unlike
   * allowedToRunInstance, any failure info is returned in the response instead of thrown.
   */
  def validateSubscribedToOntapCloud(request: AwsValidateSubscribedToOntapCloudRequest): Future[AwsValidateSubscribedToOntapCloudResponse] = {
    for {
      amiId     ← awsModule.validateMetadataRequestAndFindAmiToUse(request.vsaMetadata, request.region)
      allowed   ← awsClient.allowedToRunInstance(requestContext.currentUser.awsCredentials, request.region, AllowedToRunInstanceRequest(request.vsaMetadata.instanceType, amiId, request.subnetId))
      response  = allowed match {
                    case AllowedToRunInstanceResponse(info) ⇒ AwsValidateSubscribedToOntapCloudResponse(info)
                    case _                                  ⇒ throw NoLicenseForProductException("No license for product")
                  }
    } yield response
  }
}
