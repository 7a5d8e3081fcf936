/*
 * Immutable data model for deployment manifests. Configuration describes one deployable build:
 * version, license, instance type, region, flags and the versions it upgrades from. Cloud-specific
 * case classes pair it with Azure marketplace image fields or an AWS image id, plus a mediator
 * version for HA. Manifests nests the global manifest shapes, and the top-level
 * OccmExternalConfiguration object builds fallback values for the external configuration. The
 * Swagger ApiModel annotations only name the types in generated API docs.
 */
package com.soltevo.oncloud.common.manifest

import com.soltevo.oncloud.common.storage.Capacity
import com.wordnik.swagger.annotations.ApiModel

@ApiModel(value = "Configuration")
case class Configuration(
                          ontapVersion: String,
                          license: Manifests.OntapLicenseType,
                          instanceType: String,
                          region: Manifests.Region,
                          defaultInstance: Boolean,
                          features: Set[String],
                          upgradeableFrom: Seq[String])

/**
 * Lets callers read the shared Configuration from any cloud variant without matching on the
 * concrete type.
 */
trait CommonConfiguration {
  val config: Configuration
}

case class AzureMarketplace(marketplaceOffer: String, sku: String, version: String)

case class AzureConfiguration(override val config: Configuration, marketplace: AzureMarketplace) extends CommonConfiguration

/**
 * Gives the single-node and HA AWS variants the same image id and security group version fields,
 * so code can treat them alike.
 */
trait AwsCommonConfiguration extends CommonConfiguration {
  val ami: String
  val securityGroupVersion: Option[String]
}

/**
 * securityGroupVersion defaults to None, so callers may omit it.
 */
case class AwsConfiguration(override val config: Configuration, ami: String, securityGroupVersion: Option[String] = None) extends AwsCommonConfiguration

/**
 * Unlike the single-node variant, the HA variant requires a mediatorVersion.
 */
case class AwsHaConfiguration(override val config: Configuration, ami: String, mediatorVersion: String, securityGroupVersion: Option[String] = None) extends AwsCommonConfiguration

/**
 * content is optional here, while ConfigServiceFileData always carries content.
 */
case class UpdateMediatorFileInfo(path: String, content: Option[String])

case class ConfigServiceFileData(path: String, content: String)

/**
 * major defaults to false and manifestFileName to None, so a minimal entry needs only the version,
 * the timestamp and the metadata file name.
 */
case class MediatorUpdateVersionMetadata(mediatorVersion: String, timeStamp: Long, metadataFileName: String, major: Boolean = false, manifestFileName: Option[String] = None)

object Manifests {

  /**
   * The field `type` is backquoted because type is a Scala keyword. capacityLimit is a body val
   * derived from capacity_limit at construction, so it takes no part in equals or hashCode, and
   * copy recomputes it.
   */
  case class OntapLicenseType(`type`: String, name: String, description: String, capacity_limit: String, platformLicenseRequired: Boolean, default: Boolean) {
    val capacityLimit: Capacity = Capacity(capacity_limit)
  }

  @ApiModel(value = "OnCloud Upgrade Path")
  case class OnCloudUpgradePath(version: String, path: Seq[String])

  @ApiModel(value = "Region")
  case class Region(name: String, code: String, location: String)

  /**
   * Regions and azureRegions are kept as separate lists, one per cloud.
   */
  @ApiModel(value = "Global Manifest")
  case class GlobalManifest(
                             license_types: Seq[Manifests.OntapLicenseType],
                             regions: Seq[Manifests.Region],
                             azureRegions: Seq[Manifests.Region],
                             cot_versions: Map[String, Map[String, Seq[String]]],
                             cot_versions_to_upgrade_to: Map[String, Map[String, Seq[String]]])

  /**
   * Both flags default to false, so OccmFeaturesFlags() yields every feature off.
   */
  @ApiModel(value = "OCCM Features Flags")
  case class OccmFeaturesFlags(intercom: Boolean = false, aws_environment_collector: Boolean = false)

  @ApiModel(value = "OCCM External Configuration")
  case class OccmExternalConfiguration(email: String,
                                       aws_product_page: String,
                                       cot_aws_product_page: String,
                                       ha_cot_aws_product_page: String,
                                       intercom_prod_app_id: String,
                                       intercom_test_app_id: String,
                                       livechat_license: String,
                                       features: OccmFeaturesFlags,
                                       upgrade_path: Seq[OnCloudUpgradePath],
                                       occm_release_notes_url: String)

}

/**
 * This is a top-level object, not the companion of Manifests.OccmExternalConfiguration, so code
 * must name the case class with its Manifests prefix.
 */
object OccmExternalConfiguration {
  final val DEFAULT_EMAIL: String = "contact@company.example"
  final val DEFAULT_AWS_PRODUCT_PAGE: String = "https://aws.amazon.com/marketplace/pp/B00OMA42XU"
  final val DEFAULT_COT_AWS_PRODUCT_PAGE: String = "https://aws.amazon.com/marketplace/pp/B011KEZ734"
  /**
   * Holds the same value as DEFAULT_COT_AWS_PRODUCT_PAGE.
   */
  final val DEFAULT_HA_COT_AWS_PRODUCT_PAGE: String = "https://aws.amazon.com/marketplace/pp/B011KEZ734"
  final val DEFAULT_INTERCOM_PROD_APP_ID: String = "INTERCOM_PROD_APP_ID"
  final val DEFAULT_INTERCOM_TEST_APP_ID: String = "INTERCOM_TEST_APP_ID"
  final val DEFAULT_LIVECHAT_LICENSE: String = "LIVECHAT_LICENSE"

  /**
   * Being a def, this builds a new instance on each call, with an empty upgrade path list and all
   * feature flags off.
   */
  def defaultOccmExternalConfiguration: Manifests.OccmExternalConfiguration = {
    Manifests.OccmExternalConfiguration(
      email = OccmExternalConfiguration.DEFAULT_EMAIL,
      aws_product_page = OccmExternalConfiguration.DEFAULT_AWS_PRODUCT_PAGE,
      cot_aws_product_page = OccmExternalConfiguration.DEFAULT_COT_AWS_PRODUCT_PAGE,
      ha_cot_aws_product_page = OccmExternalConfiguration.DEFAULT_HA_COT_AWS_PRODUCT_PAGE,
      intercom_prod_app_id = OccmExternalConfiguration.DEFAULT_INTERCOM_PROD_APP_ID,
      intercom_test_app_id = OccmExternalConfiguration.DEFAULT_INTERCOM_TEST_APP_ID,
      livechat_license = OccmExternalConfiguration.DEFAULT_LIVECHAT_LICENSE,
      features = Manifests.OccmFeaturesFlags(),
      upgrade_path = Seq(),
      occm_release_notes_url = ""
    )
  }
}
