/*
 * Parses three-part numeric build versions and renders them with the build number zeroed.
 */
package com.soltevo.oncloud.config.server

object OccmBuildVersion {
  val PATTERN = """([0-9]+)\.([0-9]+)\.([0-9]+)""".r

  def apply(version: String) = version match {
    // The whole string must match, so "3.9.12" gives (3, 9, 12) and "3.9" throws.
    case PATTERN(major, minor, build) => new OccmBuildVersion(major.toInt, minor.toInt, build.toInt)

    case _ => throw new IllegalArgumentException(version)
  }

}

case class OccmBuildVersion(major: Int, minor: Int, build: Int) {

  def asShortStringVersion: String = s"$major.$minor.0"

}
