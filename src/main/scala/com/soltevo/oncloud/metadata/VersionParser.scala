/*
 * Parses version strings such as prefix-1.2P3.T4.ha into MetadataVersion values, built up from
 * number, qualifier, template and ha parsers. Each qualifier becomes a ranked pair. A fallback
 * parser takes a prefix, numbers and any trailing text, and marks its result with Int.MinValue.
 */
package com.soltevo.oncloud.metadata

import scala.util.Try
import scala.util.parsing.combinator.RegexParsers

class VersionParser extends RegexParsers {
  val prefix = """[\w|\.]+""".r
  val versionPart: Parser[Int] = regex("""[0-9]+""".r) ^^ { _.toInt }
  val version: Parser[List[Int]] = repsep(versionPart, ".")
  val prefixParser: Parser[String] = prefix <~ "-"
  val templateParser: Parser[Int] = ".T" ~> versionPart
  val timeStamp = """[0-9]+""".r
  val ga: Parser[(Int, Int)] = regex("GA".r) ^^^ (0, 0)
  /**
   * The first element ranks the kind: P is 1, above GA at 0, then RC at -1, X at -2, and DEVN
   * builds at -3; the second is the number after it.
   */
  val qualifier: Parser[(Int, Int)] = (regex("RC|P|X".r) ~ versionPart) ^^ {
    case "P" ~ qv => (1, qv)
    case "RC" ~ qv => (-1, qv)
    case "X" ~ qv => (-2, qv)
  }
  val internalBuild: Parser[(Int, Int)] =
    "DEVN_" ~> timeStamp ~ ("_" ~> timeStamp) ^? {
      // The digit strings are joined before conversion, so DEVN_12_34 yields (-3, 1234); a joined
      // value beyond Int range makes this parser fail.
      case date ~ time if Try((date + time).toInt).isSuccess => (-3, (date + time).toInt)
    }
  val versionAndQualifier: Parser[MetadataVersion] =
    (version ~ opt(ga | qualifier | internalBuild)) ^^ {
      case v ~ Some(q) => MetadataVersion("", v, q, Int.MinValue, false)
      // No qualifier gives (0, -1), just below GA's (0, 0).
      case v ~ None => MetadataVersion("", v, (0, -1), Int.MinValue, false)
    }
  val versionAndQualifierAndTemplateNumber: Parser[MetadataVersion] =
    (versionAndQualifier ~ templateParser ~ opt(".ha")) ^^ {
      case mv ~ t ~ haOpt => mv.copy(template = t, ha = haOpt.isDefined)
    }
  val prefixAndVersionAndQualifierAndTemplateNumber: Parser[MetadataVersion] =
    (prefixParser ~ versionAndQualifierAndTemplateNumber) ^^ {
      case pre ~ mv => mv.copy(prefix = pre)
    }
  def invalidQualifierVersion(
      prefix: String,
      version: List[Int],
      qualifier: Int
    ): MetadataVersion = {
    // Int.MinValue at the head of the list and pair sets these results apart from parsed ones.
    MetadataVersion(prefix,
                    Int.MinValue +: version,
                    (Int.MinValue, qualifier),
                    Int.MinValue,
                    false)
  }
  val metadataVersionOnly: Parser[MetadataVersion] =
    (prefixParser ~ version ~ opt(prefix)) ^^ {
      // an unrecognised trailing part is turned into a qualifier via its hash
      case p ~ v ~ prefixOpt =>
        invalidQualifierVersion(p, v, prefixOpt.fold(Int.MinValue)(x => -x.hashCode))
    }
}
