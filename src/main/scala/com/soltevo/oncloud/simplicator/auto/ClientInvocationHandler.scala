/*
 * Forwards every call on a proxy to an HttpInvoker built from the called Method. It runs with the
 * call's arguments and the handler's URI, cache flag and context, and returns its result as is.
 */
package com.soltevo.oncloud.simplicator.auto

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.common.ProxySettings
import java.lang.reflect.{InvocationHandler, Method}
import scala.concurrent.ExecutionContext
import spray.http.Uri

class ClientInvocationHandler(uri: Uri, actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, proxy: ProxySettings, oc: OccmContext) extends
  InvocationHandler {

  override def invoke(proxyObj: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
    // A new HttpInvoker is made for every call, including equals, hashCode and toString, which a
    // JDK proxy also routes here.
    val reflectedMethod = HttpInvoker(method)

    reflectedMethod.invoke(cacheEnabled, uri, args)(actorSystem, ec, onCompletionHook, proxy, oc)
  }
}
