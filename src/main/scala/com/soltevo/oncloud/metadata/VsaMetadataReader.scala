/*
 * Builds the parameter map used to launch a VSA stack, and answers lookups for license types,
 * templates and encryption-capable instance types. All manifest data comes through the single
 * vsaMetadataFinder field, so every public method returns a Future. stackParameters runs three
 * steps in order: it validates the request against the latest manifests to choose an AMI, reads
 * the global manifest, and then fetches the template for the requested ONTAP version. A failure at
 * any step fails the returned Future.
 */
package com.soltevo.oncloud.metadata

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.metadata.VsaMetadataFinder.ConcreteVsaMetadataFinder
import com.soltevo.oncloud.rest.metadata.model.{OntapLicenseType, VsaMetadataRequest}
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

import spray.json.DefaultJsonProtocol._
import spray.json._
import spray.json.lenses.JsonLenses._

/**
 * These are the keys of the map that stackParameters returns. optionalParameters also looks for
 * CAPACITY_LIMIT and LICENSE_TYPE among the template's Parameters.
 */
object VsaMetadataReader {
  val AMI                     = "AMI"
  val INSTANCE_TYPE           = "InstanceType"
  val SUBNET_ID               = "SubnetId"
  val VPC_ID                  = "VpcId"
  val CUSTOMER_SECURITY_GROUP = "CustomSecurityGroup"
  val INSTANCE_NAME           = "InstanceName"
  val PLATFORM_LICENSE        = "PlatformLicense"
  val ALLOCATE_PUBLIC_IP      = "AllocatePublicIP"
  val ENCRYPT_ROOT            = "EncryptRoot"
  val CAPACITY_LIMIT          = "CapacityLimit"
  val LICENSE_TYPE            = "LicenseType"
}

class VsaMetadataReader extends BaseClient {
  val vsaMetadataFinder: VsaMetadataFinder = new ConcreteVsaMetadataFinder()

  def licenseType(licenseType: String): Future[Option[OntapLicenseType]] =
    vsaMetadataFinder.globalManifest.map(globalManifest => {
      // The type string must match exactly. An unknown license type gives None, not a failed
      // Future.
      globalManifest.license_types.find(_.`type` == licenseType)
    })

  def validateMetadataRequestAndFindAmiToUse(vsaMetadata: VsaMetadataRequest, region: String): Future[String] = {
    vsaMetadataFinder.readLatestManifestsByCurrentGlobalManifest.map { metadataResponse =>
      new VsaCreateMetadataValidator(metadataResponse).validateAndRetrieveAmi(region, vsaMetadata)
    }
  }

  def templateFor(ontapVersion: String): Future[String] = vsaMetadataFinder.template(ontapVersion)

  def stackParameters(request: CreateVSAWorkingEnvironmentRequest, workingEnvironment: VsaWorkingEnvironment): Future[Map[String, String]] = {
    import VsaMetadataReader._
    val vsaMetadata = request.vsaMetadata
    // The for-comprehension runs its steps one after another. If AMI validation fails, the global
    // manifest and the template are never read.
    for (
      ami <- validateMetadataRequestAndFindAmiToUse(vsaMetadata, workingEnvironment.region);
      globalManifest <- vsaMetadataFinder.globalManifest;
      template <- templateFor(vsaMetadata.ontapVersion)
    ) yield {
      // ENCRYPT_ROOT becomes "true" only when dataEncryptionType equals "AWS" exactly. A missing
      // security group is sent as an empty string.
      Map(
        AMI -> ami,
        INSTANCE_TYPE -> vsaMetadata.instanceType,
        SUBNET_ID -> request.subnetId,
        VPC_ID -> request.vpcId,
        CUSTOMER_SECURITY_GROUP -> request.securityGroupId.getOrElse(""),
        INSTANCE_NAME -> workingEnvironment.name,
        PLATFORM_LICENSE -> vsaMetadata.license(globalManifest),
        ALLOCATE_PUBLIC_IP -> "false",
        ENCRYPT_ROOT -> (request.dataEncryptionType == "AWS").toString
      ) ++ optionalParameters(template, globalManifest.capacityStringFor(vsaMetadata.licenseType), vsaMetadata.licenseType)
    }
  }

  def encryptionSupportedInstanceTypes(ontapVersion: String): Future[Seq[String]] = {
    vsaMetadataFinder.ontapManifestByOntapVersion(ontapVersion).map(_.encryption_enabled_instance_types)
  }

  def encryptionSupportedInstanceTypesFromLatestManifest(ontapVersion: String): Future[Seq[String]] = {
    for (
      metaData <- vsaMetadataFinder.readAllManifests();
      cotManifest = metaData.ontapManifests
                      .find(_.ontap_version.startsWith(s"ONTAP-$ontapVersion"))
                      .getOrElse(throw new BadRequestException(s"Cannot find manifest for ontap version $ontapVersion"))
    ) yield cotManifest.encryption_enabled_instance_types
  }

  // Capacity limit and license type are only passed when the template declares both parameters
  def optionalParameters(template: String, capacityLimit: String, licenseType: String): Map[String, String] = {
    import VsaMetadataReader._
    // The whole template is parsed here. A template without a Parameters object makes extract
    // throw, which fails the Future returned by stackParameters.
    val parameters = template.parseJson.extract[JsObject]('Parameters)

    // Both keys must be present. For example, a template that declares CapacityLimit but not
    // LicenseType gets an empty map.
    if (parameters.fields.isDefinedAt(CAPACITY_LIMIT) && parameters.fields.isDefinedAt(LICENSE_TYPE)) {
      Map(CAPACITY_LIMIT -> capacityLimit, LICENSE_TYPE -> licenseType)
    } else {
      Map.empty
    }
  }
}
