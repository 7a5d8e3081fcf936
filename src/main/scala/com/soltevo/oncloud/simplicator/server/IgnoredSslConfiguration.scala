/*
 * For spray clients of hosts that present a self-signed certificate (the HA mediator): an
 * implicit SSL context that accepts any server certificate, which spray's default
 * ClientSSLEngineProvider picks up for the connections of the class that mixes this in.
 */
package com.soltevo.oncloud.simplicator.server

import java.security.cert.X509Certificate
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

trait IgnoredSslConfiguration {

  implicit lazy val trustingSslContext: SSLContext = {
    val acceptAll = new X509TrustManager {
      def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }
    val context = SSLContext.getInstance("TLS")
    context.init(null, Array[TrustManager](acceptAll), null)
    context
  }
}
