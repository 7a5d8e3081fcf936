/*
 * Lists the three deployment environments; environment aliases the enumeration's value type.
 */
package com.soltevo.oncloud.common.environments

object Environments extends Enumeration {
  type environment = Value
  val production, staging, testing = Value
}
