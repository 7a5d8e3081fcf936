/*
 * Logs Azure SDK HTTP traffic and errors through the azure debug logger by acting as the SDK's
 * tracing interceptor. Only request, response and error events produce output, while the other
 * tracing hooks are left empty.
 */
package com.soltevo.oncloud.simplicator.server.azure

import java.util.HashMap

import com.microsoft.windowsazure.tracing.CloudTracingInterceptor
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import org.apache.http.{HttpRequest, HttpResponse}

class AzureTracer extends CloudTracingInterceptor {

  override def sendRequest(s: String, httpRequest: HttpRequest) : Unit = {
    DebugLogger.azure.logger.info(s"[request $s] - $httpRequest")
  }

  /**
   * Does nothing, as do information, configuration and exit, so these events never reach the log.
   */
  override def enter(s: String, o: scala.Any, s1: String, hashMap: HashMap[String, AnyRef]) : Unit = {
  }

  override def error(s: String, e: Exception) : Unit = {
    DebugLogger.azure.logger.error(s"[$s] - $e")
  }

  override def receiveResponse(s: String, httpResponse: HttpResponse) : Unit = {
    DebugLogger.azure.logger.info(s"[response $s] - $httpResponse")
  }

  override def information(s: String) : Unit = {
  }

  override def configuration(s: String, s1: String, s2: String) : Unit = {
  }

  override def exit(s: String, o: scala.Any) : Unit = {
  }
}
