/*
 * All routes of the storage-cluster API (ZapiProtocol) as the simplicator serves them: the eight
 * route groups at their own prefixes and the remaining routes beside them, all under /zapi. The
 * server that mixes this in supplies zapiService and the execution context.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import com.soltevo.oncloud.simplicator.server.zapi.routes._
import spray.routing.Route

trait ZapiServerRoutes extends CertificateRoutes with CronJobScheduleRoutes with ExternalRouteTableRoutes
  with KeyManagersRoutes with NodeRoutes with SnapMirrorRoutes with SystemCliRoutes with TextFileRoutes
  with ClusterRoutes with NetworkRoutes with StorageRoutes with SvmRoutes {

  /**
   * No path of the protocol starts with a group's prefix followed by more characters, so a group's
   * prefix takes only its own requests.
   */
  val zapiRoutes: Route = pathPrefix("zapi") {
    pathPrefix("certificates") { certificateRoutes } ~
      pathPrefix("cron-job-schedules") { cronJobScheduleRoutes } ~
      pathPrefix("external-route-tables") { externalRouteTableRoutes } ~
      pathPrefix("key-managers") { keyManagersRoutes } ~
      pathPrefix("nodes") { nodeRoutes } ~
      pathPrefix("snapmirror") { snapMirrorRoutes } ~
      pathPrefix("system-cli") { systemCliRoutes } ~
      pathPrefix("text-files") { fileRoutes } ~
      clusterRoutes ~ networkRoutes ~ storageRoutes ~ svmRoutes
  }
}
