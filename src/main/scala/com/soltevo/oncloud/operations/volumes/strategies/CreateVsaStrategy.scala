/*
 * Automatic capacity strategy variant whose only change is making enforceAggregate return true.
 */
package com.soltevo.oncloud.operations.volumes.strategies

class CreateVsaStrategy extends AutomaticCapacityStrategy {
  override def enforceAggregate(): Boolean = true
}
