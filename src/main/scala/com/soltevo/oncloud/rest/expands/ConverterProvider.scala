/*
 * Hands JAX-RS one shared ExpandsParser whenever a parameter of type Expands needs converting.
 */
package com.soltevo.oncloud.rest.expands

import java.lang.annotation.Annotation
import java.lang.reflect.Type
import javax.ws.rs.ext.{ParamConverter, ParamConverterProvider}

class ConverterProvider extends ParamConverterProvider {
  val expandsParser = new ExpandsParser()
  override def getConverter[T](rawType: Class[T], genericType: Type, annotations: Array[Annotation]): ParamConverter[T] = {
    if (rawType.equals(classOf[Expands])) {
     return expandsParser.asInstanceOf[ParamConverter[T]]
    }
    // Returning null lets JAX-RS look to other providers for every other type.
    null
  }
}
