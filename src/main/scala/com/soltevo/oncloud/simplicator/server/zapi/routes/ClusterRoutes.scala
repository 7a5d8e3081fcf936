/*
 * Serves the cluster-wide calls of ZapiProtocol under /zapi: the cluster itself (create, join,
 * versions, state, failover), connectivity, system info, licenses, subscriptions, the snapshot and
 * SnapMirror policies, the AutoSupport proxy, application records, users, node system images and
 * the cluster image repository. Each route passes the request's credentials, and its body, path
 * segment or query value, to one call of the service; text results go back as they are, others as
 * JSON.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.{Directives, Route}

trait ClusterRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  /**
   * A prefix such as "cluster" also matches the start of "cluster-peers"; the routes under it
   * then reject, so the request goes on to the alternatives after it.
   */
  val clusterRoutes: Route =
    pathPrefix("cluster") {
      pathEnd {
        zapiGet() { r => r.service.describeClusterInfo(r.creds) map toJson } ~
          zapiPost[CreateClusterRequest]() { r => r.service.createCluster(r.creds, r.entity) }
      } ~
        zapiGet("version") { r => r.service.describeOntapVersion(r.creds) map toJson } ~
        zapiGet("full-version") { r => r.service.describeOntapFullVersion(r.creds) map toJson } ~
        zapiGet("api-version") { r => r.service.describeApiVersion(r.creds) map toJson } ~
        zapiGet("active") { r => r.service.describeClusterActive(r.creds) map toJson } ~
        zapiGet("failover") { r => r.service.describeClusterFailover(r.creds) map toJson } ~
        zapiPost[JoinClusterRequest]("join") { r => r.service.joinCluster(r.creds, r.entity) }
    } ~
      zapiGet("connectivity") { r => r.service.describeConnectivity(r.creds) map toJson } ~
      pathPrefix("system") {
        zapiGet("info") { r => r.service.describeSystemInfo(r.creds) map toJson }
      } ~
      path("licenses") {
        zapiGet() { r => r.service.describeLicenses(r.creds) map toJson } ~
          zapiPost[AddLicenseRequest]() { r => r.service.addLicense(r.creds, r.entity) }
      } ~
      path("subscriptions") {
        zapiGet() { r => r.service.describeSubscription(r.creds) map toJson } ~
          zapiPost[AddSubscriptionRequest]() { r => r.service.addSubscription(r.creds, r.entity) }
      } ~
      pathPrefix("policies") {
        zapiGet("snapshot") { r => r.service.describeSnapshotPolicies(r.creds) map toJson } ~
          zapiGet("snapmirror") { r => r.service.describeSnapMirrorPolicies(r.creds) map toJson }
      } ~
      pathPrefix("autosupport") {
        zapiPut[AsupModifyProxyUrlRequest]("proxy") { r => r.service.setAutoSupportProxy(r.creds, r.entity) }
      } ~
      path("application-records") {
        zapiGetWithOptionalQuery("name") { (r, name) => r.service.describeApplicationRecord(r.creds, name) map toJson } ~
          zapiPost[ApplicationRecord]() { r => r.service.createApplicationRecord(r.creds, r.entity) } ~
          zapiPut[ApplicationRecord]() { r => r.service.modifyApplicationRecord(r.creds, r.entity) }
      } ~
      pathPrefix("users") {
        pathEnd {
          zapiPost[CreateUserRequest]() { r => r.service.createUser(r.creds, r.entity) }
        } ~
          zapiPut[ModifyUserPasswordRequest]("password") { r => r.service.modifyUserPassword(r.creds, r.entity) } ~
          zapiPut[UnlockUserPasswordRequest]("unlock") { r => r.service.unlockUserAccount(r.creds, r.entity) } ~
          zapiPut[ModifySvmPasswordRequest]("svm-password") { r => r.service.modifySvmPassword(r.creds, r.entity) }
      } ~
      pathPrefix("system-images") {
        pathEnd {
          zapiGet() { r => r.service.describeSystemImages(r.creds) map toJson }
        } ~
          zapiPut[SetDefaultImageRequest]("default") { r => r.service.setDefaultImage(r.creds, r.entity) } ~
          pathPrefix("download") {
            pathEnd {
              zapiPost[DownloadUnpackSystemImageRequest]() { r => r.service.downloadUnpackSystemImage(r.creds, r.entity) }
            } ~
              path(Segment) { nodeName =>
                zapiGet() { r => r.service.downloadUnpackSystemImageStatus(r.creds, nodeName) map toJson }
              }
          }
      } ~
      pathPrefix("cluster-image") {
        pathPrefix("repository") {
          pathEnd {
            zapiGet() { r => r.service.describeClusterImageRepository(r.creds) map toJson }
          } ~
            path(Segment) { version =>
              zapiDelete() { r => r.service.deleteClusterImage(r.creds, version) }
            }
        } ~
          path("download") {
            zapiPost[DownloadClusterImageRequest]() { r => r.service.downloadClusterImage(r.creds, r.entity) } ~
              zapiGet() { r => r.service.downloadClusterImageStatus(r.creds) map toJson }
          } ~
          path("update") {
            zapiPost[ClusterImageUpdateRequest]() { r => r.service.clusterImageUpdate(r.creds, r.entity) } ~
              zapiGet() { r => r.service.clusterImageUpdateStatus(r.creds) map toJson }
          }
      }
}
