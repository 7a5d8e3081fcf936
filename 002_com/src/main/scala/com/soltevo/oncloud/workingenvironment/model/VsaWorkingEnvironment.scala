/*
 * Defines the cloud working-environment kinds AWS, AZURE and AWSHA as an enumeration.
 */
package com.soltevo.oncloud.workingenvironment.model

object VsaWorkingEnvironmentType extends Enumeration {
  type VsaWorkingEnvironmentType = Value
  val AWS, AZURE, AWSHA = Value
}
