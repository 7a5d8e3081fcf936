/*
 * Supplies the Jackson ObjectMapper that JAX-RS uses for JSON request and response bodies. The
 * no-argument constructor builds the mapper through JsonSupport.makeMapper, then registers a
 * module holding the PatternSerializers serializers and deserializers plus those for Uri and
 * NonEmptyOptionalString, and widens field visibility.
 */
package com.soltevo.oncloud.rest

import javax.ws.rs.{Consumes, Produces}
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.fasterxml.jackson.annotation.{PropertyAccessor, JsonAutoDetect}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer
import com.soltevo.oncloud.rest.validation.PatternSerializers
import com.soltevo.oncloud.rest.validation.{NonEmptyOptionalString, Uri}
import com.soltevo.oncloud.simplicator.auto.JsonSupport

@Provider
@Produces(Array("application/json"))
@Consumes(Array("application/json"))
class JacksonContextResolver(val objectMapper: ObjectMapper) extends ContextResolver[ObjectMapper] with JsonSupport {
  def this() {
    this(JsonSupport.makeMapper())
    // Entries are keyed by their handled class, so a later registration for the same class
    // replaces an earlier one.
    val customJacksonModule = new SimpleModule("ValidationSerializers")
    PatternSerializers.deserializers.foreach{d =>
      customJacksonModule.addDeserializer(d.handledType().asInstanceOf[Class[Any]], d.asInstanceOf[StdScalarDeserializer[Any]])
    }
    PatternSerializers.serializers.foreach{s =>
      customJacksonModule.addSerializer(s.handledType().asInstanceOf[Class[Any]], s.asInstanceOf[StdScalarSerializer[Any]])
    }
    customJacksonModule.addDeserializer(classOf[Uri], new Uri.UriDeserializer())
    customJacksonModule.addDeserializer(classOf[NonEmptyOptionalString], new NonEmptyOptionalString.NonEmptyOptionalStringDeserializer())
    customJacksonModule.addSerializer(classOf[Uri], new Uri.UriSerializer())
    customJacksonModule.addSerializer(classOf[NonEmptyOptionalString], new NonEmptyOptionalString.NonEmptyOptionalStringSerializer())
    // Visibility ANY lets Jackson read and write private fields that have no getters or setters.
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    objectMapper.registerModule(customJacksonModule)
  }
  val mapper = objectMapper
  /**
   * The requested type is ignored, so every class shares this one configured mapper.
   */
  override def getContext(`type`: Class[_]): ObjectMapper = objectMapper
}
