/*
 * Stand-in for de.heikoseeberger:akka-http-argonaut (object ArgonautSupport), which no registry
 * here serves: akka-http (un)marshallers for every type with an argonaut codec, reading and writing
 * application/json bodies.
 */
package de.heikoseeberger.akkahttpargonaut

import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.{HttpEntity, MediaTypes}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshaller}
import argonaut.{DecodeJson, EncodeJson, Parse}

object ArgonautSupport extends ArgonautSupport

trait ArgonautSupport {

  implicit def unmarshaller[A: DecodeJson]: FromEntityUnmarshaller[A] =
    Unmarshaller.byteStringUnmarshaller.forContentTypes(MediaTypes.`application/json`).mapWithCharset { (data, charset) =>
      Parse.decodeEither[A](data.decodeString(charset.nioCharset.name)).fold(error => throw new IllegalArgumentException(error), identity)
    }

  implicit def marshaller[A: EncodeJson]: ToEntityMarshaller[A] =
    Marshaller.withFixedContentType(MediaTypes.`application/json`) { value: A =>
      HttpEntity(MediaTypes.`application/json`, EncodeJson.of[A].encode(value).nospaces)
    }
}
