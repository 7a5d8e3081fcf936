/*
 * Exposes the current request's identity and audit flag as an implicit OccmContext.
 */
package com.soltevo.oncloud.config

import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.logging.Loggable

/**
  * OCCM context implicit.
  */
object OCCMContextImplicit extends Loggable {
  /**
   * Being a def, it rereads requestContext on every implicit use rather than caching the first
   * one.
   */
  implicit def occmContext: OccmContext = OccmContext(requestContext.actionName, requestContext.callerInfo.name, requestContext.requestId, requestContext.auditEnabled)

}
