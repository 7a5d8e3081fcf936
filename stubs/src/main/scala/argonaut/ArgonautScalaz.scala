/*
 * Stand-in for the partial lenses of io.argonaut:argonaut-scalaz (argonaut 6.2 moved them out of
 * its core, and no registry here serves that module): scalaz PLens views of a Json value as an
 * object, string, array or boolean, and of a JsonObject's field. get gives None when the value has
 * another JSON type or the field is missing; set replaces the viewed part.
 */
package argonaut

import argonaut.Json.{JsonArray, JsonField}
import scalaz.PLens
import scalaz.PLens.plensg

object ArgonautScalaz {

  val jObjectPL: PLens[Json, JsonObject] =
    plensg(json => json.obj.map(_ => (value: JsonObject) => Json.jObject(value)), _.obj)

  val jStringPL: PLens[Json, String] =
    plensg(json => json.string.map(_ => (value: String) => Json.jString(value)), _.string)

  val jArrayPL: PLens[Json, JsonArray] =
    plensg(json => json.array.map(_ => (value: JsonArray) => Json.jArray(value)), _.array)

  val jBoolPL: PLens[Json, Boolean] =
    plensg(json => json.bool.map(_ => (value: Boolean) => Json.jBool(value)), _.bool)

  def jsonObjectPL(field: JsonField): PLens[JsonObject, Json] =
    plensg(obj => obj(field).map(_ => (value: Json) => obj + (field, value)), _(field))
}
