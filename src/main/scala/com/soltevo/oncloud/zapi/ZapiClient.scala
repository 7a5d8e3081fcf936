/*
 * Supplies a storage-cluster API client built from the base client's actor system, completion
 * hook and request context, caching as the context's flag says.
 */
package com.soltevo.oncloud.zapi

import com.soltevo.oncloud.common.RequestContext.toOccmContext
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

trait ZapiClient extends BaseClient {
  def zapiClient: ZapiProtocol = ZapiProtocol(
    actorSystem,
    ec,
    onCompletionHook,
    requestContext.cacheEnabled,
    requestContext)
}
