/*
 * Parses a dotted three-number version string such as "5.7.31" into a case class that compares
 * versions numerically and formats them as a version string or a package name pattern.
 */
package com.soltevo.oncloud.patch

import scala.math.Ordering.Implicits._
import scala.util.parsing.combinator.RegexParsers

object MySqlVersion {

  object MysqlVersionParser extends RegexParsers {
    val versionPart = "[0-9]+".r ^^ {_.toInt}

    val parser = (versionPart <~ ".") ~ (versionPart <~ ".") ~ versionPart ^^ {
      case major ~ release ~ version => MySqlVersion(major, release, version)
    }
  }

  /**
   * parseAll must consume the whole string, and .get throws on input like "5.7" or "5.7.31a".
   */
  def apply(versionStr: String): MySqlVersion = MysqlVersionParser.parseAll[MySqlVersion](MysqlVersionParser.parser, versionStr).get
}

case class MySqlVersion(major : Int, release : Int, version : Int) {
  lazy val asTuple = (major, release, version)

  /**
   * Compares the fields in order as integers, so 5.7.9 is older than 5.7.10.
   */
  def older(from: MySqlVersion) = this.asTuple < from.asTuple

  override lazy val toString = s"$major.$release.$version"

  /**
   * The wildcard matches any patch level within the major.release series.
   */
  lazy val toLinuxPackageName = s"mysql-community-server-$major.$release.*"

  lazy val toLinuxPackageVersion = s"$major.$release.$version"
}
