package com.soltevo.oncloud.rest.cloudSync

/**
 * License types; ids follow declaration order, and withName needs these exact lowercase names.
 */
object CloudSyncLicenseType extends Enumeration {
  type CloudSyncLicenseType = Value
  val paygo, byol, trial = Value
}
