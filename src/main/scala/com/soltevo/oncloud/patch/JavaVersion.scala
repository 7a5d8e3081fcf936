/*
 * Parses dotted Java version strings into four integer fields, orders versions by comparing those
 * fields in sequence, and formats them as display text and as Linux package names and versions.
 */
package com.soltevo.oncloud.patch

import java.lang.System

import scala.util.parsing.combinator.RegexParsers

/**
  * Objects of this class specify a Java version, written as
  * generation.major.minor with an optional _update suffix.
  */
case class JavaVersion(javaGeneration: Int, major: Int, minor: Int, update: Int) {
  import scala.math.Ordering.Implicits._

  /**
   * Tuple ordering compares generation first, then major, minor and update, so 1.8.0_252 is older
   * than 1.8.1.
   */
  lazy val asTuple = (javaGeneration, major, minor, update)

  /**
    * Returns True if this object represents a Java version that is older
    * than the one that is passed on parameter
    */
  def older(from: JavaVersion): Boolean = this.asTuple < from.asTuple

  /**
    * Returns true if this version's `major` version digit is lower than
    * the other one's, which may mean incompatibilities.
    */
  def isMajorDifferent(to: JavaVersion): Boolean = major < to.major

  override lazy val toString = {
    // An update of 0 prints no suffix, so "1.8.0_0" parses and prints back as "1.8.0".
    if (update > 0) s"$javaGeneration.$major.${minor}_$update"
    else s"$javaGeneration.$major.$minor"
  }

  /** Converts this Java version to a java linux package name. */
  lazy val toLinuxPackageName = s"java-$javaGeneration.$major.$minor-openjdk"

  /** Converts this Java version to a java linux package version number. */
  lazy val toLinuxPackageVersion = s"$javaGeneration.$major.$minor.$update"

}

object JavaVersion {

  def apply(versionStr: String): JavaVersion = {
    // parseAll must consume the whole string; inputs like "17" or "11.0.2+9" fail, and get then
    // throws.
    JavaVersionParser.parseAll(JavaVersionParser.parser, versionStr).get
  }

  /**
   * This throws when the running JVM reports a version without three dotted numbers.
   */
  def current() = JavaVersion(System.getProperty("java.version"))

  object JavaVersionParser extends RegexParsers {
    val versionPart = "[0-9]+".r ^^ { _.toInt}
    /**
     * "1.8.0_252" yields JavaVersion(1,8,0,252); without "_update" the update becomes 0.
     */
    val parser = (versionPart<~".")~(versionPart<~".")~versionPart~opt("_"~>versionPart) ^^ {
      case generation~major~minor~update =>
        JavaVersion(generation,major,minor,update.getOrElse(0))
    }
  }

}
