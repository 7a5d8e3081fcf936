/*
 * Wraps an eligibility verdict as a plain string, so a response can be built from raw text or from
 * an EligibilityResponseType value via its toString.
 */
package com.soltevo.oncloud.update

import com.soltevo.oncloud.update.EligibilityResponseType.EligibilityResponseType

/**
  * Response indicating whether the upgrade/release is eligible to go on.
  * @param eligibilityResponse The response from the upgrade for eligibility determination
  */
case class EligibilityResponse(eligibilityResponse: String)

object EligibilityResponse {
  def apply(eligibilityResponse: EligibilityResponseType): EligibilityResponse = EligibilityResponse(eligibilityResponse.toString)
}
