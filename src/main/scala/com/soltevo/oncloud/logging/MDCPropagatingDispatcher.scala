/*
 * Lets Akka run tasks under the caller's logging and security state. The configurator builds one
 * dispatcher from its config block and returns that same instance every time. Each prepare() call
 * snapshots the scheduling thread's log4j MDC, RequestContext and Shiro subject. The wrapped
 * runnable restores them on the worker thread, runs the task, then clears all three so nothing
 * leaks into the next task on that pooled thread.
 */
package com.soltevo.oncloud.logging

import java.util.Hashtable
import java.util.concurrent.TimeUnit._

import akka.dispatch._
import com.soltevo.oncloud.common.RequestContext
import com.typesafe.config.Config
import org.apache.log4j.MDC
import org.apache.shiro.util.ThreadContext

import scala.collection.convert.WrapAsScala
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.ExecutionContext

/**
 * Akka dispatcher that propagates the Mapped Diagonstic Context from the thread that
 * schedules a runnable to the actual runnable.
 */
class MDCPropagatingDispatcherConfigurator(
    config: Config,
    prerequisites: DispatcherPrerequisites) extends MessageDispatcherConfigurator(config, prerequisites) {

  /**
   * Built once at construction; throughput-deadline-time is read in nanoseconds and
   * shutdown-timeout in milliseconds.
   */
  private val instance: MDCPropagatingDispatcher = new MDCPropagatingDispatcher(
    this,
    config.getString("id"),
    config.getInt("throughput"),
    FiniteDuration(config.getDuration("throughput-deadline-time", NANOSECONDS), NANOSECONDS),
    configureExecutor(),
    FiniteDuration(config.getDuration("shutdown-timeout", MILLISECONDS), MILLISECONDS))

  override def dispatcher(): MessageDispatcher = instance
}

class MDCPropagatingDispatcher(
    configurator: MessageDispatcherConfigurator,
    id: String,
    throughput: Int,
    throughputDeadlineTime: Duration,
    executorServiceFactoryProvider: ExecutorServiceFactoryProvider,
    shutdownTimeout: FiniteDuration)
  extends Dispatcher(
    configurator,
    id,
    throughput,
    throughputDeadlineTime,
    executorServiceFactoryProvider,
    shutdownTimeout) {

  /**
   * The vals below are evaluated on the scheduling thread, so they capture that thread's state;
   * the MDC table is cloned, so the caller's later MDC changes do not reach queued tasks.
   */
  override def prepare(): ExecutionContext = new ExecutionContext {
    private val callingThreadMDCContext: Hashtable[_, _] = if(MDC.getContext != null) MDC.getContext.clone().asInstanceOf[Hashtable[_, _]] else null
    private val callingThreadRequestContext: RequestContext = RequestContext.copy
    private val callingThreadSubject: AnyRef = ThreadContext.get(ThreadContext.SUBJECT_KEY)

    override def execute(r: Runnable): Unit = MDCPropagatingDispatcher.this.execute(new Runnable {
      override def run(): Unit = {
        if (callingThreadMDCContext != null) {
          val callingThreadMDCContextAsScallaMap = WrapAsScala.mapAsScalaMap(callingThreadMDCContext)
          callingThreadMDCContextAsScallaMap.iterator.foreach { case (k: String, v: String) => MDC.put(k, v) }
        }
        RequestContext.set(callingThreadRequestContext)
        ThreadContext.put(ThreadContext.SUBJECT_KEY, callingThreadSubject)
        // Cleanup runs even if the task throws; MDC and ThreadContext are wiped rather than
        // restored to the worker's earlier values.
        try r.run() finally {
          RequestContext.clear
          MDC.clear()
          ThreadContext.remove()
        }
      }
    })

    override def reportFailure(t: Throwable): Unit = MDCPropagatingDispatcher.this.reportFailure(t)
  }

}
