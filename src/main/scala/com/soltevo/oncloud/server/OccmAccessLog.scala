/*
 * Sends Jetty's NCSA access-log lines to log4j at info level and, when a response's length is
 * unknown, substitutes the bytes actually written.
 */
package com.soltevo.oncloud.server

import java.lang.reflect.Field

import org.apache.log4j.Logger
import org.eclipse.jetty.server.{AbstractNCSARequestLog, Request, RequestLog, Response}

class OccmAccessLog extends AbstractNCSARequestLog with RequestLog {

  private val log = Logger.getLogger(getClass)
  /**
   * A reflective handle on Response's private length field; getDeclaredField throws if the field
   * is absent, failing construction.
   */
  private val contentLengthField: Field = classOf[Response].getDeclaredField("_contentLength")
  contentLengthField.setAccessible(true)

  override def isEnabled(): Boolean = true

  override def write(requestEntry: String): Unit = log.info(requestEntry)

  /**
   * This extends the existing log function, however jetty may have already calculated the response
   * length to be -1. In the case of late flushed writes, we may get a better length by looking
   * at the number of bytes written through the stream and updating the Response object's
   * internal field so the existing ncsa log format picks up the value.
   */
  override def log(request: Request, response: Response): Unit = {
    // -1 means unknown; the field is overwritten only when the output stream reports a real count.
    if (response.getLongContentLength == -1 && response.getHttpOutput.getWritten != -1) {
      contentLengthField.setLong(response, response.getHttpOutput.getWritten)
    }
    super.log(request, response)
  }
}
