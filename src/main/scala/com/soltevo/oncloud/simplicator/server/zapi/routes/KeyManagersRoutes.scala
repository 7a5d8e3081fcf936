/*
 * Maps key-manager HTTP requests onto ZAPI service calls: each handler passes the request's
 * credentials, plus any query value, body or path segment, to the service, and query and describe
 * results go back as JSON.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.Directives

trait KeyManagersRoutes extends Directives with ZapiRoutes {
  val zapiService: ZapiProtocol

  val keyManagersRoutes = {
    // Alternatives joined by ~ are tried in order, and a later one is tried only when an earlier
    // one rejects the request.
    zapiGet("query")(r => r.service.queryKeyManagers(r.creds) map toJson) ~
      zapiGetWithQuery("node-name")(r => r.service.describeKeyManagers(r.creds, r.queryValue) map toJson) ~
      zapiGet()(r => r.service.describeKeyManagers(r.creds) map toJson) ~
      zapiPost[AddKeyManagerRequest]("add")(r => r.service.addKeyManager(r.creds, r.entity)) ~
      zapiPost[SetupKeyManagerRequest]("setup")(r => r.service.setupKeyManager(r.creds, r.entity)) ~
      pathPrefix(Segment) { keyManagerIpAddress =>
        zapiDelete()(r => r.service.deleteKeyManager(r.creds, keyManagerIpAddress))
      } ~
      zapiPostNoEntity("restore")(r => r.service.restoreKeyManagers(r.creds))
  }
}
