/*
 * Parses an expands query parameter such as a.fields(b,c.fields(d)),e into a tree of Expand nodes,
 * and acts as a JAX-RS ParamConverter.
 */
package com.soltevo.oncloud.rest.expands

import javax.ws.rs.ext.ParamConverter
import scala.util.parsing.combinator._

object ExpandsParser {

  def fromString(value: String): Expands = new ExpandsParser().fromString(value)

}

/**
 * parsing the expands query parameter
 */
class ExpandsParser extends ParamConverter[Expands] with RegexParsers {

  /**
   * A name starts with a letter followed by letters or digits, or is a lone "*".
   */
  val fieldName: Parser[String] = """([a-zA-Z][a-zA-Z0-9]*)|[*]""".r

  /**
   * For "a.fields(b)" this yields Expand(a, List(Expand(b, Nil))).
   */
  def field: Parser[Expand] = (fieldName ~ opt(".fields(" ~> fieldList <~ ")")) ^^ {
    case f ~ None =>
      Expand(f, List.empty)
    case f1 ~ Some(f2) =>
      Expand(f1, f2)
  }

  /**
   * Recursing on the tail keeps input order, so "a,b,c" gives List(a, b, c).
   */
  def fieldList: Parser[List[Expand]] = (field ~ opt("," ~> fieldList)) ^^ {
    case f ~ None =>
      List(f)
    case f1 ~ Some(f2) =>
      f1 :: f2
  }

  val parser: Parser[List[Expand]] = fieldList

  /**
   * Parse the param value.
   * @param value the string to be parsed
   * @return the parsed result
   */
  override def fromString(value: String): Expands = Expands(value, parseAll(parser, value).getOrElse(List()))
  /**
   * Returns the stored raw text, so input that failed to parse, and thus has an empty expands
   * list, still comes back unchanged.
   */
  override def toString(value: Expands): String = value.raw

}
