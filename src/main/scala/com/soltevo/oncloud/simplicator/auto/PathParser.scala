/*
 * Turns a path template such as /volumes/{id}?size={s} into a concrete path by calling one
 * resolver for each bracketed path expression and another for each query value. eval builds a
 * fresh parser per call and runs the combinators over the whole string. It returns the built path,
 * every resolved value and the query map. Path segments are percent-encoded for '/' and ':', but
 * query values are left as resolved.
 */
package com.soltevo.oncloud.simplicator.auto

import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

import scala.util.parsing.combinator.RegexParsers

case class PathResolution(path: String, parameters: Map[String, String] = Map.empty, query: Map[String, String] = Map.empty)

object PathParser {

  /**
    * Parse path with parameter expansion
    * @param path a path specification that may include parameter expressions in {}
    * @param pathResolver a function that takes a parameter expression in path and returns the expansion value
    * @param queryResolver a function that takes a query parameter and returns the value
    * @return extracted parameters along with the result
    */
  def eval(path: String, pathResolver: String => String, queryResolver: String => String): PathResolution = {
    val parser = new PathParser(pathResolver, queryResolver)

    // parseAll fails unless the whole string is consumed, so trailing or malformed text raises an
    // exception rather than giving a partial result.
    parser.parseAll(parser.pathAndQuery, path).getOrElse(throw SimplicatorException(s"Failed parsing path: $path"))
  }

  /**
   * Any other character maps to itself, so encode("a/b:c") gives "a%2Fb%3Ac".
   */
  val pathParamEncoder = Map('/' -> "%2F", ':' -> "%3A").withDefault(_.toString)

  /**
    * encode characters that are not allowed as path parameter in REST API request
    * @param s a expanded path parameter value
    * @return a path parameter value safe to be used in REST API requests
    */
  def encode(s: String) = s.view.map(pathParamEncoder).mkString
}

class PathParser(val pathResolver: String => String, queryResolver: String => String) extends RegexParsers {
  /**
   * Filled as a side effect while parsing, so a new parser per eval keeps values from earlier
   * paths out.
   */
  var parameters: Map[String, String] = Map.empty

  def resolve(resolver: String => String): (String, String) => String = {
    case (name, expr) =>
      val resolved = resolver(expr)
      // A query name equal to an earlier path expression overwrites that recorded value.
      parameters = parameters.updated(name, resolved)
      resolved
  }

  // a name made of word characters, dashes and dots
  val expression = "[\\w\\-\\.]+".r
  val expressionInBrackets: Parser[String] = "{" ~ expression ~ "}" ^^ { case _ ~ expr ~ _ => resolve(pathResolver)(expr, expr) }
  val queryParam: Parser[(String, String)] = expression ~ "={" ~ expression ~ "}" ^^ {
    case param ~ _ ~ value ~ _ => param -> resolve(queryResolver)(param, value)
  }
  /**
   * Recursive, so "a={x}&b={y}" yields a's pair then b's; toMap later keeps the last of duplicate
   * names.
   */
  val queryParams: Parser[List[(String, String)]] = queryParam ~ opt("&" ~ queryParams) ^^ {
    case param ~ None => param :: Nil
    case param ~ Some(_ ~ queryParams) => param :: queryParams
  }
  val query: Parser[List[(String, String)]] = "?" ~ queryParams ^^ { case _ ~ queryParams => queryParams }
  val part: Parser[String] = expression | expressionInBrackets
  /**
   * Plain and resolved segments are both encoded, so a resolver returning "a/b" gives "/a%2Fb".
   */
  val path: Parser[String] = "/" ~ part ~ opt(path) ^^ {
    case _ ~ part ~ None => "/" + PathParser.encode(part)
    case _ ~ part ~ Some(pathStr) => "/" + PathParser.encode(part) + pathStr
  }
  val pathAndQuery: Parser[PathResolution] = path ~ opt(query) ^^ {
    case path ~ None => PathResolution(path, parameters)
    case path ~ Some(queryStr) => PathResolution(path, parameters, queryStr.toMap)
  }
}
