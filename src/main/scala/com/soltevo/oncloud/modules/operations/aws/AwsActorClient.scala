/*
 * Builds an AWS protocol client from the server's shared actor system and execution context, with
 * auditing switched off, caching disabled and the current request context.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.RequestContext.toOccmContext
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmServer.{actorSystem, ec}
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol

trait AwsActorClient extends Loggable {
  def awsClient(): AwsProtocol = AwsProtocol(
    actorSystem,
    ec,
    NoAuditService,
    cache = false,
    requestContext)
}
