/*
 * Gives BaseClient subclasses a connectivity probe client.
 */
package com.soltevo.oncloud.connectivity

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.RequestContext._
import com.soltevo.oncloud.simplicator.client.connectivity._

trait ConnectivityProbeClient extends BaseClient {
  /**
   * Lazy, so it is built on first access and captures requestContext and its cache flag at that
   * moment.
   */
  lazy val probeClient = ConnectivityProbeProtocol(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, requestContext)
}
