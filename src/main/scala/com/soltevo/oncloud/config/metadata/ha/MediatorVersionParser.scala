/*
 * Parses mediator version strings into MediatorMetadataVersion using regex combinators:
 * dot-separated numbers, an optional X-prefixed build, then a required update after an underscore
 * or a dash. The numeric list must have exactly three parts, or invalidFormatVersion is returned.
 */
package com.soltevo.oncloud.config.metadata.ha

import scala.util.parsing.combinator.RegexParsers

/** it is for parsing mediator version which is like 1.3.0X123_454
  */
class MediatorVersionParser extends RegexParsers {

  val versionPart: Parser[Int]       = """[0-9]+""".r          ^^ (_.toInt)
  val version: Parser[List[Int]]     = repsep(versionPart, ".")
  val buildParser: Parser[Int]       = "X" ~> versionPart
  val updateUnderscore: Parser[Int]  = "_" ~> versionPart
  val updateDash: Parser[Int]        = "-" ~> versionPart

  def version(version: List[Int], build: Int, update: Int): MediatorMetadataVersion = {
    if (version.length == 3) {
      new MediatorMetadataVersion(version, build, update)
    } else {
      MediatorMetadataVersion.invalidFormatVersion
    }
  }

  /**
   * For example, "1.3.0X123_454" yields List(1,3,0), build 123 and update 454.
   */
  val fullVersion: Parser[MediatorMetadataVersion] = version ~ opt(buildParser) ~ (updateUnderscore | updateDash) ^^ {
    case version ~ Some(build) ~ update => this.version(version, build, update)
    // A missing build becomes Int.MaxValue, so "1.3.0-7" gives List(1,3,0), Int.MaxValue and 7.
    case version ~ None ~ update => this.version(version, Int.MaxValue, update)
  }
}
