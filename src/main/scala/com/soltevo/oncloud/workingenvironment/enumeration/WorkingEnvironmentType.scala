/*
 * The two kinds of working environment a user can hold: a cloud system run by the program (VSA)
 * or an on-premises cluster it discovered (ON_PREM). The names are what is stored with a user's
 * working environments and shown in REST responses.
 */
package com.soltevo.oncloud.workingenvironment.enumeration

object WorkingEnvironmentType extends Enumeration {
  type WorkingEnvironmentType = Value
  val VSA, ON_PREM = Value
}
