/*
 * Serializes a map of JSON fields to a string, masking string values under sensitive keys and
 * walking into nested objects.
 */
package com.soltevo.oncloud.common.utils

import argonaut.Json
import argonaut._
import Argonaut._

object Scrubber {

  /**
   * Matched as case-sensitive substrings of a key, so db_password is masked but Password is not.
   */
  val toBeScrubbed = Set("password","secretkey","accesskey","fingerprint","pwd", "passphrase", "privatekey", "applicationkey")

  def jsonScrub(fields: Map[Json.JsonField, Json]):String = {

    def scrubbed(key: String, value: Json) = {
      if (value.toString().isEmpty || toBeScrubbed.forall(!key.contains(_))) value
      else value.string.map{ x=> Json.jString("*****")}.get
    }

    // Masks sensitive string values, descending into nested objects
    def scrubPair(pair: (String, Json)): (String, Json) = {
      pair._2.string
      pair match {
        case(key: String, value: Json) if value.isString => (key, scrubbed(key, value))
        // Arrays and other non-string values fall to the last case and pass through unchanged.
        case(key: String, value: Json) if value.isObject => (key, Json(value.obj.get.toMap.map{scrubPair}.toList:_*))
        case e => e
      }
    }

    fields.map{scrubPair}.asJson.toString
  }
}
