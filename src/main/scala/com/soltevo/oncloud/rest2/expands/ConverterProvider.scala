/*
 * Gives JAX-RS a converter for Expands parameters, reusing one ExpandsParser instance for every
 * call.
 */
package com.soltevo.oncloud.rest2.expands

import java.lang.annotation.Annotation
import java.lang.reflect.Type
import javax.ws.rs.ext.{ParamConverter, ParamConverterProvider}

class ConverterProvider extends ParamConverterProvider {
  val expandsParser = new ExpandsParser

  override def getConverter[T](rawType: Class[T], genericType: Type, annotations: Array[Annotation]) = {
    // Any other type gets null, so the runtime looks to other providers.
    if (rawType.equals(classOf[Expands])) {
      expandsParser.asInstanceOf[ParamConverter[T]]
    }
    else null
  }
}
