/*
 * Serves the network calls of ZapiProtocol under /zapi: interfaces (LIFs), routes, broadcast
 * domains, cluster peers and SVM peers. Each route passes the request's credentials, and its body
 * or path segment, to one call of the service; text results go back as they are, others as JSON.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.{Directives, Route}

/**
 * Joined after the prefixed groups in ZapiServerRoutes; each path here is matched whole or under
 * its own prefix, so a request that fits none of them rejects and goes on to storageRoutes.
 */
trait NetworkRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  val networkRoutes: Route =
    // Only /lifs itself matches, because this uses path rather than pathPrefix; the LIF is named
    // in the body, so deletion is a DELETE carrying a DeleteLifRequest, not a path segment.
    path("lifs") {
      zapiGet() { r => r.service.describeLifs(r.creds) map toJson } ~
        zapiPost[CreateLifRequest]() { r => r.service.createLif(r.creds, r.entity) } ~
        zapiDeleteWithEntity[DeleteLifRequest]() { r => r.service.deleteLif(r.creds, r.entity) }
    } ~
      path("network-routes") {
        // Only creation is served on network-routes; it has no GET or DELETE.
        zapiPost[CreateNetworkRouteRequest]() { r => r.service.createNetworkRoute(r.creds, r.entity) }
      } ~
      pathPrefix("broadcast-domains") {
        pathEnd {
          // Listing and modifying share the bare path; adding a port goes to
          // broadcast-domains/ports instead.
          zapiGet() { r => r.service.describeBroadcastDomains(r.creds) map toJson } ~
            zapiPut[ModifyBroadcastDomainRequest]() { r => r.service.modifyBroadcastDomain(r.creds, r.entity) }
        } ~
          zapiPost[AddPortToBroadcastDomainRequest]("ports") { r => r.service.addPortToBroadcastDomain(r.creds, r.entity) }
      } ~
      pathPrefix("cluster-peers") {
        pathEnd {
          zapiGet() { r => r.service.describeClusterPeerNameAndUuid(r.creds) map toJson } ~
            zapiPost[ClusterPeerRequest]() { r => r.service.createClusterPeerWithoutPassphrase(r.creds, r.entity) }
        } ~
          zapiPost[ClusterPeerRequest]("passphrase") { r => r.service.createClusterPeerWithPassphrase(r.creds, r.entity) } ~
          zapiNoArgPut("unauthenticated") { r => r.service.permitUnauthenticatedPeer(r.creds) } ~
          path(Segment) { clusterName =>
            // path(Segment) comes after passphrase and unauthenticated, so those names reach their
            // own routes first; any other single segment, such as cluster-peers/clusterB, becomes
            // the clusterName given to describeClusterPeerByClusterName.
            zapiGet() { r => r.service.describeClusterPeerByClusterName(r.creds, clusterName) map toJson }
          }
      } ~
      pathPrefix("svm-peers") {
        pathEnd {
          zapiGet() { r => r.service.describeSvmPeers(r.creds) map toJson } ~
            zapiPost[SvmPeerRequest]() { r => r.service.createSvmPeer(r.creds, r.entity) }
        } ~
          zapiPut[SvmPeer]("accept") { r => r.service.acceptSvmPeer(r.creds, r.entity) }
      }
}
