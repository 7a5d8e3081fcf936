/*
 * Uploads an AutoSupport bundle to the configured ASUP URL with an HTTP POST, through the default
 * proxy when one is set. Any answer other than 2xx fails the upload.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.util.concurrent.TimeUnit

import akka.stream.ActorMaterializer
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import org.asynchttpclient.DefaultAsyncHttpClientConfig
import play.api.libs.ws.DefaultWSProxyServer
import play.api.libs.ws.ahc.AhcWSClient

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

trait AsupHttpSender extends Loggable {

  /**
   * Bundles can be large, so an upload may take this long.
   */
  val asupUploadTimeout = Duration(30, TimeUnit.MINUTES)

  private implicit def asupSenderEc: ExecutionContext = OccmActorServer.ec

  /**
   * Each call makes its own client and materializer and completes with the response body. The
   * future fails on a non-2xx answer or on a transport error.
   */
  def send(url: String, file: File, triggeredByUser: Boolean): Future[String] = {
    // The 30-minute timeout is 1,800,000 ms, which fits in an Int.
    val timeoutMillis = asupUploadTimeout.toMillis.toInt
    val materializer = ActorMaterializer()(OccmActorServer.actorSystem)
    // Both the connect and the request timeouts get the full upload timeout.
    val client = new AhcWSClient(new DefaultAsyncHttpClientConfig.Builder()
      .setConnectTimeout(timeoutMillis).setRequestTimeout(timeoutMillis).build())(materializer)
    val request = client.url(url).withHeaders(
      "Content-Type" -> "application/x-7z-compressed",
      "X-Occm-File-Name" -> file.getName,
      "X-Occm-Subject" -> (if (triggeredByUser) XHeaderFile.USER_TRIGGERED else XHeaderFile.SCHEDULED))
    // With no default proxy URL the request goes direct. With one, the host and port come from
    // that URL and the credentials and NTLM domain from the default proxy settings.
    val proxied = ProxyServerSettings.defaultProxy.url.fold(request) { proxy =>
      request.withProxyServer(DefaultWSProxyServer(proxy.getHost, proxy.getPort, principal = ProxyServerSettings.defaultProxy.userName,
        password = ProxyServerSettings.defaultProxy.password, ntlmDomain = ProxyServerSettings.defaultProxy.domain))
    }
    logger.info(s"Uploading ASUP file ${file.getName} (${file.length} bytes) to $url")
    val sent = proxied.post(file) map { response =>
      // Integer division sorts statuses by class: 204 / 100 = 2 passes, while 302 / 100 = 3 fails.
      if (response.status / 100 != 2) throw new RuntimeException(s"Sending ASUP to $url failed with status ${response.status}: ${response.body}")
      logger.info(s"ASUP file ${file.getName} sent to $url")
      response.body
    }
    // Closing happens only on completion, success or failure; closing earlier would cut off the
    // upload.
    sent.onComplete { _ => client.close(); materializer.shutdown() }
    sent
  }
}
