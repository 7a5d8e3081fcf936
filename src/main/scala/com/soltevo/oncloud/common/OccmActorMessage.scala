/*
 * Base for actor messages, each carrying its request context.
 */
package com.soltevo.oncloud.common

abstract class OccmActorMessage() {
  val requestContext: RequestContext
}
