/*
 * Points a working environment's AutoSupport at the configured default proxy through a ZAPI call.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings._

import scala.concurrent.Future

class AsupProxySetter(val zapiClient: ZapiProtocol) {

  /**
   * With no default proxy, this returns an already completed empty string and makes no call;
   * otherwise the node is named weName-01 and the proxy is sent as host:port.
   */
  def setAsupProxyUrl(credentials: ZapiCredentials, weName: String): Future[String] = defaultProxy.url.map(uri => {
    zapiClient.setAutoSupportProxy(credentials, AsupModifyProxyUrlRequest(s"$weName-01", s"${uri.getHost}:${uri.getPort}"))
  }).getOrElse(Future.successful(""))

}
