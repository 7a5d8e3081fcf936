/*
 * Supplies a log4j logger named for the concrete runtime class, plus a default RequestContext
 * built anew on each call.
 */
package com.soltevo.oncloud.logging

import com.soltevo.oncloud.common.RequestContext
import org.apache.log4j.{LogManager, Logger}

trait Loggable {

  val logger: Logger = LogManager.getLogger(this.getClass)

  def requestContext: RequestContext = RequestContext()
}
