/*
 * Decides which REST calls are audited and binds the audit writer to their resource methods. A
 * call that changes something (any verb but GET) is audited unless its method carries
 * @AuditOptedOut; a GET is audited only when its method carries @AuditOptedIn (downloads of
 * support data and backups).
 */
package com.soltevo.oncloud.audit

import javax.ws.rs.GET
import javax.ws.rs.container.{DynamicFeature, ResourceInfo}
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.Provider

@Provider
class AuditBinding extends DynamicFeature {

  override def configure(resourceInfo: ResourceInfo, context: FeatureContext): Unit =
    if (AuditBinding.isAuditedRequest(resourceInfo)) context.register(classOf[AuditRestWriter])
}

object AuditBinding {

  def isAuditedRequest(resourceInfo: ResourceInfo): Boolean = Option(resourceInfo.getResourceMethod).exists { method =>
    if (method.isAnnotationPresent(classOf[AuditOptedOut])) false
    else method.isAnnotationPresent(classOf[AuditOptedIn]) || !method.isAnnotationPresent(classOf[GET])
  }
}
