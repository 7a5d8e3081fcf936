/*
 * Calls SwaggerResponseModifierFilter.filter with a null request and a reflective proxy as the
 * response context. The proxy keeps the entity in a local variable, so after the call the test can
 * compare what the filter left with what it was given.
 */
package com.soltevo.oncloud.rest

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import javax.ws.rs.container.{ContainerRequestContext, ContainerResponseContext}

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The response filter runs on every REST answer: one without an entity (login, logout: 204) and
 * one with a plain entity pass through unchanged.
 */
class SwaggerResponseModifierFilterTest {

  /**
   * The returned function reads the same var that setEntity writes, so it shows any entity the
   * filter set.
   */
  private def responseWith(entity: AnyRef): (ContainerResponseContext, () => AnyRef) = {
    var current = entity
    val handler = new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = method.getName match {
        case "getEntity" => current
        case "setEntity" => current = args(0); null
        // Any method other than getEntity or setEntity throws UnsupportedOperationException, so
        // the test fails if the filter touches anything else on the response.
        case other => throw new UnsupportedOperationException(other)
      }
    }
    val context = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[ContainerResponseContext]), handler)
    (context.asInstanceOf[ContainerResponseContext], () => current)
  }

  @Test
  def answersWithoutAndWithAnEntityPassUnchanged(): Unit = {
    val filter = new SwaggerResponseModifierFilter
    // null covers the answers with no entity (204); "about" covers a plain entity.
    for (entity <- Seq(null, "about")) {
      val (response, entityNow) = responseWith(entity)
      filter.filter(null.asInstanceOf[ContainerRequestContext], response)
      assertEquals(entity, entityNow())
    }
  }
}
