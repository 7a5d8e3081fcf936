/*
 * An enumeration of update eligibility outcomes, with a TypeReference subclass so Jackson can be
 * handed the enumeration's type.
 */
package com.soltevo.oncloud.update

import com.fasterxml.jackson.core.`type`.TypeReference

object EligibilityResponseType extends Enumeration {

  class EligibilityResponseTypeType extends TypeReference[EligibilityResponseType.type]

  type EligibilityResponseType = Value

  val VALID, LICENSE_EXPIRED, NOT_REGISTERED, NSS_NOT_EXISTS, NSS_NOT_VALID, IPA_PROBLEM = Value

}
