/*
 * Supplies an Azure protocol client from the base client's actor system, completion hook and
 * request context, caching as the context's flag says.
 */
package com.soltevo.oncloud.modules.operations.azure

import com.soltevo.oncloud.common.RequestContext.toOccmContext
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol

trait AzureClient extends BaseClient {
  def azureClient: AzureProtocol = AzureProtocol(
    actorSystem,
    ec,
    onCompletionHook,
    requestContext.cacheEnabled,
    requestContext)
}
