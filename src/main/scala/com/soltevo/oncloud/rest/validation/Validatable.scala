/*
 * Wraps raw strings in single-field Validatable types, so each carries a distinct type, while
 * implicit conversions let callers use them as plain values. Jackson serializers and deserializers
 * read and write these types as bare JSON strings. Uri can also be turned into a java.net.URI or a
 * JAX-RS UriBuilder.
 */
package com.soltevo.oncloud.rest.validation

import java.net.URL
import javax.ws.rs.core.UriBuilder

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{DeserializationContext, SerializerProvider}
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer

abstract class Validatable[T] extends Product1[T] {
  /**
   * Delegates to the wrapped value, so a wrapper around "abc" prints as abc rather than as
   * NonEmptyOptionalString(abc).
   */
  override def toString: String = _1.toString
}
object Validatable {
    /**
     * Implicit unwrap that lets any Validatable[T] be passed where a T is expected.
     */
    implicit def pimpMyValidatable[T](validatable : Validatable[T]) : T = validatable._1
    implicit def pimpMyValidatableOption[T](validatableOption : Option[Validatable[T]]) : Option[T] = validatableOption.map(_._1)
}

case class NonEmptyOptionalString(_1 : String) extends Validatable[String]
object NonEmptyOptionalString {
    implicit def unpimpNonEmptyOptionalString(string : String) : NonEmptyOptionalString = NonEmptyOptionalString(string)
    implicit def optionWayOne(string : Option[NonEmptyOptionalString]) : Option[String] = string.map(_._1)
    implicit def optionWayTwo(string : Option[String]) : Option[NonEmptyOptionalString] = string.map(NonEmptyOptionalString(_))

    class NonEmptyOptionalStringDeserializer extends StdScalarDeserializer[NonEmptyOptionalString](classOf[NonEmptyOptionalString]) {
        override def deserialize(jp: JsonParser, ctxt: DeserializationContext): NonEmptyOptionalString =
            // getValueAsString returns null for a JSON null, and Option(...).getOrElse turns that
            // into "", so the wrapped field is never null.
            NonEmptyOptionalString(Option(jp.getValueAsString).getOrElse(""))
    }

    class NonEmptyOptionalStringSerializer extends StdScalarSerializer[NonEmptyOptionalString](classOf[NonEmptyOptionalString]) {
        override def serialize(value: NonEmptyOptionalString, jgen: JsonGenerator, provider: SerializerProvider) = {
            jgen.writeString(value._1)
        }
    }
    val empty = NonEmptyOptionalString("")
}

case class Uri(_1 : String) extends Validatable[String] {
  /**
   * Parses through java.net.URL first, so a string with no known protocol, such as "example/path",
   * throws MalformedURLException here.
   */
  def asUri = new URL(_1).toURI
  def asUriBuilder = UriBuilder.fromUri(asUri)
}
object Uri {
    implicit def unpimpUri(string : String) = Uri(string)

    class UriDeserializer extends StdScalarDeserializer[Uri](classOf[Uri]) {
        override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Uri =
            Uri(Option(jp.getValueAsString).getOrElse(""))
    }

    class UriSerializer extends StdScalarSerializer[Uri](classOf[Uri]) {
        override def serialize(value: Uri, jgen: JsonGenerator, provider: SerializerProvider) = {
            jgen.writeString(value._1)
        }
    }
}

/**
 * Subclasses supply their PatternMessage at construction, and it is exposed as a public val.
 */
abstract class ValidatesWith(val validatesWith : PatternMessage) extends Validatable[String]
