/*
 * Parses version strings into MetadataVersion values using Scala parser combinators. A dotted
 * number list comes first, then an optional qualifier encoded as a (rank, number, extra) tuple, an
 * optional ".T" template number and an optional ".ha" or ".azure" suffix. The prefixed parser also
 * reads text before a dash. Absent numbers become Int.MinValue.
 */
package com.soltevo.oncloud.config.metadata

import scala.util.Try
import scala.util.matching.Regex
import scala.util.parsing.combinator._

class VersionParser extends RegexParsers {

  val prefix: Regex = """[\w|\.]+""".r
  val versionPart: Parser[Int] = """[0-9]+""".r ^^ {_.toInt}
  val version: Parser[List[Int]] = repsep(versionPart, ".")
  val prefixParser: Parser[String] = prefix <~ "-"
  val templateParser: Parser[Int] = ".T" ~> versionPart
  val timeStamp: Regex = """[0-9]+""".r

  // regular qualifiers
  // Quality of these qualifiers is ranked by first value, so that P > GA > RC > X > internal build
  // Parsers should be used in order
  // GA -> RC+X (special case for xcp) -> RC/P/X -> internal build
  val ga: Parser[(Int, Int, Int)] = """GA""".r ^^^ (0, 0, Int.MinValue)
  /**
   * Rank is P=1, RC=-1, X=-2, so "RC2" gives (-1, 2, Int.MinValue).
   */
  val qualifier: Parser[(Int, Int, Int)] = """RC|P|X""".r ~ versionPart ^^ {
    case range ~ qv => range match {
      case "P" => (1, qv, Int.MinValue)
      case "RC" => (-1, qv, Int.MinValue)
      case "X" => (-2, qv, Int.MinValue)
    }
  }
  // special qualifier for xcp format output: match RCxxXyy
  val rcQualifier: Parser[(Int, Int, Int)] = """RC""".r ~ versionPart ~ """X""".r ~ versionPart ^^ {
    // "RC3X4" gives (-1, 3, 4), putting the X number in the third slot that plain RC leaves at
    // Int.MinValue.
    case "RC" ~ rcv ~ "X" ~ xv => (-1, rcv, xv)
  }
  val internalBuild: Parser[(Int, Int, Int)] = "DEVN_" ~> timeStamp ~ ("_" ~> timeStamp) ^? {
    // Date and time digits are joined before toInt, so "DEVN_1_2" gives 12; a joined value beyond
    // Int range makes this parser fail.
    case date ~ time if Try((date + time).toInt).isSuccess => (-3, (date + time).toInt, Int.MinValue)
  }

  // format: 9.0.0X1 or 9.1X2 which is invalid version.
  // Add a flag to indicate this is invalid version, and give it a special precedence.
  def invalidQualifierVersion(prefix: String, version: List[Int], qualifier: Int): MetadataVersion =
    MetadataVersion(prefix, Int.MinValue +: version, (Int.MinValue, qualifier, Int.MinValue),
      Int.MinValue, ha = false, azure = false)

  /**
   * Alternatives are tried in order, so rcQualifier must precede qualifier, or "RC3X4" would stop
   * after "RC3".
   */
  val versionAndQualifier: Parser[MetadataVersion] = (version ~ opt(ga | rcQualifier | qualifier | internalBuild)) ^^ {
    case v ~ Some(q) => MetadataVersion("", v, q, Int.MinValue, ha = false, azure = false)
    // (0, -1) ranks below GA and P, but above RC and X
    case v ~ None => MetadataVersion("", v, (0, -1, Int.MinValue), Int.MinValue, ha = false, azure = false)
  }

  val versionAndQualifierAndTemplateNumber: Parser[MetadataVersion] = (
    versionAndQualifier ~ opt(templateParser) ~ opt(".ha" | ".azure")
    ) ^^ {
    case mv ~ tOpt ~ haOrAzureOpt =>
      mv.copy(template = tOpt.getOrElse(Int.MinValue), ha = haOrAzureOpt.contains(".ha"), azure = haOrAzureOpt.contains(".azure"))
  }

  val prefixAndVersionAndQualifierAndTemplateNumber: Parser[MetadataVersion] = (
    prefixParser ~ versionAndQualifierAndTemplateNumber
    ) ^^ {
    case pre ~ mv => mv.copy(prefix = pre)
  }

  val metadataVersionOnly: Parser[MetadataVersion] = (
    prefixParser ~ version ~ opt(prefix)
    ) ^^ {
    // With no trailing text, the qualifier is Int.MinValue; otherwise it is the negated hashCode
    // of that text.
    case p ~ v ~ prefixOpt => invalidQualifierVersion(p, v, prefixOpt.fold(Int.MinValue)(s => -s.hashCode))
  }

}
