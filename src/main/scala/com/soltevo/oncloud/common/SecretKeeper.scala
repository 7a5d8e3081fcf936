/*
 * Masks secret values in JSON and XML text by replacing them with five asterisks. JSON is masked
 * key by key through scrubbed, recursing into nested objects. XML is masked by rewriting whole
 * elements chosen by their label. Any failure returns the input unchanged.
 */
package com.soltevo.oncloud.common

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory

import com.soltevo.oncloud.logging.SimplicatorLoggable
import org.xml.sax.SAXParseException
import spray.json.{JsObject, JsString, JsValue, _}

import scala.util.control.NonFatal
import scala.xml._
import scala.xml.transform.{RewriteRule, RuleTransformer}

object SecretKeeper extends SimplicatorLoggable {

  /**
   * These are matched as substrings of the lowercased key, so "userPassword" and "db_pwd" both
   * match.
   */
  val toBeScrubbed = Set("password", "secretkey", "accesskey", "fingerprint", "pwd", "passphrase", "privatekey", "applicationkey")

  def jsonScrub(source: String): String = {
    def scrubPair(pair: (String, JsValue)): (String, JsValue) = pair match {
      case (key: String, value: JsString) =>
        (key, JsString(scrubbed(key.toLowerCase(), value.value)))
      case (key: String, innerObject: JsObject) =>
        (key, JsObject(innerObject.fields.map(scrubPair)))
      // Arrays, numbers and booleans are returned as they are.
      case anyOther => anyOther
    }

    if (source.isEmpty) {
      source
    } else {
      try {
        // The top level must be an object; an array or malformed text throws here and the original
        // source is returned.
        JsObject(source.parseJson.asJsObject.fields.map(scrubPair(_))).toString()
      } catch {
        case NonFatal(_) => source
      }
    }
  }

  def xmlScrub(xml: String): String = {
    val secrets = new RewriteRule {
      override def transform(n: Node) = n match {
        case e: Elem if e.label == "password" ||
          e.label == "new-password" ||
          e.label == "password-for-destination-url" ||
          e.label == "user-name" => Elem(null, e.label, Null, TopScope, false, Text("*****"))
        case x => x
      }
    }

    try {
      // parser that does not resolve external entities or DTDs
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val data = XML.withSAXParser(factory.newSAXParser()).load(new ByteArrayInputStream(xml.getBytes))
      new RuleTransformer(secrets).transform(data).mkString
    } catch {
      case ex:SAXParseException =>
        logger.error("invalid XML request", ex)
        xml
      case NonFatal(ex) =>
        logger.error("error while hiding secrets in request", ex)
        xml
    }
  }

  def scrubbed(key: String, value: String): String = {
    // Example: the key "apikey" contains no listed word, so its value stays. The key "newpassword"
    // contains "password", so its value becomes "*****".
    if (value.isEmpty || toBeScrubbed.forall(!key.contains(_))) {
      value
    } else {
      "*****"
    }
  }
}
