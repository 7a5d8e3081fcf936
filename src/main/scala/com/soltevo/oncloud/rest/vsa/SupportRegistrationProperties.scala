/*
 * Builds support registration properties from an IPA status response by copying its status and
 * contract end date.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse

case class SupportRegistrationProperties(
  supportRegistrationStatus: String,
  licenseExpiryDate: Long)

object SupportRegistrationProperties {
  def apply(ipaStatus: IpaStatusResponse): SupportRegistrationProperties = {
    // Without a contract end date, licenseExpiryDate becomes 0L, so None yields 0.
    new SupportRegistrationProperties(ipaStatus.status, ipaStatus.contractEndDate.getOrElse(0L))
  }
}
