/*
 * Holds registration status, serial number, an optional expiry date and whether a cloud license
 * exists.
 */
package com.soltevo.oncloud.rest.vsa

case class SupportRegistrationInformation(
  supportRegistrationStatus: String,
  serialNumber: String,
  licenseExpiryDate: Option[Long],
  cloudLicenseExists: Boolean) {
}
