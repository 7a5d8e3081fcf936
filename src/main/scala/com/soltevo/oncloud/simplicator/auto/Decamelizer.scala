/*
 * Turns a camel-case identifier into a spaced, title-cased label: a regex combinator grammar
 * splits it into words, then the companion object upper-cases known acronyms and rejoins listed
 * phrases.
 */
package com.soltevo.oncloud.simplicator.auto

import scala.util.parsing.combinator._

class Decamelizer extends RegexParsers {
  /**
   * Only the first word may be lower case, and it is capitalized, e.g. "vpc" becomes "Vpc".
   */
  val lowerCaseWord: Parser[String] = "([a-z]+\\d*)".r ^^ { _.capitalize }
  val titleCaseWord = "([A-Z][a-z]*\\d*)".r
  val abbreviation = "([A-Z][A-Z]+\\d*s*)".r

  val camelized1: Parser[List[String]] = (abbreviation | titleCaseWord) ~ opt(camelized1) ^^ {
    case w ~ None => List(w)
    case w ~ Some(list) => w :: list
  }

  // Only the first word may start in lower case
  val camelized: Parser[List[String]] = (lowerCaseWord | abbreviation | titleCaseWord) ~ opt(camelized1) ^^ {
    case w ~ None => List(w)
    case w ~ Some(list) => w :: list
  }
}

object Decamelizer {

  val acronyms = Seq("Lif", "Svm", "Sis", "Vsa", "Bgp", "Ip", "Nfs", "Vpc", "Vpn", "Ebs", "Vlan", "Vrf", "Igw")

  val noSpaces = Seq("Snap Mirror")

  /**
   * "Vpc" maps to "VPC" and "Vpcs" to "VPCs"; any other word maps to itself.
   */
  val acronymMap: Predef.Map[String, String] = (acronyms.map(a => (a, a.toUpperCase)) ++ acronyms.map(a => (a + "s", a.toUpperCase + "s"))).toMap.withDefault { w => w }

  val noSpacesMap: Predef.Map[String, String] = (noSpaces.map(a => (a, a.replace(" ", "")))).toMap.withDefault { w => w }

  def decamelize(text: String): String = {
    val parser = new Decamelizer()
    // get throws when the text does not parse, e.g. an empty string.
    val words = parser.parseAll(parser.camelized, text).get
    val withSpaces = words.map(acronymMap).mkString(" ").trim
    // Rejoin phrases that are written without spaces
    noSpaces.map(noSpace => withSpaces.replace(noSpace, noSpacesMap(noSpace))).mkString
  }
}
