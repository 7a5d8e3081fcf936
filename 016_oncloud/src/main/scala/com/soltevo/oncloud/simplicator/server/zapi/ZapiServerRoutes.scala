/*
 * Joins the ZAPI route groups into one spray route under the path segments the ZapiProtocol client
 * calls after /zapi (certificates, cron-job-schedules, external-route-tables, key-managers, nodes,
 * snapmirror, system-cli, text-files). The class that mixes this in supplies zapiService and binds
 * zapiServerRoutes under "zapi".
 */
package com.soltevo.oncloud.simplicator.server.zapi

import com.soltevo.oncloud.simplicator.server.zapi.routes._
import spray.routing.{Directives, Route}

trait ZapiServerRoutes
  extends Directives
    with CertificateRoutes
    with CronJobScheduleRoutes
    with ExternalRouteTableRoutes
    with KeyManagersRoutes
    with NodeRoutes
    with SnapMirrorRoutes
    with SystemCliRoutes
    with TextFileRoutes {

  val zapiServerRoutes: Route =
    pathPrefix("certificates")(certificateRoutes) ~
      pathPrefix("cron-job-schedules")(cronJobScheduleRoutes) ~
      pathPrefix("external-route-tables")(externalRouteTableRoutes) ~
      pathPrefix("key-managers")(keyManagersRoutes) ~
      pathPrefix("nodes")(nodeRoutes) ~
      pathPrefix("snapmirror")(snapMirrorRoutes) ~
      pathPrefix("system-cli")(systemCliRoutes) ~
      pathPrefix("text-files")(fileRoutes)
}
