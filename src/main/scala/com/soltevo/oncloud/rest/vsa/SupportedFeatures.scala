/*
 * Immutable value carrying one boolean flag, supportsMixedAggregates, with value-based equality.
 */
package com.soltevo.oncloud.rest.vsa

case class SupportedFeatures(supportsMixedAggregates: Boolean)
