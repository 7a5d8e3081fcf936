/*
 * Exposes fixed build metadata as constants, with toString formatting all four fields into one
 * line.
 */
package com.soltevo.oncloud.config

case object ConfigBuildInfo
{
  val buildTimestamp = 1486370359568L
  val occmVersion = "3.2.0"
  val build = "6da9bd237c29a41cd9624727aa1b29c1637545f0"
  val isBetaDistribution = false
  override val toString = "buildTimestamp: %s, occmVersion: %s, build: %s, isBetaDistribution: %s" format (buildTimestamp, occmVersion, build, isBetaDistribution)
}
