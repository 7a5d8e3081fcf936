/*
 * Builds typed clients for the Simplicator server as JDK dynamic proxies. Each call on the
 * returned object goes to an InvocationHandler, which passes the method and its arguments to
 * HttpInvoker. The first overload chooses between the plain handler and the retrying one by
 * ClientBehavior, and takes the server URI from SettingsCache. The second takes the URI explicitly
 * and always uses the plain handler.
 */
package com.soltevo.oncloud.simplicator.auto

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.common.ProxySettings
import java.lang.reflect.{InvocationHandler, Proxy}
import scala.concurrent.ExecutionContext
import scala.reflect.ClassTag
import spray.http.Uri

object ClientFactory extends SimplicatorLoggable {

  /**
   * Sealed, so the compiler can check that the match in client covers every behavior.
   */
  sealed trait ClientBehavior

  case object ClientRegularBehavior extends ClientBehavior

  case object ClientThrottleBehavior extends ClientBehavior

  /**
    * Create a client for a service, read simplicator URI from configuration.
    *
    * @param onCompletionHook onCompletionHook callback for Simplicator client.
    * @param cacheEnabled Simplicator client cache feature.
    * @param proxy proxy used to access Simplicator server
    * @param clientBehavior request retry and rate control setting for Simplicator client.
    *                       Refer to [[ClientInvocationHandler]] and [[ClientThrottleInvocationHandler]].
    * @tparam T type of client to create
    * @return a client
    */
  def client[T](onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, proxy: ProxySettings, clientBehavior:
  ClientBehavior = ClientRegularBehavior)(implicit tag: ClassTag[T], actorSystem: ActorSystem, ec: ExecutionContext,
                                          oc: OccmContext): T = {

    // T must be an interface, since Proxy.newProxyInstance rejects classes. The proxy is defined
    // in T's own class loader, so it can see T.
    val classLoader = tag.runtimeClass.getClassLoader
    val cs: Array[Class[_]] = Array(tag.runtimeClass)
    val behavior = clientBehavior
    val handler: InvocationHandler = behavior match {
      case ClientRegularBehavior =>
        // The URI is read and parsed once, when the client is built. A later change to the setting
        // doesn't reach a client that already exists.
        new ClientInvocationHandler(Uri(SettingsCache.simplicatorUri), actorSystem, ec, onCompletionHook, cacheEnabled, proxy, oc)
      case ClientThrottleBehavior =>
        new ClientThrottleInvocationHandler(Uri(SettingsCache.simplicatorUri), actorSystem, ec, onCompletionHook, cacheEnabled, proxy, oc)
    }
    Proxy.newProxyInstance(classLoader,
      cs,
      handler).asInstanceOf[T]
  }

  /**
   * Uses a URI and dependencies passed in by the caller, and always builds
   * ClientInvocationHandler, so calls get none of the rate-limit retries.
   */
  def client[T](uri: Uri, actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook,
                cacheEnabled: Boolean, proxy: ProxySettings, oc: OccmContext)
               (implicit tag: ClassTag[T]): T = {

    Proxy.newProxyInstance(
      tag.runtimeClass.getClassLoader,
      Array(tag.runtimeClass),
      new ClientInvocationHandler(uri, actorSystem, ec, onCompletionHook, cacheEnabled, proxy, oc)
    ).asInstanceOf[T]
  }
}
