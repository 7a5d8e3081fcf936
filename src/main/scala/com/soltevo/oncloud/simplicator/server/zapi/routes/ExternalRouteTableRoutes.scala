/*
 * Joins two routes with ~: one deletes an external route table named by a path segment, and the
 * other creates one from the posted body and renders the result with toJson.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.Directives

/**
 * External route table service routes.
 */
trait ExternalRouteTableRoutes extends Directives with ZapiRoutes {
  val zapiService: ZapiProtocol

  val externalRouteTableRoutes =
    // Any leading segment is taken as the table id, and requests that are not deletes fall through
    // to the create route.
    pathPrefix(Segment) { routeTableId =>
      zapiDelete() { r => r.service.deleteExternalRouteTable(r.creds, routeTableId) }
    } ~
      zapiPost() { r: ZapiRequestParamsWithEntity[CreateExternalRouteTableRequest] => r.service.createExternalRouteTable(r.creds, r.entity) map toJson }

}
