/*
 * Adds a mediator protocol client, built on first use from the mixer's actor system, execution
 * context and request context.
 */
package com.soltevo.oncloud.mediator

import com.soltevo.oncloud.common._
import com.soltevo.oncloud.simplicator.client.mediator.MediatorProtocol

trait MediatorClient extends BaseClient {
  lazy val mediatorClient = MediatorProtocol(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, requestContext)
}
