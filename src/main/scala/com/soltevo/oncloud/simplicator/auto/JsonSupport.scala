/*
 * Bridges Jackson and spray by building one shared ObjectMapper and exposing it through JSON
 * helpers and a spray request unmarshaller. The mapper has Scala support, writes Durations as
 * strings and reads them back from strings, and skips unknown fields. The trait's helpers all go
 * through its abstract mapper, which the object fills with that configured instance. Field lookup
 * alone uses spray-json.
 */
package com.soltevo.oncloud.simplicator.auto

import java.lang.reflect.Type

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{DeserializationContext, DeserializationFeature, SerializerProvider, ObjectMapper}
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer
import com.fasterxml.jackson.module.scala.{DefaultScalaModule, experimental}
import com.soltevo.oncloud.common.SecretKeeper
import spray.http.HttpRequest
import spray.httpx.unmarshalling.{Deserialized, MalformedContent, Deserializer, FromRequestUnmarshaller}
import spray.json._

import scala.concurrent.duration.Duration

object JsonSupport extends JsonSupport {
  /**
   * Built once, when the object is first initialised, and shared by every helper call.
   */
  val mapper: ObjectMapper with experimental.ScalaObjectMapper = makeMapper()

  def makeMapper(): ObjectMapper with experimental.ScalaObjectMapper = {
    val customJacksonModule = new SimpleModule("Custom")
    customJacksonModule.addSerializer(classOf[Duration], new DurationSerializer)
    customJacksonModule.addDeserializer(classOf[Duration], new DurationDeserilizer)

    val mapper = new ObjectMapper with experimental.ScalaObjectMapper
    mapper.registerModules(DefaultScalaModule, customJacksonModule)
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) // ignore unknown properties
    mapper
  }

  def to[T](implicit m: Manifest[T]): FromRequestUnmarshaller[T] =
    new Deserializer[HttpRequest, T] {
      def apply(r: HttpRequest): Deserialized[T] = {
        // Any parse or mapping failure becomes a Left MalformedContent carrying the entity, so
        // spray rejects the request instead of the exception escaping.
        try Right(mapper.readValue[T](r.entity.asString))
        catch {
          case e: Exception => Left(MalformedContent(s"Bad request entity: ${r.entity}", e))
        }
      }
    }

  class DurationSerializer extends StdScalarSerializer[Duration](classOf[Duration]) {
    override def serialize(value: Duration, jgen: JsonGenerator, provider: SerializerProvider): Unit = {
      // A value such as 5 seconds is written as its toString, "5 seconds". The deserializer's
      // Duration(String) parses that text back.
      jgen.writeString(value.toString)
    }
  }

  class DurationDeserilizer extends StdScalarDeserializer[Duration](classOf[Duration]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Duration = Duration(jp.getText)
  }

  def getJsonFieldValue(json:String, field:String, subfield:String = "") ={
    if(subfield.isEmpty())
      // With no subfield, returns the top-level field's value. The cast throws if the JSON is not
      // an object, and head throws if the field is absent.
      json.parseJson.asInstanceOf[JsObject].getFields(field).head
    else
      // Descends one level: for {"a":{"b":1}} with field "a" and subfield "b", the result is
      // JsNumber(1).
      json.parseJson.asInstanceOf[JsObject].getFields(field).head.asJsObject.getFields(subfield).head
  }

}

trait JsonSupport {

  val mapper: ObjectMapper

  def toPrettyJson[T](obj: T): String = {
    val printer = mapper.writerWithDefaultPrettyPrinter()
    printer.writeValueAsString(obj)
  }

  def toJson[T](obj: T): String = {
    mapper.writeValueAsString(obj)
  }

  def fromJson(json: String, target: Type): Any = {
    // constructType turns a reflective Type into a JavaType, so the type arguments of a generic
    // type are kept when reading.
    mapper.readValue(json, mapper.constructType(target))
  }

  def fromJson[T](json: String, clazz: Class[T]): T = {
    mapper.readValue(json, clazz)
  }

  // NOTE: convert an object to Map[String, String]
  def toMap[T](obj: T, withScrub:Boolean=false): Map[String, String] = {
    // Round-trips through JSON text. When withScrub is set, the text passes through
    // SecretKeeper.jsonScrub before it is read back as a map.
    val jData = if(withScrub) SecretKeeper.jsonScrub(toJson(obj)) else toJson(obj)
    fromJson(jData, classOf[Map[String, String]])
  }

}
