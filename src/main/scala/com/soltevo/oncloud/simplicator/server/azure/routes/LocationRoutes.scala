/*
 * Serves a GET route that lists all locations for the request's credentials and returns them as
 * JSON.
 */
package com.soltevo.oncloud.simplicator.server.azure.routes

import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.azure.AzureRoutes
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import spray.routing._

trait LocationRoutes extends Directives with ServerRoutes with AzureRoutes {
  val locationRoutes: Route = azureGet() { r =>
    // The result is turned into JSON inside map, not in the call itself.
    r.service.describeAllLocations(r.creds).map(toJson(_))
  }
}
