/*
 * Supplies one shared Jackson ObjectMapper to JAX-RS for reading and writing JSON bodies; the
 * no-argument constructor builds the mapper and adds custom serializers and deserializers for the
 * validation types.
 */
package com.soltevo.oncloud.rest2

import javax.ws.rs.{Consumes, Produces}
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.fasterxml.jackson.annotation.{JsonAutoDetect, PropertyAccessor}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.soltevo.oncloud.rest2.validation.{NonEmptyOptionalString, PatternSerializers, Uri}
import com.soltevo.oncloud.simplicator.auto.JsonSupport

@Provider
@Produces(Array("application/json"))
@Consumes(Array("application/json"))
class JacksonContextResolver(val objectMapper: ObjectMapper) extends ContextResolver[ObjectMapper] with JsonSupport {
  /**
   * Only this constructor registers the custom module and field visibility; a mapper passed to the
   * primary constructor is used exactly as given.
   */
  def this() {
    this(JsonSupport.makeMapper())
    val customJacksonModule = new SimpleModule("ValidationSerializers")

    for (serde <- PatternSerializers.deserializers) {
      // The cast widens the handled class so the wildcard-typed deserializer fits the type
      // parameter of addDeserializer.
      customJacksonModule.addDeserializer(serde.handledType().asInstanceOf[Class[Any]], serde)
    }

    for (serde <- PatternSerializers.serializers) {
      customJacksonModule.addSerializer(serde.handledType().asInstanceOf[Class[Any]], serde)
    }

    customJacksonModule.addDeserializer(classOf[Uri], new Uri.UriDeserializer())
    customJacksonModule.addDeserializer(classOf[NonEmptyOptionalString], new NonEmptyOptionalString.NonEmptyOptionalStringDeserializer())

    customJacksonModule.addSerializer(classOf[Uri], new Uri.UriSerializer())
    customJacksonModule.addSerializer(classOf[NonEmptyOptionalString], new NonEmptyOptionalString.NonEmptyOptionalStringSerializer())

    // Every field, private ones included, is read and written directly, without needing getters or
    // setters.
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    objectMapper.registerModule(customJacksonModule)
  }

  /**
   * The same mapper is returned whatever type is asked for.
   */
  override def getContext(`type`: Class[_]) = objectMapper

  val mapper = objectMapper
}
