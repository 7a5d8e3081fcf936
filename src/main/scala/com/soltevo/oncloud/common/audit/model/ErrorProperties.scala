/*
 * Captures a throwable's simple class name and stack trace.
 */
package com.soltevo.oncloud.common.audit.model

case class ErrorProperties(errorClass: String, errorStack: Seq[StackTraceElement]) {

  /**
   * Message and cause are dropped.
   */
  def this(t: Throwable) = this(t.getClass.getSimpleName, t.getStackTrace)
}
