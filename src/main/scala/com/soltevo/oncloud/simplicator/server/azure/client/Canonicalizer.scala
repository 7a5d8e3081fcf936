/*
 * Builds a newline-separated canonical string from a Play WS request, in the layout Azure Storage
 * uses for shared-key signing: the method, then a fixed list of standard header values, then
 * sorted x-ms- headers, then a resource line. canonicalizeHttpRequest is the only public entry
 * point and fills one StringBuilder through the helpers in that order. getCanonicalizedResource
 * builds the resource line using parseQueryString and safeDecode. The object holds only constants,
 * so calls share no mutable state.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import java.net.URLDecoder
import java.util.Locale

import play.api.libs.ws.WSRequest

object Canonicalizer {

  /**
   * Only the builder's initial capacity; longer results simply grow the builder.
   */
  val ExpectedBlobQueueCanonicalizedStringLength = 300
  val EmptyString = ""
  /**
   * Each name yields exactly one line, in this order, and an absent header still yields an empty
   * line, so reordering or removing an entry changes every string produced.
   */
  val canoicalHeaders = Seq(
            "Content-Encoding",
            "Content-Language",
            "Content-Length",
            "Content-MD5",
            "Content-Type",
            "Date",
            "If-Modified-Since",
            "If-Match",
            "If-None-Match",
            "If-Unmodified-Since",
            "Range")

  /**
   * Header names are compared in lower case, so two headers differing only in case both enter
   * msHeaders, and find then returns the same first header twice, emitting a duplicate line.
   */
  private def addCanonicalizedHeaders(request: WSRequest, builder: StringBuilder) {
    var msHeaders = Seq[String]()
    request.headers.foreach{header =>
      if(header._1.toLowerCase.startsWith("x-ms-")){
        msHeaders = msHeaders :+ header._1.toLowerCase
      }
    }
    msHeaders = msHeaders.sorted
    msHeaders.foreach { sortedHeader =>
      val canonicalizedElement = new StringBuilder(sortedHeader)
      val delimiter = ":"
      // Retrieve the first header matching the current name
      request.headers.find(_._1.toLowerCase == sortedHeader).foreach { h =>
        // Only the first value of the header is used, with CRLF removed so the value stays on one
        // line, e.g. "a\r\n b" becomes "a b".
        val unfoldedValue = h._2.head.replace("\r\n", EmptyString)

        canonicalizedElement.append(delimiter)
        canonicalizedElement.append(unfoldedValue)

        appendCanonicalizedElement(builder, canonicalizedElement.toString())
      }
    }
  }

  /**
   * The newline is prepended, so sections are separated without a trailing newline.
   */
  private def appendCanonicalizedElement(builder: StringBuilder, element: String) {
    builder.append("\n")
    builder.append(element)
  }

  /**
   * For example, account "acct", path "/c/b" and query "restype=container&comp=list" give
   * "/acct/c/b\ncomp:list\nrestype:container".
   */
  private def getCanonicalizedResource(request: WSRequest, accountName: String): String = {
    // Resource path
    val resourcepath = new StringBuilder("/")
    resourcepath.append(accountName)
    resourcepath.append(request.uri.getPath)

    // Query parameters
    val canonicalizedResource = new StringBuilder(resourcepath.toString)
    val queryVariables = parseQueryString(request.uri.getRawQuery)
    var lowercasedKeyNameValue = Map[String, String]()
    // Keys differing only in case map to the same lowercase key, and updated overwrites rather
    // than merges, so only one of their value lists survives.
    for ((key, value) <- queryVariables) {
      // sort the values and join them with ","
      val sortedValues = value.sorted
      val stringValue = new StringBuilder()
      sortedValues.foreach{ v =>
        if(stringValue.nonEmpty){
          stringValue.append(",")
        }
        stringValue.append(v)
      }

      // <LowerCased String> from key
      lowercasedKeyNameValue = lowercasedKeyNameValue.updated(key.toLowerCase(Locale.US), stringValue.toString())
    }

    val sortedKeys = lowercasedKeyNameValue.keys.toSeq.sorted

    sortedKeys.foreach { key =>
      val queryParamString = new StringBuilder()
      queryParamString.append(key)
      queryParamString.append(":")
      queryParamString.append(lowercasedKeyNameValue.get(key).get)

      appendCanonicalizedElement(canonicalizedResource, queryParamString.toString())
    }

    // return the canonicalizedresouce
    canonicalizedResource.toString()
  }

  /**
   * Decodes percent-escapes but keeps each '+' literal, since URLDecoder alone would turn it into
   * a space; for example "a+b%20c" decodes "a", appends "+", then decodes "b%20c", giving "a+b c".
   */
  private def safeDecode(stringToDecode: String): String = {
    if (stringToDecode.length == 0) {
      return EmptyString
    }

    if (stringToDecode.contains("+")) {
      val outBuilder = new StringBuilder()
      var startDex = 0
      0 until stringToDecode.length foreach { m =>
        if (stringToDecode.charAt(m) == '+') {
          if (m > startDex) {
            outBuilder.append(URLDecoder.decode(stringToDecode.substring(startDex, m), "UTF-8"))
          }
          outBuilder.append("+")
          startDex = m + 1
        }
      }
      if(startDex != stringToDecode.length){
        outBuilder.append(URLDecoder.decode(stringToDecode.substring(startDex, stringToDecode.length), "UTF-8"))
      }

      return outBuilder.toString()
    }
    URLDecoder.decode(stringToDecode, "UTF-8")
  }

  /**
   * A null or empty query gives an empty map; anything up to the first '?' is dropped, and pairs
   * are split on '&', or on ';' only when no '&' occurs.
   */
  private def parseQueryString(parseString: String): Map[String, Seq[String]] = {
    var vparseString: String = Option(parseString).getOrElse("")
    var retVals = Map[String, Seq[String]]()

    if(vparseString.isEmpty){
      retVals
    } else {
      val queryDex = vparseString.indexOf("?")
      if(queryDex >= 0 && vparseString.length > 0){
        vparseString = vparseString.substring(queryDex + 1)
      }

      val valuePairs =
      if(vparseString.contains("&")){
        vparseString.split("&")
      } else {
        vparseString.split(";")
      }

      0 until valuePairs.length foreach{ m =>
        var key: String = null
        var value: String = null
        val equalDex = valuePairs(m).indexOf("=")
        // Pairs with no '=' or with '=' as their last character are skipped entirely.
        if(equalDex>=0 && equalDex != valuePairs(m).length -1){
          key = valuePairs(m).substring(0, equalDex)
          value = valuePairs(m).substring(equalDex + 1)

          //Key is to be case-insenstive
          key = safeDecode(key)
          value = safeDecode(value)

          // Empty decoded values are dropped; repeated keys keep their values in arrival order.
          retVals.get(key) match {
            case None =>
              if(value != EmptyString) {
                retVals = retVals.updated(key, Seq(value))
              }
            case Some(v) =>
              if(value != EmptyString){
                val newValues = v :+ value
                retVals = retVals.updated(key, newValues.toSeq)
              }
          }
        }
      }

      retVals
    }
  }

  def canonicalizeHttpRequest(request: WSRequest, accountName: String): String = {
    // The first element should be the Method of the request.
    // I.e. GET, POST, PUT, or HEAD,
    val builder = new StringBuilder(ExpectedBlobQueueCanonicalizedStringLength)
    builder.append(request.method)
    // The next elements are the standard headers
    canoicalHeaders.foreach { headerKey =>
      builder.append("\n")
      if(headerKey == "Date"){
        builder.append(EmptyString) // Date is left empty
      } else {
        // Retrieve header value
        val v1 = request.headers.find(_._1 == headerKey).getOrElse(("dummy", Seq("")))._2
        // Ignore if it's ContenLength and the actual content length is zero
        if(!(headerKey == "Content-Length" && v1.head == "0")) {
          builder.append(v1.head)
        }
      }
    }
    // The x-ms- headers must follow the standard headers and precede the resource line.
    addCanonicalizedHeaders(request, builder)
    appendCanonicalizedElement(builder, getCanonicalizedResource(request, accountName))
    builder.toString()
  }

}
