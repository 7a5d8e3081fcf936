/*
 * Carries a per-request context (action, caller, request id, audit and simulation flags, optional
 * proxy settings) through a thread-local, into log MDC entries and out as HTTP headers. On the way
 * in, contextRoute reads the X- headers that asHeaders writes, rebuilds an OccmContext, puts three
 * of its fields into the MDC and stores it in the thread-local. Outbound calls can then turn
 * OccmContext() back into headers with asHeaders. Threads that never had a context set see a
 * headless "Standalone" one.
 */
package com.soltevo.oncloud.common.utils

import java.net.URI

import akka.http.scaladsl.server.Directive1
import org.apache.log4j.MDC
import akka.http.scaladsl.server.Directives._
import spray.http.HttpHeaders.RawHeader

object OccmContext {
  /**
   * Inheritable, so a thread created while a context is set starts with that same context object;
   * later set calls in either thread do not affect the other.
   */
  private val tls = new InheritableThreadLocal[OccmContext] {
    override def initialValue(): OccmContext = headless("Standalone")
  }

  def apply(): OccmContext = tls.get()

  def set(requestContext: OccmContext): Unit = tls.set(requestContext)

  def copy(): OccmContext = tls.get().copy()

  def clear(): Unit = tls.remove()

  /**
   * Runs block under requestContext, then restores the previous context even if block throws, so
   * nested calls unwind correctly.
   */
  def withOccmContext[T](requestContext: OccmContext)(block: => T): T = {
    val original = tls.get()
    set(requestContext)
    try {
      block
    } finally {
      set(original)
    }
  }

  def headless(actionName: String, caller: String = "", requestId: String = "", auditEnabled: Boolean = true,
               isSimulation: Boolean = false): OccmContext =
    new OccmContext(actionName, caller, requestId, auditEnabled, isSimulation)
}

object EmptyOccmContext {
  /**
   * Blank names and ids with auditing switched off, unlike headless, which audits by default.
   */
  val context = new OccmContext("", "", "", auditEnabled = false, isSimulation = false, ProxyConfiguration())
}

case class ProxyConfiguration(url: Option[URI] = None, userName: Option[String] = None, password: Option[String] = None,
                              domain: Option[String] = None)
case class OccmContext(actionName: String, caller: String, requestId: String, auditEnabled: Boolean, isSimulation: Boolean = false,
                       proxyConfiguration: ProxyConfiguration = ProxyConfiguration()) {
  /**
   * Replaces the whole proxy configuration, so any argument left out becomes None rather than
   * keeping its old value.
   */
  def updateProxy(url: Option[URI] = None, userName: Option[String] = None, password: Option[String] = None,
                  domain: Option[String] = None) = {
    copy(proxyConfiguration = ProxyConfiguration(url, userName, password, domain))
  }
}

object OccmRoutes {
  val REQUEST_ID_KEY = "OCCM-RequestId"
  val CALLER_NAME_KEY = "OCCM-Caller"
  val ACTION_NAME_KEY = "OCCM-Action"

  def setMDC(requestContext: OccmContext) = {
    MDC.put(REQUEST_ID_KEY, requestContext.requestId)
    MDC.put(ACTION_NAME_KEY, requestContext.actionName)
    MDC.put(CALLER_NAME_KEY, requestContext.caller)
  }

  def clearMDC() = MDC.clear()

  /**
   * Clears the entire MDC afterwards instead of restoring earlier entries, so keys set by an outer
   * caller are lost too.
   */
  def withMDC[U](requestContext: OccmContext)(block: => U): U = {
    setMDC(requestContext)
    try {
      block
    } finally {
      clearMDC()
    }
  }

  /**
   * The X-Simulation header is true if either the argument or the context asks for simulation.
   */
  def asHeaders(context: OccmContext, isSimulation: Boolean = false) = {
    def validPort(uri: URI) = if (uri.getPort > 0) s":${uri.getPort}" else ""
    def asUrl(uri: URI) = s"${uri.getScheme}://${uri.getHost}${validPort(uri)}"

    val generalHeaders = List(
      RawHeader("X-Request-Id", context.requestId),
      RawHeader("X-Audit-Enabled", context.auditEnabled.toString),
      RawHeader("X-Action-Name", context.actionName),
      RawHeader("X-Caller-Name", context.caller),
      RawHeader("X-Simulation", (isSimulation || context.isSimulation).toString)
    )

    // Proxy headers are sent only when a proxy URL is set; absent credentials go out as empty
    // strings.
    val proxyHeaders = context.proxyConfiguration.url.fold(List.empty[RawHeader])(
      url => {
        List(
          RawHeader("X-Proxy-Url", asUrl(url)),
          RawHeader("X-Proxy-UserName", context.proxyConfiguration.userName.getOrElse("")),
          RawHeader("X-Proxy-Password", context.proxyConfiguration.password.getOrElse("")),
          RawHeader("X-Proxy-Domain", context.proxyConfiguration.domain.getOrElse("")))
      })

    generalHeaders ++ proxyHeaders
  }

  def contextRoute: Directive1[OccmContext] = {
    // A missing header yields an empty string
    def singleHeader(headerValue: String): Directive1[String] = {
      optionalHeaderValueByName(headerValue) flatMap {
        case Some(value) => provide(value)
        case None => provide("")
      }
    }
    // A missing header yields false
    def singleHeaderAsBoolean(headerValue: String): Directive1[Boolean] = {
      optionalHeaderValueByName(headerValue) flatMap {
        // toBoolean accepts only "true" or "false" in any letter case; any other value throws
        // instead of defaulting.
        case Some(value) => provide(value.toBoolean)
        case None => provide(false)
      }
    }

    singleHeader("X-Action-Name") flatMap { actionName =>
      singleHeader("X-Caller-Name") flatMap { caller =>
        singleHeader("X-Request-Id") flatMap { requestId =>
          singleHeaderAsBoolean("X-Audit-Enabled") flatMap { audit =>
            singleHeaderAsBoolean("X-Simulation") flatMap { simulation =>
              singleHeader("X-Proxy-Url") flatMap { proxyUrl =>
                singleHeader("X-Proxy-UserName") flatMap { proxyUserName =>
                  singleHeader("X-Proxy-Password") flatMap { proxyPassword =>
                    singleHeader("X-Proxy-Domain") flatMap { proxyDomain =>
                      // Side effects run on the thread evaluating the directive: the MDC keys and
                      // the thread-local are set here and nothing in this route clears them.
                      MDC.put(ACTION_NAME_KEY, actionName)
                      MDC.put(CALLER_NAME_KEY, caller)
                      MDC.put(REQUEST_ID_KEY, requestId)

                      val requestContext = {
                        val c = OccmContext(actionName, caller, requestId, audit, simulation)
                        // An empty or missing X-Proxy-Url means no proxy; otherwise the other
                        // three values are wrapped in Some even when empty, and a malformed URL
                        // makes new URI throw.
                        if (proxyUrl.isEmpty)
                          c
                        else
                          c.updateProxy(Some(new URI(proxyUrl)), Some(proxyUserName), Some(proxyPassword), Some(proxyDomain))
                      }

                      OccmContext.set(requestContext)
                      provide(requestContext)
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
