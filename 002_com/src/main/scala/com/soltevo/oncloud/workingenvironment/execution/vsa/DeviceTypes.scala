/*
 * Defines a closed set of three device kinds: boot, root and data.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

object DeviceTypes {
  /**
   * Sealed, so pattern matches on DeviceType get exhaustiveness checks.
   */
  sealed trait DeviceType
  case object boot extends DeviceType
  case object root extends DeviceType
  case object data extends DeviceType
}
