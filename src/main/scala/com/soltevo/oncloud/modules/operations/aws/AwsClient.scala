/*
 * Supplies an AWS protocol client built from the base client's actor system, completion hook and
 * request context, caching per that context.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.RequestContext.toOccmContext
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol

trait AwsClient extends BaseClient {
  def awsClient: AwsProtocol = AwsProtocol(
    actorSystem,
    ec,
    onCompletionHook,
    requestContext.cacheEnabled,
    requestContext)
}
