/*
 * Serves the SVM calls of ZapiProtocol under /zapi/svms: the SVMs themselves, their aggregates,
 * protocols, DNS and CIFS servers, and what is listed per SVM (volumes and their snapshots, CIFS
 * shares and their access control, SVM peers). Each route passes the request's credentials, and
 * its body, path segments or query value, to one call of the service; text results go back as
 * they are, others as JSON.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.{Directives, Route}

trait SvmRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  /**
   * Fixed names (aggregates, protocols, dns, cifs-server) are tried before the segment that names
   * an SVM, so only a GET or DELETE of an SVM with such a name reaches the SVM routes. Listings
   * with a query key filter by its value; an empty value lists all.
   */
  val svmRoutes: Route =
    pathPrefix("svms") {
      pathEnd {
        zapiGet() { r => r.service.describeSvms(r.creds) map toJson } ~
          zapiPost[CreateSvmRequest]() { r => r.service.createSvm(r.creds, r.entity) }
      } ~
        zapiPost[AddSvmAggregatesRequest]("aggregates") { r => r.service.addSvmAggregates(r.creds, r.entity) } ~
        zapiPut[EnableSvmProtocols]("protocols") { r => r.service.enableSvmProtocols(r.creds, r.entity) } ~
        path("dns") {
          zapiPost[CreateSvmDnsRequest]() { r => r.service.createSvmDns(r.creds, r.entity) } ~
            zapiPut[CreateSvmDnsRequest]() { r => r.service.modifySvmDns(r.creds, r.entity) }
        } ~
        pathPrefix("cifs-server") {
          pathEnd {
            zapiPost[CreateSvmCifsServerRequest]() { r => r.service.createSvmCifsServer(r.creds, r.entity) } ~
              zapiPut[CreateSvmCifsServerRequest]() { r => r.service.modifySvmCifsServer(r.creds, r.entity) }
          } ~
            zapiPost[CreateWorkgroupSvmCifsServerRequest]("workgroup") { r => r.service.createWorkgroupSvmCifsServer(r.creds, r.entity) }
        } ~
        pathPrefix(Segment) { svmName =>
          pathEnd {
            zapiGet() { r => r.service.describeSvm(r.creds, svmName) map toJson } ~
              zapiDelete() { r => r.service.destroySvm(r.creds, svmName) }
          } ~
            zapiNoArgPut("stop") { r => r.service.stopSvm(r.creds, svmName) } ~
            zapiNoArgPut("nfs") { r => r.service.enableNfs(r.creds, svmName) } ~
            zapiNoArgPut("iscsi") { r => r.service.enableIscsi(r.creds, svmName) } ~
            zapiGet("dns") { r => r.service.describeSvmDns(r.creds, svmName) map toJson } ~
            pathPrefix("cifs-server") {
              pathEnd {
                zapiGet() { r => r.service.describeSvmCifsServer(r.creds, svmName) map toJson }
              } ~
                zapiNoArgPut("start") { r => r.service.startSvmCifsServer(r.creds, svmName) }
            } ~
            path("volumes") {
              parameter("volume-name".?) {
                case Some(volumeName) => zapiGet() { r => r.service.describeSvmVolumesWithFilter(r.creds, svmName, Some(volumeName).filter(_.nonEmpty)) map toJson }
                case None => zapiGet() { r => r.service.describeSvmVolumes(r.creds, svmName) map toJson }
              }
            } ~
            path("volumes" / Segment / "snapshots") { volumeName =>
              zapiGet() { r => r.service.describeSnapshots(r.creds, SnapshotRequest(svmName, volumeName)) map toJson }
            } ~
            path("cifs-shares") {
              parameter("volume-name".?) {
                case Some(volumeName) => zapiGet() { r => r.service.describeShareVolumesWithFilter(r.creds, svmName, Some(volumeName).filter(_.nonEmpty)) map toJson }
                case None => zapiGet() { r => r.service.describeShareVolumes(r.creds, svmName) map toJson }
              }
            } ~
            path("cifs-shares" / Segment / "acl") { shareName =>
              zapiGet() { r => r.service.describeShareVolumesAccessControl(r.creds, CifsShareAccessControlRequest(svmName, shareName)) map toJson }
            } ~
            zapiGet("cifs-shares-acl") { r => r.service.describeSvmShareAccessControl(r.creds, svmName) map toJson } ~
            path("peers") {
              zapiGetWithOptionalQuery("peer-cluster") { (r, peerCluster) => r.service.describeSvmPeersByClusterName(r.creds, svmName, peerCluster) map toJson }
            }
        }
    }
}
