/*
 * Fixes, by number, the order the container's request filters run in; lower values run first.
 */
package com.soltevo.oncloud.modules.security

/**
  * Central definition of all container filters' order (javax.annotation.Priority)
  *
  */
object RestFilterOrder {
  final val INITIAL_SETUP_FILTER = 990
  final val INJECTION_FILTER = 2980
  final val LOGGING_INFO_FILTER = 2985
  final val AUDIT_REQUEST_FILTER = 2990
  final val DELAYED_EXCEPTION_FILTER = 2991
  final val SECURED_FILTER = 3010
  final val PERMISSION_CHECK_FILTER = 3020
  final val CACHE_CANCELLER_FILTER = 3040
  /**
   * Sits between 2991 and 3010, so it runs just before SECURED_FILTER.
   */
  final val CLOUD_SYNC_FILTER = 2992
}
