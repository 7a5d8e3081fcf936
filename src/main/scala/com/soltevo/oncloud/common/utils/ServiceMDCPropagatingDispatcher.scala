/*
 * Akka dispatcher that carries the submitting thread's logging MDC, OccmContext request context
 * and Shiro subject over to the thread that runs each task. Akka builds
 * ServiceMDCPropagatingDispatcher from dispatcher config, and it creates one
 * MDCPropagatingDispatcher. prepare() snapshots the three contexts on the calling thread, and each
 * task run through that context restores them before running and clears MDC and Shiro state
 * afterwards.
 */
package com.soltevo.oncloud.common.utils

import java.util.Hashtable
import java.util.concurrent.TimeUnit

import akka.dispatch._
import com.typesafe.config.Config
import org.apache.log4j.MDC
import org.apache.shiro.util.ThreadContext._

import scala.collection.convert.WrapAsScala
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{Duration, FiniteDuration}

class ServiceMDCPropagatingDispatcher(config: Config, prerequisites: DispatcherPrerequisites)
  extends MessageDispatcherConfigurator(config, prerequisites) {

  /**
   * Built once, so every dispatcher() call returns the same instance; the configured durations are
   * read in nanoseconds and milliseconds.
   */
  private val instance = new MDCPropagatingDispatcher(
    this,
    config.getString("id"),
    config.getInt("throughput"),
    FiniteDuration(config.getDuration("throughput-deadline-time", TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS),
    configureExecutor(),
    FiniteDuration(config.getDuration("shutdown-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS))

  override def dispatcher(): MessageDispatcher = instance
}

class MDCPropagatingDispatcher(configurator: MessageDispatcherConfigurator,
                               id: String,
                               throughput: Int,
                               throughputDeadlineTime: Duration,
                               executorServiceFactoryProvider: ExecutorServiceFactoryProvider,
                               shutdownTimeout: FiniteDuration)
  extends Dispatcher(configurator, id, throughput, throughputDeadlineTime, executorServiceFactoryProvider, shutdownTimeout) {

  override def prepare(): ExecutionContext = new ExecutionContext {
    // Cloned so that later MDC changes on the calling thread don't reach the task; this is null
    // when the caller has no MDC.
    val callingThreadMDCContext: Hashtable[_, _] =
      if (MDC.getContext == null) null
      else MDC.getContext.clone().asInstanceOf[Hashtable[_, _]]

    val callingThreadRequestContext = OccmContext.copy()

    val callingThreadSubject = get(SUBJECT_KEY)

    override def execute(r: Runnable): Unit = MDCPropagatingDispatcher.this.execute(new Runnable {
      override def run(): Unit = {
        if (callingThreadMDCContext != null) {
          val callingThreadMDCContextAsScallaMap = WrapAsScala.mapAsScalaMap(callingThreadMDCContext)
          callingThreadMDCContextAsScallaMap.iterator foreach { case (k: String, v: String) => MDC.put(k, v) }
        }

        OccmContext.set(callingThreadRequestContext)

        put(SUBJECT_KEY, callingThreadSubject)

        // Cleanup runs even if the task throws, so pooled threads don't keep this task's MDC or
        // Shiro values.
        try r.run() finally {
          MDC.clear()
          remove()
        }
      }
    })

    override def reportFailure(t: Throwable): Unit = MDCPropagatingDispatcher.this.reportFailure(t)
  }
}
