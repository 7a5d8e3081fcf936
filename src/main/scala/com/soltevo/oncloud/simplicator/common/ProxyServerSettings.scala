/*
 * The provider proxy that every simplicator client uses unless a call names another: set at
 * start and whenever the proxy configuration changes, cleared on reset.
 */
package com.soltevo.oncloud.simplicator.common

import java.net.URLEncoder

object ProxyServerSettings {

  @volatile var defaultProxy: ProxySettings = ProxySettings()

  def updateProxy(proxySettings: ProxySettings): Unit = defaultProxy = proxySettings

  def reset(): Unit = updateProxy(ProxySettings())

  /**
   * The default proxy's URL with "user:password@" in it when both are set and non-empty, for
   * tools that take the proxy as one URL; None without a default proxy.
   */
  def uriWithUserInfo: Option[String] = defaultProxy.url.map { uri =>
    val userInfo = (defaultProxy.userName, defaultProxy.password) match {
      case (Some(user), Some(password)) if user.nonEmpty && password.nonEmpty => s"${encodeUserInfo(user)}:${encodeUserInfo(password)}@"
      case _ => ""
    }
    s"${uri.getScheme}://$userInfo${uri.getHost}${if (uri.getPort != -1) s":${uri.getPort}" else ""}"
  }

  def encodeUserInfo(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
