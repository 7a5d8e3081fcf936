/*
 * Wraps each proxied call in a retry loop for throttling errors. The HttpInvoker call is run again
 * after a pause taken from SettingsCache whenever the server answers with a bad request saying the
 * rate or request limit was exceeded, or that the service is unavailable. Retries count down from
 * the configured maximum. When they run out the call fails with SimplicatorException "Timed out",
 * and any other failure is passed on at once.
 */
package com.soltevo.oncloud.simplicator.auto

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorBadRequestException, SimplicatorException}
import com.soltevo.oncloud.simplicator.common.ProxySettings
import java.lang.reflect.{InvocationHandler, Method}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import spray.http.Uri

class ClientThrottleInvocationHandler(uri: Uri, actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, proxy: ProxySettings, oc: OccmContext) extends
  InvocationHandler with SimplicatorLoggable {

  /**
   * f is by-name and wrapped as () => f, so every attempt evaluates it again and sends a new
   * request instead of reusing the failed Future.
   */
  def callWithRateExceedGuard[T](f: => Future[T], maxRetry: Int = SettingsCache.throttleSettings.maxRetries)
                                (implicit actorSystem: ActorSystem): Future[T] = {
    //we have to use implicit here, because it's used in the retryOperation, and if we haven't declare it as implicit,
    //it will fail when compiling
    implicit val tec = ec

    def retryWithDelay[T](remainingRetries: Int, outException: => Throwable, operation: () => Future[T]): Future[T] = {
      Workflow.withDelay(SettingsCache.throttleSettings.interval) {
        retryOperation(remainingRetries, outException, operation)
      }
    }

    def retryOperation[T](remainingRetries: Int, outException: => Throwable, operation: () => Future[T]): Future[T] =
      // With maxRetry 2, the steps are: attempt, rate error, pause, attempt, rate error, pause.
      // Remaining then reaches 0 and gives Timed out without a third call. With maxRetry 0, f is
      // never called.
      if (remainingRetries == 0) {
        Future.failed(outException)
      } else {
        operation() recoverWith {
          // Message matching ignores case. Because of the remainingRetries > 0 guard, a negative
          // maxRetry runs f once and returns its error unchanged.
          case e: SimplicatorBadRequestException if (e.message.toLowerCase.contains("request limit exceeded") || e
            .message.toLowerCase.contains("rate exceeded")) && remainingRetries > 0 =>
            logger.warn(s"Rate exceeded - retrying ($remainingRetries left)")
            retryWithDelay(remainingRetries - 1, outException, operation)
          case e: SimplicatorBadRequestException if e.message.toLowerCase.contains("service is unavailable") &&
            remainingRetries > 0 =>
            logger.warn(s"Amazon service is unavailable - retrying ($remainingRetries left)")
            retryWithDelay(remainingRetries - 1, outException, operation)
          case NonFatal(e) =>
            Future.failed(e)
        }
      }

    retryOperation(maxRetry, new SimplicatorException("Timed out"), () => f)

  }

  /**
   * Always returns a Future, so it fits only interface methods whose declared return type accepts
   * one.
   */
  override def invoke(proxyObj: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
    callWithRateExceedGuard(HttpInvoker(method).invoke(cacheEnabled, uri, args)(actorSystem, ec, onCompletionHook, proxy, oc))(actorSystem)
  }
}
