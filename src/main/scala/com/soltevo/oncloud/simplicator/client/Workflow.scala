/*
 * Waiting and retrying for the flows that drive cloud resources and storage clusters: a delayed
 * start, polling a describe call until the resource shows the wanted state (monitor, monitorTrue),
 * retrying a failed action (retryAction, retryWhileFalse) and repeating a call while its result is
 * still incomplete (retryWhileIncomplete*). Every action is taken by name and evaluated afresh on
 * each attempt. Where a caller gives no poll count or interval, the monitor settings of
 * SettingsCache apply. Waiting uses the actor system's scheduler, so no thread is blocked.
 */
package com.soltevo.oncloud.simplicator.client

import java.util.concurrent.TimeoutException

import akka.actor.ActorSystem
import akka.pattern.after
import com.soltevo.oncloud.common.configuration.SettingsCache

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object Workflow {

  /**
   * Starts operation once delay has passed; the operation is not evaluated before then.
   */
  def withDelay[T](delay: FiniteDuration)(operation: => Future[T])(implicit actorSystem: ActorSystem): Future[T] =
    after(delay, actorSystem.scheduler)(attempt(operation))(actorSystem.dispatcher)

  /**
   * Polls fetchResource at once and then every retryInterval until it yields Some, and completes
   * with that value. It polls at most retries times and then fails with onTimeout. A failed poll
   * ends the monitoring at once with that failure.
   */
  def monitor[T](fetchResource: => Future[Option[T]],
                 retries: Int = SettingsCache.monitorSettings.maxRetries,
                 onTimeout: => Throwable = new TimeoutException("Timeout reached while waiting for the monitored resource"),
                 retryInterval: FiniteDuration = SettingsCache.monitorSettings.interval)
                (implicit actorSystem: ActorSystem): Future[T] = {
    implicit val ec: ExecutionContext = actorSystem.dispatcher

    def poll(remaining: Int): Future[T] = attempt(fetchResource).flatMap {
      case Some(resource) => Future.successful(resource)
      case None if remaining > 1 => withDelay(retryInterval)(poll(remaining - 1))
      case None => Future.failed(onTimeout)
    }

    poll(retries)
  }

  /**
   * monitor for a check that answers true once the wanted state is reached; completes with true,
   * or fails with failure when the polls run out.
   */
  def monitorTrue(isTrue: => Future[Boolean],
                  retries: Int = SettingsCache.monitorSettings.maxRetries,
                  failure: => Throwable = new TimeoutException("Timeout reached while waiting for the monitored condition"),
                  retryInterval: FiniteDuration = SettingsCache.monitorSettings.interval)
                 (implicit actorSystem: ActorSystem): Future[Boolean] =
    monitor(isTrue.map(done => if (done) Some(done) else None)(actorSystem.dispatcher), retries, failure, retryInterval)

  /**
   * Runs operation, and after a failure that discriminator accepts waits interval and runs it
   * again, at most count more times; the last failure, or one the discriminator rejects, is the
   * result.
   */
  def retryAction[T](count: Int, interval: FiniteDuration)
                    (operation: => Future[T], discriminator: Throwable => Boolean = _ => true)
                    (implicit actorSystem: ActorSystem): Future[T] = {
    implicit val ec: ExecutionContext = actorSystem.dispatcher
    attempt(operation).recoverWith {
      case NonFatal(e) if count > 0 && discriminator(e) =>
        withDelay(interval)(retryAction(count - 1, interval)(operation, discriminator))
    }
  }

  /**
   * Runs operation again, at the monitor interval and at most retries more times, while its
   * failure is one for which isFinal is false; a failure for which it is true ends the retries.
   */
  def retryWhileFalse[T](operation: () => Future[T], retries: Int, isFinal: Throwable => Boolean)
                        (implicit actorSystem: ActorSystem): Future[T] =
    retryAction(retries, SettingsCache.monitorSettings.interval)(operation(), e => !isFinal(e))

  /**
   * Calls callable, and while incomplete holds for its result waits retryInterval and calls it
   * again, at most retryCount more times; completes with the last result, complete or not.
   */
  def retryWhileIncomplete[T](retryCount: Int, retryInterval: FiniteDuration, callable: => Future[T])
                             (incomplete: T => Boolean)
                             (implicit actorSystem: ActorSystem): Future[T] = {
    implicit val ec: ExecutionContext = actorSystem.dispatcher
    attempt(callable).flatMap { result =>
      if (retryCount > 0 && incomplete(result))
        withDelay(retryInterval)(retryWhileIncomplete(retryCount - 1, retryInterval, callable)(incomplete))
      else Future.successful(result)
    }
  }

  /**
   * retryWhileIncomplete that fails with exception when the last result is still incomplete.
   */
  def retryWhileIncompleteWithException[T](retryCount: Int, retryInterval: FiniteDuration, exception: => Throwable)
                                          (callable: => Future[T])
                                          (predicate: T => Boolean)
                                          (implicit actorSystem: ActorSystem): Future[T] = {
    implicit val ec: ExecutionContext = actorSystem.dispatcher
    retryWhileIncomplete(retryCount, retryInterval, callable)(predicate).flatMap { result =>
      if (predicate(result)) Future.failed(exception) else Future.successful(result)
    }
  }

  /**
   * An action that throws instead of returning a failed future counts as a failed attempt.
   */
  private def attempt[T](action: => Future[T]): Future[T] =
    try action catch {
      case NonFatal(e) => Future.failed(e)
    }
}
