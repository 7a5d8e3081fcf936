/*
 * Reads a named bean property from any object by reflection. It keeps one introspected descriptor
 * per runtime class, so repeated reads on the same class skip introspection.
 */
package com.soltevo.oncloud.simplicator.auto

import com.fasterxml.jackson.module.scala.introspect.BeanIntrospector
import com.google.common.cache.{CacheBuilder, CacheLoader}

object Getter {

  /**
   * The cache has no size limit or expiry, so every class seen stays cached for the life of the
   * process.
   */
  val getterByClassCache: com.google.common.cache.LoadingCache[Class[_], Getter] = CacheBuilder.newBuilder()
    .build(new CacheLoader[Class[_], Getter] {
      override def load(clazz: Class[_]): Getter = new Getter(clazz)
    })

  def apply(obj: AnyRef, field: String): Option[AnyRef] = {
    getterByClassCache.get(obj.getClass)
      .get(obj, field)
  }

}

/**
  * helper class to ease getting property of given object.
  *
  * @param clazz target object's class
  */
class Getter(clazz: Class[_]) {
  val descriptor = BeanIntrospector(clazz)

  def get(obj: AnyRef, field: String): Option[AnyRef] = {
    // Returns None when no property has that name. Otherwise it invokes that property's getter on
    // obj.
    descriptor.properties.find(_.name == field)
      .map(_.getter.get.invoke(obj))
  }

}
