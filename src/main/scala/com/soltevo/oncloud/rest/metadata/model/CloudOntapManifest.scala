/*
 * Models the metadata payload: per-version ONTAP manifests that map license types and instance
 * types to regional AMIs, plus a global manifest of license types, regions and version lists.
 * GlobalManifest looks up an OntapLicenseType by its type string to answer capacity and
 * platform-license questions, throwing IllegalArgumentException for an unknown type.
 * VsaMetadataRequest.license asks requireLicense first, then yields the platform license or an
 * empty string.
 */
package com.soltevo.oncloud.rest.metadata.model

import com.soltevo.oncloud.rest.validation.PatternValidators.{VsaPlatformLicense, VsaPlatformSerialNumber}
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.common.manifest.Manifests
import com.soltevo.oncloud.common.storage.Capacity
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

case class RegionalAmi(region: String, ami_id: String)

case class LicenseToAmis(
    license_type: String,
    instance_types: Seq[String],
    amis: Seq[RegionalAmi]
)

case class CloudOntapManifest(
    ontap_version: String,
    ontap_image_versions_allowed_to_upgrade_from: Seq[String],
    encryption_enabled_instance_types: Seq[String],
    license_to_ami_mapping: Seq[LicenseToAmis]
)

case class OntapLicenseType(
    `type`: String,
    name: String,
    description: String,
    capacity_limit: String,
    platformLicenseRequired: Boolean,
    default: Boolean
) {
  /**
   * Takes the first run of digits as the size and the first run of uppercase letters as the unit,
   * so "500GB" gives 500.0 with the unit from Capacity.fromString("GB"); a string with no digits
   * or no uppercase letters throws RuntimeException.
   */
  def capacityLimit: Capacity = {
    val sizePattern = "[0-9]+".r
    val unitPattern = "[A-Z]+".r
    (
      sizePattern.findFirstIn(capacity_limit),
      unitPattern.findFirstIn(capacity_limit)
    ) match {
      case (Some(s), Some(u)) =>
        new Capacity(s.toDouble, Capacity.fromString(u))
      case _                  =>
        throw new RuntimeException(s"invalid capacity limit $capacity_limit")
    }
  }
}

@ApiModel("Region")
case class Region(name: String, code: String, location: String)

@ApiModel("Global Manifest")
case class GlobalManifest(
    license_types: Seq[OntapLicenseType],
    regions: Seq[Region],
    cot_versions: Map[String, Map[String, Seq[String]]]
) {
  /**
   * The first license type whose type matches wins, and the result can still throw
   * RuntimeException if that entry's capacity_limit does not parse.
   */
  def capacityFor(licenseType: String): Capacity = {
    license_types
      .find(_.`type` == licenseType)
      .map(_.capacityLimit)
      .getOrElse(
        throw new IllegalArgumentException(
          s"License type $licenseType is not supported; Valid licenses are $license_types"
        )
      )
  }

  def capacityStringFor(licenseType: String): String = {
    // Truncates the parsed size to an integer string and drops the unit, so "500GB" yields "500".
    license_types
      .find(_.`type` == licenseType)
      .map(_.capacityLimit.size.intValue().toString)
      .getOrElse(
        throw new IllegalArgumentException(
          s"License type $licenseType is not supported; Valid licenses are $license_types"
        )
      )
  }

  def requireLicense(licenseType: String): Boolean = {
    license_types
      .find(_.`type` == licenseType)
      .map(_.platformLicenseRequired)
      .getOrElse(
        throw new IllegalArgumentException(
          s"License type $licenseType is not supported; Valid licenses are {${license_types
              .map(_.`type`)
              .mkString(", ")}}"
        )
      )
  }
}

object GlobalManifest {
  /**
   * The global manifest as the config service serves it, in this model's types (the AWS metadata
   * response carries no Azure regions and no upgrade versions).
   */
  def apply(manifest: Manifests.GlobalManifest): GlobalManifest =
    GlobalManifest(
      manifest.license_types.map(l => OntapLicenseType(l.`type`, l.name, l.description, l.capacity_limit, l.platformLicenseRequired, l.default)),
      manifest.regions.map(r => Region(r.name, r.code, r.location)),
      manifest.cot_versions)
}

@ApiModel("VSA Metadata Request")
case class VsaMetadataRequest(
    ontapVersion: String,
    licenseType: String,
    instanceType: String,
    platformLicense: Option[VsaPlatformLicense],
    platformLicenseNode2: Option[VsaPlatformLicense],
    platformSerialNumber: Option[VsaPlatformSerialNumber] = None,
    providedLicense: Option[String] = None,
    useLatestVersion: Option[Boolean] = None
) {
  def license(globalManifest: GlobalManifest): String =
    // An unknown licenseType throws here, before platformLicense is examined.
    license(globalManifest.requireLicense(licenseType), platformLicenseKey = true)

  /**
   * The license value sent to the stack when the license type requires one: the platform license
   * under the platform-license key or, for newer ONTAP versions, the platform serial number under
   * the serial-number key; else an empty string.
   */
  def license(requireLicense: Boolean, platformLicenseKey: Boolean): String = {
    if (requireLicense) {
      (if (platformLicenseKey) platformLicense.map(_._1) else platformSerialNumber.map(_._1))
        .getOrElse(
          throw new IllegalArgumentException(
            s"${if (platformLicenseKey) "platform license" else "platform serial number"} is required for license $licenseType"
          )
        )
    } else {
      ""
    }
  }

}

@ApiModel("Metadata Response")
case class MetadataResponse(
    @(ApiModelProperty @field)(value = "Global Manifest")
    globalManifest: GlobalManifest,
    @(ApiModelProperty @field)(value = "ONTAP manifests")
    ontapManifests: Seq[CloudOntapManifest]
)
