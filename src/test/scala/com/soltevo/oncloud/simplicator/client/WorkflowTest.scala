/*
 * Checks three retry helpers of Workflow using futures that count their own evaluations in an
 * AtomicInteger. monitor re-polls until the poll yields Some or its retries run out. retryAction
 * repeats a failed future while its discriminator accepts the failure. retryWhileIncomplete
 * repeats while a predicate holds on the result. One actor system, imported as an implicit for the
 * Workflow calls, is shared by every test and terminated once after the class.
 */
package com.soltevo.oncloud.simplicator.client

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

object WorkflowTest {
  implicit val system: ActorSystem = ActorSystem("workflow-test")

  @AfterClass def stop(): Unit = Await.ready(system.terminate(), 10.seconds)
}

class WorkflowTest {
  import WorkflowTest.system

  /**
   * Wraps the wait in Try so a test can read either the value or, through .failed, the exception
   * the future ended with; a wait longer than 10 seconds also lands as a Failure.
   */
  private def await[T](f: Future[T]) = Try(Await.result(f, 10.seconds))

  @Test def monitorPollsUntilTheResourceShowsUp(): Unit = {
    val polls = new AtomicInteger
    // The third evaluation gives Some, so with 5 retries allowed the monitor must stop after 3
    // polls, not 5.
    val result = Workflow.monitor(Future.successful(if (polls.incrementAndGet() == 3) Some("ready") else None),
      retries = 5, retryInterval = 10.millis)
    assertEquals("ready", await(result).get)
    assertEquals(3, polls.get)
  }

  @Test def monitorFailsWithOnTimeoutWhenThePollsRunOut(): Unit = {
    val polls = new AtomicInteger
    val timeout = new RuntimeException("not there")
    // Every poll is None, so all 4 retries are spent and the given exception itself, checked by
    // identity, becomes the failure.
    val result = Workflow.monitor(Future.successful { polls.incrementAndGet(); Option.empty[String] },
      retries = 4, onTimeout = timeout, retryInterval = 10.millis)
    assertSame(timeout, await(result).failed.get)
    assertEquals(4, polls.get)
  }

  @Test def retryActionRetriesOnlyTheFailuresItsDiscriminatorAccepts(): Unit = {
    val attempts = new AtomicInteger
    // Attempt 1's message passes the discriminator and is retried; attempt 2's is refused, so that
    // second failure is returned after exactly 2 attempts.
    val result = Workflow.retryAction(5, 10.millis)(
      Future.failed[String](new IllegalStateException(s"attempt ${attempts.incrementAndGet()}")),
      e => e.getMessage != "attempt 2")
    assertEquals("attempt 2", await(result).failed.get.getMessage)
    assertEquals(2, attempts.get)
  }

  @Test def retryWhileIncompleteEndsWithTheLastResult(): Unit = {
    val calls = new AtomicInteger
    // The calls yield 1, 2 and 3, and all stay below 10, so the first call plus 2 retries run out
    // and the last result, 3, comes back as a success rather than a failure.
    val result = Workflow.retryWhileIncomplete(2, 10.millis, Future.successful(calls.incrementAndGet()))(_ < 10)
    assertEquals(3, await(result).get)
  }
}
