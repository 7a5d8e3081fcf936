/*
 * Version numbers of the form major.minor.build with a build timestamp and an optional d or p
 * flag, parsed from strings. Ordering and equality ignore the flag. toString drops the timestamp,
 * while toStringWithTimestamp keeps it.
 */
package com.soltevo.oncloud.patch

import com.soltevo.oncloud.config.ServerBuildInfo

case class OccmVersion(major: Int, minor: Int, build: Int, flag: String = "", buildTime: Long) extends Ordered[OccmVersion] {
  override def compare(that: OccmVersion): Int = {
    // Compares tuples field by field, so the build time only decides between versions whose major,
    // minor and build are equal.
    Ordering[(Int, Int, Int, Long)].compare((this.major, this.minor, this.build, this.buildTime), (that.major, that.minor, that.build, that.buildTime))
  }

  // The flag is not part of equality
  override def equals(other: Any): Boolean = other match {
    case that: OccmVersion =>
      major == that.major && minor == that.minor && build == that.build && buildTime == that.buildTime
    case _ => false
  }

  override def hashCode(): Int = (major, minor, build, buildTime).##

  override def toString(): String = s"$major.$minor.$build$flag"

  def toStringWithTimestamp: String = s"$major.$minor.$build.$buildTime$flag"
}

object OccmVersion {
  val PATTERN = """([0-9]+)\.([0-9]+)\.([0-9]+)\.([0-9]+)([dp]?)""".r

  def apply(version: String): OccmVersion = {
    version match {
      case PATTERN(major, minor, build, buildTime, flag) => new OccmVersion(Integer.parseInt(major),
        Integer.parseInt(minor), Integer.parseInt(build), flag, java.lang.Long.parseLong(buildTime))
      case _ => throw new IllegalArgumentException(version)
    }
  }

  def apply(version: String, timeStamp: Long): OccmVersion = {
    OccmVersion(s"$version.$timeStamp")
  }

  /**
   * Built once when the object is first used. It throws IllegalArgumentException if the build info
   * version does not fit PATTERN.
   */
  val currentVersion = OccmVersion(ServerBuildInfo.occmVersion, ServerBuildInfo.buildTimestamp)
}
