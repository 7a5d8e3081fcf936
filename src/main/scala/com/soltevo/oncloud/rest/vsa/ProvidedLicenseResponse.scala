/*
 * Response pairing a license string with its serial number and an optional contract end date held
 * as a Long.
 */
package com.soltevo.oncloud.rest.vsa

case class ProvidedLicenseResponse(license: String, serialNumber: String, contractEndDate: Option[Long])
