/*
 * Turns an ONTAP manifest in JSON into one Configuration for each license, instance type and
 * region, then lets a per-cloud subclass enrich those into its own result type.
 * processOntapManifest parses the text and reads the version, the allowed upgrade sources and the
 * licenses object. It expands each license through parseLicense and passes the flat list, with the
 * root JSON, to buildPermutations. The AWS parsers share AwsManifestHelper to attach a region AMI
 * taken from the byol or paygo marketplace block, HA also adds a mediator version, and Azure
 * attaches an offer, SKU and version. Any bad or unknown value throws ConfigException.
 */
package com.soltevo.oncloud.config.server

import argonaut.Argonaut._
import argonaut._
import argonaut.ArgonautScalaz._
import com.soltevo.oncloud.common.manifest.Manifests.{OntapLicenseType, Region}
import com.soltevo.oncloud.common.manifest.{AwsConfiguration, AwsHaConfiguration, AzureConfiguration, AzureMarketplace, Configuration}
import com.soltevo.oncloud.common.utils.CommonLoggable
import com.soltevo.oncloud.common.utils.option._
import scalaz.PLens

import scala.util.control.NonFatal

abstract class ManifestParser extends CommonLoggable {

  type ManifestType

  /**
   * These lenses are partial: get yields None when a key is missing or holds the wrong JSON type,
   * for example ontap_version written as a number.
   */
  val ontapVersionLens = jObjectPL >=> jsonObjectPL("ontap_version") >=> jStringPL
  val upgradeFromLens = jObjectPL >=> jsonObjectPL("ontap_image_versions_allowed_to_upgrade_from") >=> jArrayPL
  /**
   * The paygo and byol lenses read marketplace.paygo and marketplace.byol; callers pick one per
   * configuration by the license's platformLicenseRequired flag.
   */
  val paygoLens = jObjectPL >=> jsonObjectPL("marketplace") >=> jObjectPL >=> jsonObjectPL("paygo") >=> jObjectPL
  val byolLens = jObjectPL >=> jsonObjectPL("marketplace") >=> jObjectPL >=> jsonObjectPL("byol") >=> jObjectPL
  val licensesLens = jObjectPL >=> jsonObjectPL("licenses") >=> jObjectPL
  val securityGroupLens = jObjectPL >=> jsonObjectPL("security_group") >=> jStringPL

  // None if any element of the array is not a string
  val jsonArrayToOptStringsList = (jsonArray: JsonArray) => Option.sequence(jsonArray.map(jStringPL.get))

  /**
   * Receives configurations that are already expanded, plus the parsed root JSON, so each subclass
   * can read its own platform sections.
   */
  def buildPermutations(fileName: String, configurations: List[Configuration], json: Json): List[ManifestType]

  /**
   * Only NonFatal errors are caught, so fatal JVM errors still propagate; a malformed file logs a
   * warning and yields Nil, letting callers skip it.
   */
  def processOntapManifestSafe(fileName: String, contents: String, licenses: Seq[OntapLicenseType], regions: Seq[Region]) = {
    try {
      processOntapManifest(fileName, contents, licenses, regions)
    } catch {
      // scalastyle:off
      case NonFatal(e) =>
        logger.warn(s"Error processing manifest file $fileName: $e")
        Nil
      // scalastyle:on
    }
  }

  def processOntapManifest(fileName: String, contents: String, licenses: Seq[OntapLicenseType], regions: Seq[Region]): List[ManifestType] = {

    // If two licenses share a type, toMap keeps the last one.
    val licenseTypeToLicense: Map[String, OntapLicenseType] = licenses.map(l => (l.`type`, l)).toMap
    val regionCodeToRegion: Map[String, Region] = regions.map(r => (r.code, r)).toMap

    // Turns a missing required field into a ConfigException that names the file and the field.
    def toValue[A](opt: Option[A], field: String): A = opt.getOrElse(throw ConfigException(s"Bad format of json file $fileName, field $field"))

    // parseOption gives None for text that is not valid JSON, which is reported without a field
    // name.
    val json = Parse.parseOption(contents).getOrElse(throw ConfigException(s"Bad format of json file $fileName"))
    val ontapVersion = toValue(ontapVersionLens.get(json), "ontap_version")
    // This field is optional: a missing value, a non-array or an array with any non-string element
    // all become Nil.
    val upgradeFromVersions = upgradeFromLens.get(json).flatMap(jsonArrayToOptStringsList).getOrElse(Nil)
    val licensesJson = toValue(licensesLens.get(json), "licenses")

    // Example: licenses {"A": {"x": {"regions": ["r1","r2"]}}} produces two configurations for
    // license A and instance x, one in r1 and one in r2.
    val configurations = licensesJson.toList.flatMap { case (licenseType, instancesJson) =>
      parseLicense(ontapVersion, licenseType, instancesJson, licenseTypeToLicense, regionCodeToRegion, upgradeFromVersions)
    }

    buildPermutations(fileName, configurations, json)
  }

  private def parseLicense(ontapVersion: String, licenseType: String, json: Json,
                           licenseTypeToLicense: Map[String, OntapLicenseType],
                           regionCodeToRegion: Map[String, Region],
                           upgradeFromVersions: List[String]): Seq[Configuration] = {
    val instancesObjectLens = jObjectPL
    val defaultLens = jObjectPL >=> jsonObjectPL("default") >=> jBoolPL
    val featuresLens = jObjectPL >=> jsonObjectPL("features") >=> jArrayPL
    val regionsLens = jObjectPL >=> jsonObjectPL("regions") >=> jArrayPL

    // Every license key in the manifest must match a supplied license type; one unknown key fails
    // the whole manifest.
    val license = licenseTypeToLicense.getOrElse(licenseType, throw ConfigException(s"Bad manifest format for version $ontapVersion: No such license $licenseType"))
    val instances = instancesObjectLens.get(json) getOrElse (throw ConfigException(s"Bad manifest format for version $ontapVersion: No instances found under $licenseType"))

    instances.toList.flatMap { case (instanceType, instanceJson) =>
      // Absent or non-boolean default counts as false.
      val default = defaultLens.get(instanceJson).getOrElse(false)
      val features = featuresLens.get(instanceJson).flatMap(jsonArrayToOptStringsList).getOrElse(Nil)
      // Unlike features, regions is required, and a single non-string entry rejects the instance
      // type.
      val regions = regionsLens.get(instanceJson).flatMap(jsonArrayToOptStringsList).getOrElse(throw ConfigException(s"Bad format of regions field in manifest for version $ontapVersion, license ${license.`type`}, instance type $instanceType"))

      regions.map { regionCode =>
        // An unknown region code throws instead of being skipped.
        val region = regionCodeToRegion.getOrElse(regionCode, throw ConfigException(s"Bad manifest format for version $ontapVersion: No such region $regionCode"))
        Configuration(ontapVersion, license, instanceType, region, default, features.toSet, upgradeFromVersions)
      }
    }
  }
}

class AwsManifestHelper(fileName: String, configurations: List[Configuration], json: Json) {

  /**
   * Curried on the file name so it can be mapped over an Option[JsonObject]; every value must be a
   * JSON string or the whole map throws.
   */
  val processRegionToAmi = (fileName: String) => (jsonObject: JsonObject) =>
    jsonObject.toMap.map { case (regionCode, amiJson) =>
      (regionCode, jStringPL.get(amiJson).getOrElse(throw ConfigException(s"Bad manifest format of json file $fileName: bad format of ami id for region $regionCode")))
    }

  /**
   * Throws both when the chosen marketplace block is absent and when it lacks the region.
   */
  def getAmi(fileName: String, regionToAmiMap: Option[Map[JsonField, JsonString]], regionCode: String) = {
    regionToAmiMap.flatMap(_.get(regionCode)).getOrElse(throw ConfigException(s"Bad manifest format for file $fileName: could not find ami for region $regionCode"))
  }

  def buildAwsPermutations(paygoLens: PLens[Json, JsonObject],
                           byolLens: PLens[Json, JsonObject],
                           securityGroupLens: PLens[Json, JsonString]): List[AwsConfiguration] = {
    val paygoRegionToAmiOpt = paygoLens.get(json).map(processRegionToAmi(fileName))
    val byolRegionToAmiOpt = byolLens.get(json).map(processRegionToAmi(fileName))
    // The security group is optional and is forwarded as an Option.
    val securityGroupOpt = securityGroupLens.get(json)

    configurations.map { configuration =>
      // Licenses that need a platform license take the byol AMI map, and all others take paygo.
      val regionToAmiMap = if (configuration.license.platformLicenseRequired) byolRegionToAmiOpt else paygoRegionToAmiOpt
      val ami = getAmi(fileName, regionToAmiMap, configuration.region.code)
      (configuration, regionToAmiMap, ami)

    }.map { case (configuration, regionToAmiMap, ami) =>
      AwsConfiguration(configuration, ami, securityGroupOpt)
    }
  }
}

class AwsManifestParser extends ManifestParser {
  type ManifestType = AwsConfiguration

  def buildPermutations(fileName: String, configurations: List[Configuration], json: Json): List[AwsConfiguration] = {
    val awsHelper = new AwsManifestHelper(fileName, configurations, json)
    awsHelper.buildAwsPermutations(paygoLens, byolLens, securityGroupLens)
  }
}

class AwsHaManifestParser extends ManifestParser {
  override type ManifestType = AwsHaConfiguration
  val mediatorVersionLens = jObjectPL >=> jsonObjectPL("mediator_version") >=> jStringPL

  override def buildPermutations(fileName: String, configurations: List[Configuration], json: Json): List[AwsHaConfiguration] = {
    val awsHelper = new AwsManifestHelper(fileName, configurations, json)
    awsHelper.buildAwsPermutations(paygoLens, byolLens, securityGroupLens)
      .map(awsConfiguration => (awsConfiguration, mediatorVersionLens.get(json)))
      .map { case (awsConfiguration, mediatorVersion) =>
        // A missing mediator_version becomes an empty string instead of failing.
        AwsHaConfiguration(awsConfiguration.config, awsConfiguration.ami, mediatorVersion.getOrElse(""), awsConfiguration.securityGroupVersion)
      }
  }
}

class AzureManifestParser extends ManifestParser {
  type ManifestType = AzureConfiguration

  def buildPermutations(fileName: String, configurations: List[Configuration], json: Json): List[AzureConfiguration] = {

    // Each builder extends a marketplace lens, so the same three field lookups work on both byol
    // and paygo.
    val offerLens = (lens: PLens[Json, JsonObject]) => lens >=> jsonObjectPL("offer") >=> jStringPL
    val skuLens = (lens: PLens[Json, JsonObject]) => lens >=> jsonObjectPL("SKU") >=> jStringPL
    val versionLens = (lens: PLens[Json, JsonObject]) => lens >=> jsonObjectPL("version") >=> jStringPL

    configurations.map { configuration =>
      val mktplOptionals = List(offerLens, skuLens, versionLens).map { lens =>
        lens(if (configuration.license.platformLicenseRequired) byolLens else paygoLens).get(json)
      }
      // All three fields must be present; sequence keeps the list order offer, SKU, version, which
      // the positional indexing below relies on.
      val mktplParams = Option.sequence(mktplOptionals).getOrElse(throw ConfigException(s"Bad manifest format for file $fileName: bad format of marketplace parameters"))

      (configuration, mktplOptionals, mktplParams)

    }.map { case (configuration, mktplOptionals, mktplParams) =>
      AzureConfiguration(configuration, AzureMarketplace(mktplParams.head, mktplParams(1), mktplParams(2)))
    }
  }
}
