/*
 * Joins the ZAPI route groups into one spray route under the path segments the ZapiProtocol client
 * calls after /zapi: the eight groups at their own prefixes (certificates, cron-job-schedules,
 * external-route-tables, key-managers, nodes, snapmirror, system-cli, text-files), then the cluster,
 * network, storage and SVM routes that serve the rest of the protocol. The class that mixes this in
 * supplies zapiService and binds zapiServerRoutes under "zapi".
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
    with TextFileRoutes
    with ClusterRoutes
    with NetworkRoutes
    with StorageRoutes
    with SvmRoutes {

  /**
   * No path of the protocol starts with a group's prefix followed by more characters, so a group's
   * prefix takes only its own requests; the routes after the groups match whole paths.
   */
  val zapiServerRoutes: Route =
    pathPrefix("certificates")(certificateRoutes) ~
      pathPrefix("cron-job-schedules")(cronJobScheduleRoutes) ~
      pathPrefix("external-route-tables")(externalRouteTableRoutes) ~
      pathPrefix("key-managers")(keyManagersRoutes) ~
      pathPrefix("nodes")(nodeRoutes) ~
      pathPrefix("snapmirror")(snapMirrorRoutes) ~
      pathPrefix("system-cli")(systemCliRoutes) ~
      pathPrefix("text-files")(fileRoutes) ~
      clusterRoutes ~ networkRoutes ~ storageRoutes ~ svmRoutes
}
