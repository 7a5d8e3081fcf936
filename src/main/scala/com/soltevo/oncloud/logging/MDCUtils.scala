/*
 * Copies the request id, action name and caller name from a RequestContext into the log4j MDC for
 * the duration of a block.
 */
package com.soltevo.oncloud.logging

import com.soltevo.oncloud.common.RequestContext
import org.apache.log4j.MDC

object MDCUtils {
  val REQUEST_ID_KEY = "OCCM-RequestId"
  val CALLER_NAME_KEY = "OCCM-Caller"
  val ACTION_NAME_KEY = "OCCM-Action"
}

trait MDCUtils {
  def setMDC(requestContext: RequestContext) = {
    MDC.put(MDCUtils.REQUEST_ID_KEY, requestContext.requestId)
    MDC.put(MDCUtils.ACTION_NAME_KEY, requestContext.actionName)
    MDC.put(MDCUtils.CALLER_NAME_KEY, requestContext.callerInfo.name)
  }

  def clearMDC() = MDC.clear()

  /**
   * The finally clears the whole MDC, even on an exception, so keys set by other code are removed
   * as well.
   */
  def withMDC[U](requestContext: RequestContext)(block: => U): U = {
    setMDC(requestContext)
    try {
      block
    }
    finally {
      clearMDC()
    }
  }
}
